// Stand-in for the Hyphenate chat SDK (a vendor's chat service): a chat message with its status,
// time and extension attributes.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class EMMessage {
  public enum ChatType { Chat, GroupChat, ChatRoom }

  public enum Status { SUCCESS, FAIL, INPROGRESS, CREATE }

  private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis());

  final String msgId;
  final String from;
  final String to;
  final EMMessageBody body;
  final Map<String, Object> attributes = new LinkedHashMap<>();
  volatile ChatType chatType = ChatType.Chat;
  volatile Status status = Status.CREATE;
  volatile long msgTime;
  volatile boolean unread;
  volatile EMCallBack statusCallback;

  EMMessage(String msgId, String from, String to, EMMessageBody body, long msgTime) {
    this.msgId = msgId;
    this.from = from;
    this.to = to;
    this.body = body;
    this.msgTime = msgTime;
  }

  static String newId() {
    return String.valueOf(NEXT_ID.incrementAndGet());
  }

  private static EMMessage createSendMessage(String to, EMMessageBody body) {
    return new EMMessage(newId(), EMClient.getInstance().currentUser, to, body, EMServer.now());
  }

  public static EMMessage createTxtSendMessage(String content, String username) {
    return createSendMessage(username, new EMTextMessageBody(content));
  }

  /**
   * Unlike the SDK's createImageSendMessage, this stub does not check the path: it builds the
   * message even when no file exists at filePath, where the SDK returns null.
   */
  public static EMMessage createImageSendMessage(String filePath, boolean sendOriginalImage, String username) {
    return createSendMessage(username, new EMImageMessageBody(new File(filePath), sendOriginalImage));
  }

  /** The copy that the server hands to a receiver. */
  EMMessage copyForReceiver(long serverTime) {
    EMMessage copy = new EMMessage(msgId, from, to, body, serverTime);
    copy.chatType = chatType;
    copy.status = Status.SUCCESS;
    copy.unread = true;
    synchronized (attributes) {
      for (Map.Entry<String, Object> e : attributes.entrySet()) {
        Object value = e.getValue();
        if (value instanceof JSONObject) {
          try {
            value = new JSONObject(value.toString());
          } catch (JSONException ex) {
            throw new IllegalStateException(ex);
          }
        }
        copy.attributes.put(e.getKey(), value);
      }
    }
    return copy;
  }

  public String getMsgId() {
    return msgId;
  }

  public EMMessageBody getBody() {
    return body;
  }

  public long getMsgTime() {
    return msgTime;
  }

  public Status status() {
    return status;
  }

  public ChatType getChatType() {
    return chatType;
  }

  public void setChatType(ChatType chatType) {
    this.chatType = chatType;
  }

  public void setMessageStatusCallback(EMCallBack callback) {
    this.statusCallback = callback;
  }

  /**
   * This stub can set only JSONObject and boolean attributes; the SDK's EMMessage also has
   * setAttribute overloads for String, int and long values.
   */
  public void setAttribute(String name, JSONObject value) {
    synchronized (attributes) {
      attributes.put(name, value);
    }
  }

  public void setAttribute(String name, boolean value) {
    synchronized (attributes) {
      attributes.put(name, value);
    }
  }

  public JSONObject getJSONObjectAttribute(String name) throws HyphenateException {
    synchronized (attributes) {
      Object value = attributes.get(name);
      if (!(value instanceof JSONObject)) {
        throw new HyphenateException(EMServer.GENERAL_ERROR, "no JSON attribute " + name);
      }
      return (JSONObject) value;
    }
  }

  public boolean getBooleanAttribute(String name, boolean defaultValue) {
    synchronized (attributes) {
      Object value = attributes.get(name);
      return value instanceof Boolean ? (Boolean) value : defaultValue;
    }
  }

  @Override
  public String toString() {
    return "msg{id:" + msgId + " from:" + from + " to:" + to + " status:" + status + "}";
  }
}
