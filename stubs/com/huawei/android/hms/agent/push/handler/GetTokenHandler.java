// Stand-in for the HMS push agent (Huawei's push service): the answer to HMSAgent.Push.getToken.
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {
  /** rst: 0 when the token request was accepted, else the failure code. */
  void onResult(int rst);
}
