// Stand-in for the Hyphenate chat SDK (a vendor's chat service): chat rooms, asked of the
// in-process EMServer. Synchronous calls answer on the caller's thread; async ones on the callback
// thread.
package com.hyphenate.chat;

import com.hyphenate.EMChatRoomChangeListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatRoomManager {
  private final EMClient client;
  final List<EMChatRoomChangeListener> listeners = new CopyOnWriteArrayList<>();

  EMChatRoomManager(EMClient client) {
    this.client = client;
  }

  public EMChatRoom createChatRoom(String subject, String description, String welcomeMessage, int maxUserCount,
                                   List<String> members) throws HyphenateException {
    return client.server.createRoom(client.requireUser(), subject, description, welcomeMessage, maxUserCount, members);
  }

  public void destroyChatRoom(String chatRoomId) throws HyphenateException {
    client.server.destroyRoom(client.requireUser(), chatRoomId);
  }

  public void joinChatRoom(final String roomId, final EMValueCallBack<EMChatRoom> callback) {
    client.post(new Runnable() {
      @Override
      public void run() {
        EMChatRoom room;
        try {
          room = client.server.enterRoom(client.requireUser(), roomId);
        } catch (HyphenateException e) {
          callback.onError(e.getErrorCode(), e.getMessage());
          return;
        }
        callback.onSuccess(room);
      }
    });
  }

  public void leaveChatRoom(final String roomId) {
    client.post(new Runnable() {
      @Override
      public void run() {
        String user = client.currentUser;
        if (user != null) {
          client.server.leaveRoom(user, roomId);
        }
      }
    });
  }

  /** duration: milliseconds (-1: until unmuted). */
  public EMChatRoom muteChatRoomMembers(String chatRoomId, List<String> muteMembers, long duration)
    throws HyphenateException {
    return client.server.muteRoomMembers(client.requireUser(), chatRoomId, muteMembers, duration);
  }

  public EMChatRoom unMuteChatRoomMembers(String chatRoomId, List<String> members) throws HyphenateException {
    return client.server.unmuteRoomMembers(client.requireUser(), chatRoomId, members);
  }

  public EMChatRoom blockChatroomMembers(String chatRoomId, List<String> members) throws HyphenateException {
    return client.server.blockRoomMembers(client.requireUser(), chatRoomId, members, true);
  }

  public EMChatRoom unblockChatRoomMembers(String chatRoomId, List<String> members) throws HyphenateException {
    return client.server.blockRoomMembers(client.requireUser(), chatRoomId, members, false);
  }

  /** pageNum counts from 1. */
  public List<String> fetchChatRoomBlackList(String chatRoomId, int pageNum, int pageSize) throws HyphenateException {
    return client.server.roomBlackList(client.requireUser(), chatRoomId, pageNum, pageSize);
  }

  public void addChatRoomChangeListener(EMChatRoomChangeListener listener) {
    listeners.add(listener);
  }
}
