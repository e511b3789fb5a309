/*
 * Registers a React Native module named QQMapModule that adds nothing beyond what it inherits from
 * BaseModule.
 */
package com.soldevex.reactnative.qqmap;

import com.facebook.react.bridge.ReactApplicationContext;

public class QQMapModule extends BaseModule {

    private static final String REACT_CLASS = "QQMapModule";

    public QQMapModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

}
