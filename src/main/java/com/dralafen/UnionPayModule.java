/*
 * Exposes one JS method, under the name UnionPay, that hands a transaction number and serial code
 * to the UnionPay SDK, which starts payment from the current activity.
 */
package com.dralafen;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.unionpay.UPPayAssistEx;

public class UnionPayModule extends ReactContextBaseJavaModule{

    public UnionPayModule(ReactApplicationContext reactContext){
        super(reactContext);
        Log.d("UnionPayModule","---super---");
    }

    @Override
    public String getName(){

        return "UnionPay";
    }

    @ReactMethod
    public void startPay(String tn,String serialCode){
        Log.d("onPageStart","------" + tn);
        // Uses whichever activity is current at call time.
        UPPayAssistEx.startPay(getCurrentActivity(), null, null, tn, serialCode);
    }
}
