// Stand-in for the Hyphenate chat SDK (a vendor's chat service): a chat room as the server gave it.
package com.hyphenate.chat;

public class EMChatRoom {
  final String id;
  final String name;

  EMChatRoom(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public String getId() {
    return id;
  }
}
