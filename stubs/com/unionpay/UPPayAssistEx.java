// Stand-in for the UnionPay payment plugin (a billing service that cannot be had here): it takes
// the order from the activity that starts it and answers unpaid.
package com.unionpay;

import android.app.Activity;

public class UPPayAssistEx {

    public static final int PLUGIN_VALID = 0;
    /** The plugin's answer for an order that was not paid. */
    public static final String PAY_RESULT_CANCEL = "cancel";

    /** The last order started: the activity, tn and mode (serial code), and its answer. */
    public static Activity lastActivity;
    public static String lastTn;
    public static String lastMode;
    public static String lastPayResult;

    public static int startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
        lastActivity = activity;
        lastTn = tn;
        lastMode = mode;
        lastPayResult = PAY_RESULT_CANCEL;
        return PLUGIN_VALID;
    }
}
