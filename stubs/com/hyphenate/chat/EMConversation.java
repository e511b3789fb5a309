// Stand-in for the Hyphenate chat SDK (a vendor's chat service): a conversation as the SDK keeps
// it on the device: every message stored (the SDK's database) and a window of the newest ones in
// memory, which loadMoreMsgFromDB widens with older stored messages.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
  public enum EMConversationType { Chat, GroupChat, ChatRoom }

  private final String id;
  /** The stored messages, oldest first. */
  private final List<EMMessage> stored = new ArrayList<>();
  /** Index of the first stored message that is in memory: the window is stored[windowStart..]. */
  private int windowStart;

  EMConversation(String id) {
    this.id = id;
  }

  public String conversationId() {
    return id;
  }

  synchronized void append(EMMessage message) {
    stored.add(message);
  }

  synchronized boolean isStored() {
    return !stored.isEmpty();
  }

  /** Drops the memory window (logout). */
  synchronized void clearMemory() {
    windowStart = stored.size();
  }

  /** Loads the latest stored message into memory (loadAllConversations). */
  synchronized void loadLatest() {
    windowStart = Math.max(0, stored.size() - 1);
  }

  /** The messages in memory, oldest first (a copy). */
  public synchronized List<EMMessage> getAllMessages() {
    return new ArrayList<>(stored.subList(windowStart, stored.size()));
  }

  /** The number of stored messages. */
  public synchronized int getAllMsgCount() {
    return stored.size();
  }

  /**
   * Up to pageSize stored messages older than startMsgId (the newest ones when startMsgId is
   * empty), oldest first; they join the memory window.
   */
  public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
    int end = stored.size();
    if (startMsgId != null && startMsgId.length() > 0) {
      end = indexOf(startMsgId);
      if (end < 0) {
        return new ArrayList<>();
      }
    }
    int start = Math.max(0, end - Math.max(0, pageSize));
    windowStart = Math.min(windowStart, start);
    return new ArrayList<>(stored.subList(start, end));
  }

  private int indexOf(String msgId) {
    for (int i = 0; i < stored.size(); i++) {
      if (stored.get(i).msgId.equals(msgId)) {
        return i;
      }
    }
    return -1;
  }

  /** The newest message in memory, or null. */
  public synchronized EMMessage getLastMessage() {
    return windowStart < stored.size() ? stored.get(stored.size() - 1) : null;
  }

  public synchronized int getUnreadMsgCount() {
    int count = 0;
    for (EMMessage message : stored) {
      if (message.unread) {
        count++;
      }
    }
    return count;
  }

  public synchronized void markMessageAsRead(String msgId) {
    int i = indexOf(msgId);
    if (i >= 0) {
      stored.get(i).unread = false;
    }
  }

  public synchronized void markAllMessagesAsRead() {
    for (EMMessage message : stored) {
      message.unread = false;
    }
  }
}
