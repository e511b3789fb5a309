/*
 * Callback contract for connection status codes and received message objects.
 */
package com.dralafen;

public interface INetCallback {
    void onNetStatus(int status);
    void onMessage(NetConnect.ParamObject obj);
}
