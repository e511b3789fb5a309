// Stand-in for the Hyphenate chat SDK (a vendor's chat service): chat room events.
package com.hyphenate;

import java.util.List;

public interface EMChatRoomChangeListener {
  void onChatRoomDestroyed(String roomId, String roomName);

  void onMemberJoined(String roomId, String participant);

  void onMemberExited(String roomId, String roomName, String participant);

  /** reason: 0 removed by the owner, 1 the room was destroyed. */
  void onRemovedFromChatRoom(int reason, String roomId, String roomName, String participant);

  void onMuteListAdded(String chatRoomId, List<String> mutes, long expireTime);

  void onMuteListRemoved(String chatRoomId, List<String> mutes);

  void onAdminAdded(String chatRoomId, String admin);

  void onAdminRemoved(String chatRoomId, String admin);

  void onOwnerChanged(String chatRoomId, String newOwner, String oldOwner);

  void onAnnouncementChanged(String chatRoomId, String announcement);
}
