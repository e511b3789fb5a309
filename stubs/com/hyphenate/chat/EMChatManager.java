// Stand-in for the Hyphenate chat SDK (a vendor's chat service): conversations and messages. Each
// user's conversations are stored as on the device (they outlive a logout); the conversations in
// memory are the ones loaded since the login.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.exceptions.HyphenateException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
  private final EMClient client;
  /** The device's database: user -> conversation id -> conversation. Guarded by memory. */
  private final Map<String, Map<String, EMConversation>> stored = new HashMap<>();
  /** The conversations in memory; its own lock guards it, as callers iterating it expect. */
  private final Map<String, EMConversation> memory = Collections.synchronizedMap(new LinkedHashMap<String, EMConversation>());
  private final List<EMMessageListener> messageListeners = new CopyOnWriteArrayList<>();

  EMChatManager(EMClient client) {
    this.client = client;
  }

  private Map<String, EMConversation> storeOf(String user) {
    Map<String, EMConversation> store = stored.get(user);
    if (store == null) {
      store = new LinkedHashMap<>();
      stored.put(user, store);
    }
    return store;
  }

  /** Puts each stored conversation of the logged-in user in memory with its latest message. */
  public void loadAllConversations() {
    String user = client.currentUser;
    if (user == null) {
      return;
    }
    synchronized (memory) {
      for (EMConversation conversation : storeOf(user).values()) {
        if (conversation.isStored() && !memory.containsKey(conversation.conversationId())) {
          conversation.loadLatest();
          memory.put(conversation.conversationId(), conversation);
        }
      }
    }
  }

  void clearMemory() {
    synchronized (memory) {
      for (EMConversation conversation : memory.values()) {
        conversation.clearMemory();
      }
      memory.clear();
    }
  }

  public EMConversation getConversation(String id) {
    return getConversation(id, null, false);
  }

  /**
   * The conversation from memory, else from the store, else a new one when asked; null when logged out.
   * The stand-in keeps one conversation per id, whatever its type.
   */
  public EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean createIfNotExists) {
    String user = client.currentUser;
    if (user == null || id == null) {
      return null;
    }
    synchronized (memory) {
      EMConversation conversation = memory.get(id);
      if (conversation != null) {
        return conversation;
      }
      Map<String, EMConversation> store = storeOf(user);
      conversation = store.get(id);
      if (conversation != null) {
        conversation.loadLatest();
      } else if (createIfNotExists) {
        conversation = new EMConversation(id);
        store.put(id, conversation);
      } else {
        return null;
      }
      memory.put(id, conversation);
      return conversation;
    }
  }

  /** The conversations in memory (iterate while holding the map's lock). */
  public Map<String, EMConversation> getAllConversations() {
    return memory;
  }

  public boolean deleteConversation(String username, boolean deleteMessages) {
    String user = client.currentUser;
    synchronized (memory) {
      boolean had = memory.remove(username) != null;
      if (deleteMessages && user != null) {
        had |= storeOf(user).remove(username) != null;
      }
      return had;
    }
  }

  /**
   * Stores the message in its conversation and sends it; its status callback gets the server's
   * answer on the callback thread. An image is uploaded first.
   */
  public void sendMessage(final EMMessage message) {
    final String user = client.currentUser;
    EMConversation conversation = getConversation(message.to, null, true);
    if (conversation != null) {
      conversation.append(message);
    }
    message.status = EMMessage.Status.INPROGRESS;
    client.post(new Runnable() {
      @Override
      public void run() {
        EMCallBack callback = message.statusCallback;
        try {
          if (user == null || !user.equals(message.from)) {
            throw new HyphenateException(EMServer.USER_NOT_LOGIN, "not logged in");
          }
          if (!client.isConnected()) {
            throw new HyphenateException(EMServer.SERVER_NOT_REACHABLE, "not connected");
          }
          if (message.body instanceof EMImageMessageBody) {
            File file = ((EMImageMessageBody) message.body).localFile;
            byte[] data;
            try {
              data = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
              throw new HyphenateException(EMServer.FILE_NOT_FOUND, "cannot read " + file);
            }
            client.server.upload(message.msgId, data);
            if (callback != null) {
              callback.onProgress(100, "uploaded");
            }
          }
          client.server.send(message);
          message.status = EMMessage.Status.SUCCESS;
          if (callback != null) {
            callback.onSuccess();
          }
        } catch (HyphenateException e) {
          message.status = EMMessage.Status.FAIL;
          if (callback != null) {
            callback.onError(e.getErrorCode(), e.getMessage());
          }
        }
      }
    });
  }

  /** On the callback thread: stores received messages and tells the listeners. */
  void receive(List<EMMessage> messages) {
    for (EMMessage message : messages) {
      String id = message.chatType == EMMessage.ChatType.Chat ? message.from : message.to;
      getConversation(id, null, true).append(message);
    }
    for (EMMessageListener listener : messageListeners) {
      listener.onMessageReceived(messages);
    }
  }

  public void addMessageListener(EMMessageListener listener) {
    messageListeners.add(listener);
  }

  public void removeMessageListener(EMMessageListener listener) {
    messageListeners.remove(listener);
  }
}
