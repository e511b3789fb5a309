// Stand-in for the HMS push agent (Huawei's push service): the answer to HMSAgent.connect.
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
  /** rst: 0 when connected, else the failure code. */
  void onConnect(int rst);
}
