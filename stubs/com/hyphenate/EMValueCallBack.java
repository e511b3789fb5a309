// Stand-in for the Hyphenate chat SDK (a vendor's chat service): the result of an asynchronous call.
package com.hyphenate;

/** Called on the SDK's callback thread, never on the UI thread. */
public interface EMValueCallBack<T> {
  void onSuccess(T value);

  void onError(int error, String errorMsg);
}
