// Stand-in for the Hyphenate chat SDK (a vendor's chat service): connection events.
package com.hyphenate;

public interface EMConnectionListener {
  void onConnected();

  /** error: the reason, e.g. 206 logged in on another device, 207 account removed. */
  void onDisconnected(int error);
}
