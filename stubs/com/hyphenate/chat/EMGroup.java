// Stand-in for the Hyphenate chat SDK (a vendor's chat service): a group as the server gave it.
package com.hyphenate.chat;

public class EMGroup {
  private final boolean msgBlocked;

  EMGroup(boolean msgBlocked) {
    this.msgBlocked = msgBlocked;
  }

  /** Whether the logged-in user blocked this group's messages. */
  public boolean isMsgBlocked() {
    return msgBlocked;
  }
}
