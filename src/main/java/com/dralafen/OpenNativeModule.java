/*
 * Bridges a chat SDK (EMClient) into React Native so JavaScript can log in and out, send text and
 * image messages, read conversation lists and history, and manage groups and chat rooms. Each
 * @ReactMethod answers through its success or error callback, mostly with short status strings,
 * while SDK events reach JavaScript as device events such as receiveMessage, messageItemListening,
 * NetworkMonitoring, beKickedReason, userJoinChatroom and joinGroupRequestPost. Listener state is
 * tied to the session: a successful imLogin registers the message and connection listeners and
 * logOut removes them, while the group and chat room listeners are added once for the module's
 * lifetime. createConversation is the only method that sets mCurrConversation.
 */
package com.dralafen;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMChatRoomChangeListener;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMChatRoom;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMucSharedFile;
import com.hyphenate.chat.EMTextMessageBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registered with React Native under the name returned by getName, and holds per-session listener
 * state across bridge calls.
 */
public class OpenNativeModule extends ReactContextBaseJavaModule {
  /**
   * Kept so that SDK listener callbacks, which run outside any bridge call, can still emit device
   * events to JavaScript.
   */
  private ReactContext mReactContext = null;
  private EMMessageListener mMsgListener = null;
  /**
   * Written by getChatHistory with the total message count of the conversation it just paged.
   */
  protected int mAllMsgCount = 0;

  private String startMsgId = null;
  /**
   * Conversations keyed by the username passed to createConversation; deleteConversation removes
   * the entry for its username.
   */
  Map<String, EMConversation> mConversationMap = new HashMap<>();
  /**
   * The conversation most recently opened by createConversation, replaced on every successful
   * call.
   */
  private EMConversation mCurrConversation = null;
  /**
   * The last room created through createChatRoom; a failed create leaves the earlier value in
   * place.
   */
  private EMChatRoom mEMChatRoom = null;
  /**
   * Non-null exactly between a successful imLogin and the next logOut, so it also serves as the
   * "session listeners registered" flag.
   */
  private MyConnectionListener mMyConnectionListener = null;
  /**
   * Set once and never reset, including by logOut, so the group and chat room listeners are not
   * registered twice.
   */
  private boolean mChangeListenersAdded = false;

  private NotificationManager notificationManager;
  private Notification notification;


  /**
   * Besides keeping its own copy, the constructor stores the context in MainActivity's static
   * myContext field.
   */
  public OpenNativeModule(ReactApplicationContext reactContext) {
    super(reactContext);
    MainActivity.myContext = reactContext;
    mReactContext = reactContext;

  }

  @Override
  public String getName() {
    // JavaScript looks the module up by this exact name, so renaming it breaks every caller.
    return "OpenNativeModule";
  }

  @ReactMethod
  public void NativeMethod(String name, String params) {

  }

  /**
   * Returns the "data" string extra of the intent that started the current activity. A null or
   * empty extra is replaced by a fixed placeholder text, and any exception, including one from a
   * missing current activity, goes to errorCallback as its message.
   */
  @ReactMethod
  public void dataToJS(Callback successCallback, Callback errorCallback) {
    try {
      Activity mActivity = getCurrentActivity();

      String value = mActivity.getIntent().getStringExtra("data");
      if (TextUtils.isEmpty(value)) {
        value = "没有数据";
      }
      successCallback.invoke(value);
    } catch (Exception e) {
      errorCallback.invoke(e.getMessage());
    }
  }

  /**
   * Answers through successCb only, with "1" when the SDK reports an earlier login and "0"
   * otherwise; errorCb is never called.
   */
  @ReactMethod
  public void isLoggedInBefore(Callback successCb, Callback errorCb) {

    boolean b = EMClient.getInstance().isLoggedInBefore();
    if (b) {
      successCb.invoke("1");
    } else {
      successCb.invoke("0");
    }

    Log.d("hyz", "isLoggedInBefore b=" + b);
  }

  /**
   * Answers "1" only when there is an earlier login and the SDK is also connected right now;
   * either check failing gives "0".
   */
  @ReactMethod
  public void isConnected(Callback successCb, Callback errorCb) {
    boolean b = EMClient.getInstance().isLoggedInBefore();
    if (b) {
      b = EMClient.getInstance().isConnected();
      if (b) {
        successCb.invoke("1");
      } else {
        successCb.invoke("0");
      }

      Log.d("hyz", "isConnected b=" + b);
    } else {
      successCb.invoke("0");
      Log.d("hyz", "isLoggedInBefore b=" + b);
    }

  }

  /**
   * The login is asynchronous and its result arrives on the SDK's callback. On success the groups
   * and conversations are loaded from local storage into memory before JavaScript is told "ok", so
   * calls made right after the answer can see them.
   */
  @ReactMethod
  public void imLogin(String userName, String password, Callback successCb, Callback errorCb) {

    Log.d("hyz", "imLogin userName =" + userName);
    EMClient.getInstance().login(userName, password, new EMCallBack() {

      @Override
      public void onSuccess() {
        // 登陆成功的准备工作：加载本地群组和会话

        EMClient.getInstance().groupManager().loadAllGroups();
        EMClient.getInstance().chatManager().loadAllConversations();//是从db拿出来的缓存会话列表 可能跟服务器有些差异

        successCb.invoke("ok");


        // A second success without a logOut in between, for example through the code 200 path,
        // finds the connection listener already set and skips this block, so nothing is registered
        // twice.
        if (mMyConnectionListener == null) {
          registerReceiveMsg();
          mMyConnectionListener = new MyConnectionListener();
          EMClient.getInstance().addConnectionListener(mMyConnectionListener);
          // The group and chat room listeners outlive logOut, so they are added once.
          if (!mChangeListenersAdded) {
            mChangeListenersAdded = true;
            myAddGroupChangeListener();
            addChatRoomChangeListener();
          }
          // The push token is requested only once per login session, right after the session
          // listeners are in place.
          getToken();

        }
        Log.d("hyz", "imLogin onSuccess");
      }

      @Override
      public void onProgress(int progress, String status) {
      }

      @Override
      public void onError(int code, String message) {
        Log.d("hyz", "imLogin onError code=" + code);
        // Code 200 is the SDK's already-logged-in error. It is handled as a successful login, so
        // the listeners are set up on this path too.
        if (code == 200) {
          onSuccess();
        } else {
          Log.d("onError", "登录聊天服务器失败！" + "message=" + message);
          Log.d("onError", "登录聊天服务器失败" + "code=" + code);
          // Every failure code other than 200 reaches JavaScript as the decimal code string, for
          // example "202".
          errorCb.invoke("" + code);
        }

      }
    });
  }

  /**
   * Requests a push token from the Huawei HMS agent when the device's manufacturer or brand
   * matches one of the listed spellings; on any other device the attempt is only logged. The BRAND
   * comparisons are case-sensitive, so "Huawei", "HONOR" and "honor" each count, but spellings
   * that are not listed do not.
   */
  private void getToken() {
    Boolean isHuaWei = false;

    if (Build.MANUFACTURER.toLowerCase().contains("HUAWEI") ||
      Build.MANUFACTURER.toLowerCase().contains("huawei") ||
      Build.BRAND.equals("Huawei") || Build.BRAND.equals("HONOR") || Build.BRAND.equals("honor")) {
      isHuaWei = true;
    }

    if (isHuaWei) {
      // The agent connects through the activity held in MainActivity.myActivity, and the token
      // request is chained inside the connect callback so it runs only after the connect attempt
      // ends.
      HMSAgent.connect(MainActivity.myActivity, new ConnectHandler() {
        @Override
        public void onConnect(int rst) {
          Log.d("HWHMSPush", "onConnect end");
          // The connect result rst is not checked before the token request, and the token
          // request's own result is only logged.
          HMSAgent.Push.getToken(new GetTokenHandler() {
            @Override
            public void onResult(int rst) {
              Log.d("HWHMSPush", "onResult rst=" + rst);
            }
          });
        }
      });
    } else {
      Log.d("HWHMSPush", "isHuaWei=" + isHuaWei);
    }

  }

  /**
   * Sends content as a text message to toChatUsername, using chatType 0 for single chat, 1 for
   * group and 2 for chat room. The outcome reaches JavaScript twice: once through the callbacks
   * and once as a messageItemListening event carrying the text, message id and a status string
   * that uses the same numbering as the history lists.
   */
  @ReactMethod
  public void sendMessage(String content, String toChatUsername, int chatType, Callback successCb, Callback errorCb) {
    Log.d("sendMessage", content);
    Log.d("sendMessage", "chatType = " + chatType);

    EMMessage message = EMMessage.createTxtSendMessage(content, toChatUsername);
    // Fetches the local conversation and creates it if it is missing, so the sent message has one.
    // Here any chatType other than 0 and 2 is treated as a group conversation.
    if (chatType == 0) {
      EMClient.getInstance().chatManager()
        .getConversation(toChatUsername, EMConversation.EMConversationType.Chat, true);
    } else if (chatType == 2) {
      EMClient.getInstance().chatManager()
        .getConversation(toChatUsername, EMConversation.EMConversationType.ChatRoom, true);
    } else {
      EMClient.getInstance().chatManager()
        .getConversation(toChatUsername, EMConversation.EMConversationType.GroupChat, true);
    }


    // The status callback has to be attached before sendMessage below, which is what starts the
    // delivery attempt.
    message.setMessageStatusCallback(new EMCallBack() {
      @Override
      public void onSuccess() {
        Log.d("sendMessage", "successful");
        WritableMap map = Arguments.createMap();
        // The cast always holds, because the message was built with createTxtSendMessage.
        EMTextMessageBody msbd = (EMTextMessageBody) message.getBody();
        map.putString("text", msbd.getMessage());
        map.putString("messageId", message.getMsgId());
        map.putString("messageStatus", "2");
        // successCb gets its answer before the event is emitted, so JavaScript sees the callback
        // first.
        successCb.invoke("successful");
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).
          emit("messageItemListening", map);
      }

      @Override
      public void onProgress(int i, String s) {
      }

      @Override
      public void onError(int i, String s) {
        Log.e("sendMessage", "onError code=" + i);
        EMTextMessageBody msbd = (EMTextMessageBody) message.getBody();
        String str = msbd.getMessage();
        WritableMap map = Arguments.createMap();
        map.putString("text", str);
        map.putString("messageStatus", "3");
        map.putString("messageId", message.getMsgId());
        // The numeric SDK error code goes to errorCb as a string, while the event marks the same
        // message with status "3".
        errorCb.invoke("" + i);

        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).
          emit("messageItemListening", map);

      }
    });

    // Builds the offline push payload. content is also read as JSON: its "text" field becomes the
    // preview, and "image" and "audio" types are replaced by fixed labels. For example,
    // {"type":"audio","text":"x"} yields the audio label. A plain "hello" fails to parse, so the
    // preview stays empty and em_push_content is left out. {"text":"hi"} sets the preview to "hi"
    // before the missing "type" throws, so "hi" is kept.
    JSONObject extObject = new JSONObject();
    try {
      //自定义离线推送消息体
      String sContent = "";
      {
        if (content != null && content.length() > 0) {
          try {
            JSONObject textJson = new JSONObject(content);
            if (textJson != null) {
              sContent = textJson.getString("text");
              String mType = textJson.getString("type");
              if (mType != null && mType.length() >= 1) {
                if (mType.equals("image")) {
                  sContent = "图片";
                } else if (mType.equals("audio")) {
                  sContent = "语音";
                }
              }
            }


          } catch (Exception e) {
          }

        }
      }


      // The push title is a fixed text that is the same for every message.
      extObject.put("em_push_name", "您有一条聊天消息");

      // When no preview was found, em_push_content is left out entirely rather than sent empty.
      if (sContent != null && sContent.length() >= 1) {
        extObject.put("em_push_content", sContent);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }


    //消息扩展设置step2:设置消息扩展属性
    message.setAttribute("em_apns_ext", extObject);
    // Here any chatType other than 1 and 2 is sent as a single chat.
    if (chatType == 1) {
      message.setChatType(EMMessage.ChatType.GroupChat);
    } else if (chatType == 2) {
      message.setChatType(EMMessage.ChatType.ChatRoom);
    } else {
      message.setChatType(EMMessage.ChatType.Chat);
    }

    // All attributes have to be set before sendMessage, because that call hands the message over
    // to the SDK.
    message.setAttribute("em_force_notification", true);
    // The call returns at once, and the result arrives later on the status callback attached
    // above.
    EMClient.getInstance().chatManager().sendMessage(message);
  }

  /**
   * Sends the image file at imagePath, using the same chatType numbering as sendMessage's message
   * type. Unlike sendMessage, it does not create the conversation first, adds no push payload,
   * emits no messageItemListening event and reports any error as "fail" instead of the code.
   */
  @ReactMethod
  public void sendImg(String imagePath, boolean sendOriginalImage, String toChatUsername, int chatType, Callback successCb, Callback errorCb) {
    EMMessage message = EMMessage.createImageSendMessage(imagePath, sendOriginalImage, toChatUsername);
    if (chatType == 1) {
      message.setChatType(EMMessage.ChatType.GroupChat);
    } else if (chatType == 2) {
      message.setChatType(EMMessage.ChatType.ChatRoom);
    } else {
      message.setChatType(EMMessage.ChatType.Chat);
    }

    message.setMessageStatusCallback(new EMCallBack() {
      @Override
      public void onSuccess() {
        Log.d("sendImg", "onSuccess");

        successCb.invoke("successful");
      }

      @Override
      public void onProgress(int i, String s) {
        // Upload progress is only logged and never forwarded to JavaScript.
        Log.d("sendImg", "progress=" + i + " status=" + s);
      }

      @Override
      public void onError(int i, String message) {
        Log.e("sendImg", "onError message=" + message);
        errorCb.invoke("fail");

      }
    });
    EMClient.getInstance().chatManager().sendMessage(message);
  }


  /**
   * Emits a string payload, which may be null, as the device event eventName.
   */
  private void sendEvent(ReactContext reactContext, String eventName, String msgString) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).
      emit(eventName, msgString);
  }

  /** A text message's text; any other body, such as sendImg's image, carries none (null). */
  private static String textOf(EMMessage ms) {
    return ms.getBody() instanceof EMTextMessageBody ? ((EMTextMessageBody) ms.getBody()).getMessage() : null;
  }

  /**
   * Clearing the field lets registerReceiveMsg build and add a new listener after the next login.
   */
  private void unRegisterReceiveMsg() {
    if (mMsgListener != null) {
      EMClient.getInstance().chatManager().removeMessageListener(mMsgListener);
      mMsgListener = null;

    }
  }

  /**
   * Does nothing while a listener is already registered, so only one message listener exists at a
   * time.
   */
  private void registerReceiveMsg() {

    if (mMsgListener == null) {
      mMsgListener = new EMMessageListener() {

        @Override
        public void onMessageReceived(List<EMMessage> messages) {
          // Each message produces two events: receiveMessage with its text, which is null for
          // non-text bodies, and backgroundReceiveMessage with no payload. A batch of 3 messages
          // therefore produces 6 events.
          for (int i = 0; i < messages.size(); i++) {
            EMMessage ms = messages.get(i);

            String msgString = textOf(ms);
            sendEvent(mReactContext, "receiveMessage", msgString);
            sendEvent(mReactContext, "backgroundReceiveMessage", null);
          }
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {
          // Command messages, read receipts, delivery receipts and changes are only logged, and
          // recalls are ignored; none of them reaches JavaScript.
          Log.w("onCmdMessageReceived", messages.toString());
        }

        @Override
        public void onMessageRead(List<EMMessage> messages) {
          Log.w("onMessageRead", messages.toString());
        }

        @Override
        public void onMessageDelivered(List<EMMessage> message) {
          Log.d("onMessageDelivered", message.toString());
        }

        @Override
        public void onMessageRecalled(List<EMMessage> list) {
          //消息被撤回  不需要处理
        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {
          Log.w("onMessageChanged", change.toString());

        }
      };

      EMClient.getInstance().chatManager().addMessageListener(mMsgListener);
    }
  }


  /**
   * Pages up to 50 older messages from the database, starting before the first message that
   * getAllMessages() holds in memory right now, and returns them newest first. pageIndex does not
   * affect the page, because the position comes only from that in-memory anchor. A username with
   * no conversation answers errorCb with "error".
   */
  @ReactMethod
  public void getChatHistory(String username, int pageIndex, Callback successCb, Callback errorCb) {

    // 获取此会话
    EMConversation conversation = EMClient.getInstance().chatManager().getConversation(username);
    int pagesize = 50;
    if (conversation != null) {
      // Recorded before the page is loaded, for later reads of the field.
      mAllMsgCount = conversation.getAllMsgCount();
      String str;
      if (conversation.getAllMessages().size() == 0) {
        str = "";
      } else {
        // The page position depends on this anchor: each call continues before whatever sits at
        // index 0 of the in-memory list at that moment.
        str = (conversation.getAllMessages().get(0)).getMsgId();
      }
      List<EMMessage> messages = conversation.loadMoreMsgFromDB(str, pagesize);
      // The database page is reversed so that index 0 holds the newest message of the page.
      Collections.reverse(messages);
      WritableArray list = new WritableNativeArray();
      for (int i = 0; i < messages.size(); i++) {
        EMMessage ms = messages.get(i);
        String msgId = ms.getMsgId();

        if (conversation != null) {
          // Every message returned to JavaScript is marked as read at the moment it is listed.
          conversation.markMessageAsRead(msgId);
        }
        WritableMap map = Arguments.createMap();
        map.putString("text", textOf(ms));
        map.putString("messageId", ms.getMsgId());
        // Status codes as sent: SUCCESS gives "2", FAIL "3", INPROGRESS "1", and CREATE or any
        // other status "0", always as a string here.
        int status = 0;// 2代表最终成功

        if (ms.status() == EMMessage.Status.SUCCESS) {
          // 消息发送成功
          status = 2;
        } else if (ms.status() == EMMessage.Status.FAIL) {
          // 消息发送失败
          status = 3;
        } else if (ms.status() == EMMessage.Status.INPROGRESS) {
          status = 1;
        } else if (ms.status() == EMMessage.Status.CREATE) {
          status = 0;
        }

        map.putString("status", "" + status);
        list.pushMap(map);

      }
      successCb.invoke(list);
    } else {
      Log.e("getChatHistory", "Had no create Conversatiion,mCurrConversation == null");
      errorCb.invoke("error");
    }
  }

  /**
   * Opens a conversation, creating it if needed, makes it the current one, and returns about 50
   * recent messages newest first. chatType 0 is single chat, 2 is chat room and anything else is a
   * group. For example, 30 messages in memory are listed first, then up to 20 more are loaded from
   * the database. With 50 or more in memory, all of them are listed and the database is not read.
   */
  @ReactMethod
  public void createConversation(String username, int chatType, Callback successCb, Callback errorCb) {
    EMConversation conversation = null;
    EMConversation.EMConversationType type;

    if (chatType == 0) {
      type = EMConversation.EMConversationType.Chat;
    } else if (chatType == 2) {
      type = EMConversation.EMConversationType.ChatRoom;
    } else {
      type = EMConversation.EMConversationType.GroupChat;
    }


    if (false) {
      Log.e("createConversation", "createConversation erro conversation=" + conversation.toString());
    } else {
      // 获取会话（如果本地没有，则会创建这个会话）
      conversation = EMClient.getInstance().chatManager().getConversation(username, type, true);
      // The map entry is replaced when the same username is opened again.
      mConversationMap.put(username, conversation);


    }


    if (conversation == null) {
      Log.e("createConversation", "conversation is null");

    } else {
      mCurrConversation = conversation;
      List<EMMessage> messages = mCurrConversation.getAllMessages();
      // Reverses the list returned by getAllMessages() so that the newest message comes first in
      // the answer.
      Collections.reverse(messages);
      WritableArray list = new WritableNativeArray();

      int getSize = messages.size();
      for (int i = 0; i < getSize; i++) {
        EMMessage ms = messages.get(i);
        WritableMap map = Arguments.createMap();
        map.putString("text", textOf(ms));
        map.putString("messageId", ms.getMsgId());
        int status = 0;// 2代表最终成功

        if (ms.status() == EMMessage.Status.SUCCESS) {
          // 消息发送成功
          status = 2;
        } else if (ms.status() == EMMessage.Status.FAIL) {
          // 消息发送失败
          status = 3;
        } else if (ms.status() == EMMessage.Status.INPROGRESS) {
          status = 1;
        } else if (ms.status() == EMMessage.Status.CREATE) {
          status = 0;
        }
        map.putString("status", "" + status);
        list.pushMap(map);
        String msgId = ms.getMsgId();
        if (mCurrConversation != null) {
          mCurrConversation.markMessageAsRead(msgId);
        }
      }
      // 内存中不足50条时从数据库补足
      if (getSize < 50) {
        String str;
        if (mCurrConversation.getAllMessages().size() == 0) {
          str = "";
        } else {
          // The database load is anchored at the message that getAllMessages() returns first at
          // this point.
          str = (mCurrConversation.getAllMessages().get(0)).getMsgId();
        }
        // With no anchor id the top-up is skipped and only the in-memory messages are returned.
        if (str == null || str.length() <= 0) {

        } else {
          List<EMMessage> messages2 = mCurrConversation.loadMoreMsgFromDB(str, 50 - getSize);
          Collections.reverse(messages2);

          for (int i = 0; i < messages2.size(); i++) {
            EMMessage ms = messages2.get(i);
            WritableMap map = Arguments.createMap();
            map.putString("text", textOf(ms));
            map.putString("messageId", ms.getMsgId());
            int status = 0;// 2代表最终成功

            if (ms.status() == EMMessage.Status.SUCCESS) {
              // 消息发送成功
              status = 2;
            } else if (ms.status() == EMMessage.Status.FAIL) {
              // 消息发送失败
              status = 3;
            } else if (ms.status() == EMMessage.Status.INPROGRESS) {
              status = 1;
            } else if (ms.status() == EMMessage.Status.CREATE) {
              status = 0;
            }
            map.putString("status", "" + status);
            list.pushMap(map);

            String msgId = ms.getMsgId();

            if (mCurrConversation != null) {
              mCurrConversation.markMessageAsRead(msgId);
            }
          }
        }
      }


      successCb.invoke(list);
      // Runs after JavaScript has its answer. markAllMessagesAsRead accepts null callbacks, so
      // this internal call answers no one.
      markAllMessagesAsRead(username, 0, null, null);//强制标记为已读

    }
  }


  /**
   * Removes the conversation from the SDK, passing true for its flag about stored messages, and
   * from mConversationMap. It always answers "successful", because the SDK call returns nothing to
   * check.
   */
  @ReactMethod
  public void deleteConversation(String username, Callback successCb, Callback errorCb) {
    Log.d("deleteConversation", "deleteConversation11");
    EMClient.getInstance().chatManager().deleteConversation(username, true);
    mConversationMap.remove(username);
    Log.d("deleteConversation", "deleteConversation33");
    successCb.invoke("successful");
  }

  /**
   * Marks every message in the username's conversation as read. A missing conversation is skipped
   * silently and still answered "success". type and errorCb are not used, and successCb may be
   * null, which is how createConversation calls it.
   */
  @ReactMethod
  public void markAllMessagesAsRead(String username, int type, Callback successCb, Callback errorCb) {
    // 每次都标记一次

    EMConversation conversation = EMClient.getInstance().chatManager().getConversation(username);

    if (conversation != null) {
      conversation.markAllMessagesAsRead();
    }

    if (successCb != null) {
      successCb.invoke("success");
    }
  }


  /**
   * Sorts newest first by the Long in each pair. A newer con2 returns 1 so it comes before con1:
   * times 100 and 200 end up ordered 200, 100. Equal times return 0, compared by value with
   * equals, because == on boxed Longs would compare object identity.
   */
  private void sortConversationByLastChatTime(List<Pair<Long, EMConversation>> conversationList) {
    Collections.sort(conversationList, new Comparator<Pair<Long, EMConversation>>() {
      @Override
      public int compare(final Pair<Long, EMConversation> con1, final Pair<Long, EMConversation> con2) {

        if (con1.first.equals(con2.first)) {
          return 0;
        } else if (con2.first.longValue() > con1.first.longValue()) {
          return 1;
        } else {
          return -1;
        }

      }
    });
  }

  /**
   * Lists each non-empty conversation with its last message, newest first, as maps carrying the
   * unread count, text, peer or group id, timestamp, message id, an int status (2, 3, 1 or 0) and
   * an int type (0 single, 1 group, 2 chat room).
   */
  @ReactMethod
  public void getAllConversations(Callback successCb, Callback errorCb) {

    Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
    List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
    // The SDK's map is locked while its values are copied into sortList, and the sorting and
    // building below then work on that copy.
    synchronized (conversations) {
      for (EMConversation conversation : conversations.values()) {
        // Empty conversations are skipped, because each entry needs a last message for its time
        // and preview.
        if (conversation.getAllMessages().size() != 0) {
          sortList.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
        }
      }
    }

    try {
      sortConversationByLastChatTime(sortList);
    } catch (Exception e) {
      errorCb.invoke("fail");
      e.printStackTrace();
    }

    WritableArray list = new WritableNativeArray();
    for (Pair<Long, EMConversation> sortItem : sortList) {
      WritableMap map = Arguments.createMap();
      EMMessage ms = sortItem.second.getLastMessage();

      String str = textOf(ms);

      map.putInt("count", sortItem.second.getUnreadMsgCount());
      map.putString("text", str);
      map.putString("userId", sortItem.second.conversationId());
      // WritableMap has no long setter, so the millisecond time is sent as a double, which holds
      // every value up to 2^53 exactly.
      map.putDouble("timestamp", ms.getMsgTime());
      map.putString("messageId", ms.getMsgId());
      int status = 0;// 2代表最终成功

      if (ms.status() == EMMessage.Status.SUCCESS) {
        // 消息发送成功
        status = 2;
      } else if (ms.status() == EMMessage.Status.FAIL) {
        // 消息发送失败
        status = 3;
      } else if (ms.status() == EMMessage.Status.INPROGRESS) {
        status = 1;
      } else if (ms.status() == EMMessage.Status.CREATE) {
        status = 0;
      }
      map.putInt("status", status);
      //判断 chattype
      EMMessage.ChatType ct = ms.getChatType();

      // The chat type comes from the last message, not from the conversation, and anything other
      // than group or chat room counts as 0.
      int type = 0;
      if (ct == EMMessage.ChatType.GroupChat) {
        type = 1;
      } else if (ct == EMMessage.ChatType.ChatRoom) {
        type = 2;
      }
      map.putInt("type", type);

      list.pushMap(map);
    }
    successCb.invoke(list);


  }

  @ReactMethod
  public void logOut() {
    Log.d("logOut", "logOut");
    // The logout runs asynchronously and its outcome is only logged; JavaScript gets no answer.
    EMClient.getInstance().logout(true, new EMCallBack() {

      @Override
      public void onSuccess() {
        Log.d("logOut", "logOut onSuccess");
      }

      @Override
      public void onProgress(int progress, String status) {
      }

      @Override
      public void onError(int code, String message) {
        Log.d("logOut", "logOut onError");
      }
    });

    // The session listeners are removed right away, without waiting for the logout callback.
    // Nulling the connection listener is what lets the next successful imLogin register everything
    // again.
    if (mMyConnectionListener != null) {
      EMClient.getInstance().removeConnectionListener(mMyConnectionListener);
    }
    mMyConnectionListener = null;
    unRegisterReceiveMsg();
  }

  /**
   * Fetches the group from the server with a blocking call on the bridge's method thread, and
   * answers "1" when the group's messages are blocked and "0" otherwise. Any failure gives "erro".
   */
  @ReactMethod
  public void getGroupSpecification(String groupId, Callback successCb, Callback errorCb) {
    Log.d("logOut", "logOut");
    try {
      EMGroup group = EMClient.getInstance().groupManager().getGroupFromServer(groupId);
      boolean isBlocked = group.isMsgBlocked();

      if (isBlocked) {
        successCb.invoke("1");
      } else {
        successCb.invoke("0");
      }
    } catch (Exception e) {
      Log.e("getGroupSpecification", "e=" + e.toString());
      errorCb.invoke("erro");
    }


  }

  @ReactMethod
  public void blockGroup(String groupId, String type, Callback successCb, Callback errorCb) {
    Log.d("logOut", "logOut");
    try {
      // Only the exact string "open" blocks the group's messages; any other value, including null,
      // unblocks them.
      if (type != null && type.equals("open")) {
        EMClient.getInstance().groupManager().blockGroupMessage(groupId);

      } else {
        EMClient.getInstance().groupManager().unblockGroupMessage(groupId);
      }
      successCb.invoke("successful");
    } catch (Exception e) {
      Log.e("blockGroup", "e=" + e.toString());
      errorCb.invoke("erro");
    }
  }

  @ReactMethod
  public void applyJoinToGroup(String groupId, String content, Callback successCb, Callback errorCb) {
    Log.d("applyJoinToGroup", "groupId=" + groupId);
    // A null content is replaced by a fixed default request text, while an empty string is sent as
    // it is.
    String s = (content == null) ? "申请加入群" : content;

    try {

      EMClient.getInstance().groupManager().applyJoinToGroup(groupId, s);
      successCb.invoke("successful");
    } catch (Exception e) {
      Log.e("blockGroup", "e=" + e.toString());
      errorCb.invoke("erro");
    }
  }

  /**
   * A null type does nothing and answers neither callback. "0" declines the application with an
   * empty reason, and any other value accepts it. Both SDK calls are asynchronous, so the catch
   * covers only exceptions thrown while the call is being started.
   */
  @ReactMethod
  public void acceptJoinApplication(String groupId, String username, String type, Callback successCb, Callback errorCb) {
    Log.d("acceptJoinApplication", "acceptJoinApplication");
    // type "0" 拒绝申请，其他值同意申请
    if (type != null) {
      try {

        if (type.equals("0")) {

          EMClient.getInstance().groupManager().asyncDeclineApplication(username, groupId, "", new EMCallBack() {
            @Override
            public void onSuccess() {
              Log.d("acceptJoinApplication", "asyncDeclineApplication onSuccess");
              successCb.invoke("successful");
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
              Log.d("acceptJoinApplication", "asyncDeclineApplication onError");
              errorCb.invoke("fail");

            }
          });
        } else {
          // 反之应该算是同意这个群申请的动作
          EMClient.getInstance().groupManager().asyncAcceptApplication(username, groupId, new EMCallBack() {
            @Override
            public void onSuccess() {
              Log.d("acceptJoinApplication", "logOut onSuccess");
              successCb.invoke("successful");

            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
              errorCb.invoke("fail");
            }
          });
        }
      } catch (Exception e) {
        Log.e("blockGroup", "e=" + e.toString());
        errorCb.invoke("fail");
      }
    }
  }

  @ReactMethod
  public void createChatRoom(String roomName, String description, String welcomeMessage, Callback successCb, Callback errorCb) {
    List<String> list = new ArrayList<>();
    try {

      // Creates the room with a maximum of 10000 members and no initial members, and gives JS
      // its id. On failure mEMChatRoom keeps its previous value and errorCb gets "fail".
      mEMChatRoom = EMClient.getInstance().chatroomManager().createChatRoom(roomName, description, welcomeMessage, 10000, list);
      if (successCb != null) {
        successCb.invoke(mEMChatRoom.getId());
      }
    } catch (Exception e) {
      if (errorCb != null) {
        errorCb.invoke("fail");
      }
    }

  }

  /**
   * Destroys the room with a blocking call. Either callback may be null and is then skipped.
   */
  @ReactMethod
  public void destroyChatRoom(String roomId, Callback successCb, Callback errorCb) {
    try {

      EMClient.getInstance().chatroomManager().destroyChatRoom(roomId);
      if (successCb != null) {
        successCb.invoke("successful");
      }
    } catch (Exception e) {
      if (errorCb != null) {
        errorCb.invoke("fail");
      }
    }

  }


  /**
   * Joining is asynchronous; on failure the SDK error code reaches errorCb as a decimal string.
   */
  @ReactMethod
  public void joinChatRoom(final String roomId, Callback successCb, Callback errorCb) {

    EMClient.getInstance().chatroomManager().joinChatRoom(roomId, new EMValueCallBack<EMChatRoom>() {
      @Override
      public void onSuccess(EMChatRoom value) {
        if (successCb != null) {
          successCb.invoke("successful");
        }

      }

      @Override
      public void onError(int error, String errorMsg) {
        if (errorCb != null) {
          errorCb.invoke("" + error);
        }
        Log.e("hyz", "joinChatRoom error=" + error);
        Log.e("hyz", "joinChatRoom errorMsg=" + errorMsg);
      }
    });

  }

  /**
   * Leaves the group with a blocking call, answering "successful" or "erro".
   */
  @ReactMethod
  public void leaveGroup(String groupId, Callback successCb, Callback errorCb) {

    try {

      EMClient.getInstance().groupManager().leaveGroup(groupId);
      successCb.invoke("successful");

    } catch (Exception e) {
      errorCb.invoke("erro");
    }
  }

  @ReactMethod
  public void leaveChatRoom(final String roomId, Callback successCb, Callback errorCb) {
    EMClient.getInstance().chatroomManager().leaveChatRoom(roomId);

  }

  @ReactMethod
  public void muteChatRoomMembers(final String roomId, ReadableArray members, int duration, Callback successCb, Callback errorCb) {
    // A null or empty member list does nothing. The mute and block methods give "successful" or
    // "fail" to their callbacks when there are callbacks.
    if (members != null && members.size() > 0) {
      // The bridge array is copied into a Java List<String>, which is the form the SDK call takes.
      List<String> muteMembers = new ArrayList<>();
      for (int i = 0; i < members.size(); i++) {
        muteMembers.add(members.getString(i));
      }
      // Converts seconds to milliseconds in long arithmetic. For example, 3,000,000 seconds is
      // 3,000,000,000 ms, which is more than the int maximum of 2,147,483,647 and would wrap with
      // a plain int multiply.
      long durationMillis = duration * 1000L;
      try {
        EMClient.getInstance().chatroomManager().muteChatRoomMembers(roomId, muteMembers, durationMillis);
        if (successCb != null) {
          successCb.invoke("successful");
        }
      } catch (Exception e) {
        if (errorCb != null) {
          errorCb.invoke("fail");
        }
      }
    }

  }

  @ReactMethod
  public void unMuteChatRoomMembers(final String roomId, ReadableArray members, Callback successCb, Callback errorCb) {
    if (members != null && members.size() > 0) {
      // The unmute, block and unblock methods below follow the mute pattern: copy the ids, make
      // one blocking SDK call, then report "successful" or "fail".
      List<String> muteMembers = new ArrayList<>();
      for (int i = 0; i < members.size(); i++) {
        muteMembers.add(members.getString(i));
      }

      try {
        EMClient.getInstance().chatroomManager().unMuteChatRoomMembers(roomId, muteMembers);
        if (successCb != null) {
          successCb.invoke("successful");
        }
      } catch (Exception e) {
        if (errorCb != null) {
          errorCb.invoke("fail");
        }
      }
    }


  }

  /*
  应用场景：

  只用禁言禁止发消息才会用到，一般加入黑名单。
  禁言时用户可以接收到消息
  禁止发消息时对方会收到用户已经不在群或者离开聊天室的通知
  */

  @ReactMethod
  public void blockChatroomMembers(final String roomId, ReadableArray members, Callback successCb, Callback errorCb) {
    // Blocked members are passed as a list of ids, copied one string at a time from the bridge
    // array.
    if (members != null && members.size() > 0) {
      List<String> blockMembers = new ArrayList<>();
      for (int i = 0; i < members.size(); i++) {
        blockMembers.add(members.getString(i));
      }

      try {
        EMClient.getInstance().chatroomManager().blockChatroomMembers(roomId, blockMembers);
        if (successCb != null) {
          successCb.invoke("successful");
        }
      } catch (Exception e) {
        if (errorCb != null) {
          errorCb.invoke("fail");
        }
      }
    }


  }

  @ReactMethod
  public void unblockChatRoomMembers(final String roomId, ReadableArray members, Callback successCb, Callback errorCb) {

    // An empty or null list returns without calling the SDK or either callback.
    if (members != null && members.size() > 0) {
      List<String> blockMembers = new ArrayList<>();
      for (int i = 0; i < members.size(); i++) {
        blockMembers.add(members.getString(i));
      }

      try {
        EMClient.getInstance().chatroomManager().unblockChatRoomMembers(roomId, blockMembers);
        if (successCb != null) {
          successCb.invoke("successful");
        }
      } catch (Exception e) {
        if (errorCb != null) {
          errorCb.invoke("fail");
        }
      }
    }


  }

  /**
   * pageNum and pageSize go to the SDK unchanged, and the result is one page of blacklisted member
   * ids.
   */
  @ReactMethod
  public void fetchChatRoomBlackList(final String roomId, int pageNum, int pageSize, Callback successCb, Callback errorCb) {

    try {
      List<String> blackList;
      // On failure errorCb gets "fail". Each blacklisted id goes to JS as a map with a single
      // "id" key.
      blackList = EMClient.getInstance().chatroomManager().fetchChatRoomBlackList(roomId, pageNum, pageSize);
      WritableArray myList = new WritableNativeArray();
      for (int i = 0; i < blackList.size(); i++) {
        WritableMap map = Arguments.createMap();
        map.putString("id", blackList.get(i));
        myList.pushMap(map);
      }

      successCb.invoke(myList);
    } catch (Exception e) {
      errorCb.invoke("fail");
    }


  }


  /**
   * Registers two separate listeners, and both receive every chat room event. The first forwards
   * removals as beKickedReason with the SDK's reason code. The second forwards room destruction as
   * beKickedReason with reason "1" and member joins as userJoinChatroom. imLogin's flag ensures
   * this runs only once per module instance.
   */
  private void addChatRoomChangeListener() {
    Log.d("hyz", "addChatRoomChangeListener ");
    EMClient.getInstance().chatroomManager().addChatRoomChangeListener(new EMChatRoomChangeListener() {
      @Override
      public void onChatRoomDestroyed(String roomId, String roomName) {
        Log.d("hyz", "1onChatRoomDestroyed roomId=" + roomId);
        Log.d("hyz", "1onChatRoomDestroyed roomName=" + roomName);
      }

      @Override
      public void onMemberJoined(String roomId, String participant) {
        Log.d("hyz", "1onMemberJoined roomId=" + roomId);
      }

      @Override
      public void onMemberExited(String roomId, String roomName, String participant) {
        Log.d("hyz", "1onMemberExited roomId=" + roomId);
      }

      @Override
      public void onRemovedFromChatRoom(int reason, String roomId, String roomName, String participant) {
        Log.d("hyz", "1onRemovedFromChatRoom roomId=" + roomId);
        Log.d("hyz", "1onRemovedFromChatRoom reason=" + reason);
        WritableMap map = Arguments.createMap();
        map.putString("chatroomId", roomId);
        // The reason is sent as its decimal string, for example "0".
        map.putString("aReason", "" + reason);
        //1   0:被踢出  1 群销毁
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).
          emit("beKickedReason", map);
      }

      @Override
      public void onMuteListAdded(String chatRoomId, List<String> mutes, long expireTime) {

      }

      @Override
      public void onMuteListRemoved(String chatRoomId, List<String> mutes) {

      }

      @Override
      public void onAdminAdded(String chatRoomId, String admin) {
        Log.d("hyz", "1onAdminAdded roomId=" + chatRoomId);
      }

      @Override
      public void onAdminRemoved(String chatRoomId, String admin) {
        Log.d("hyz", "1onAdminRemoved roomId=" + chatRoomId);
      }

      @Override
      public void onOwnerChanged(String chatRoomId, String newOwner, String oldOwner) {

      }

      @Override
      public void onAnnouncementChanged(String chatRoomId, String announcement) {
        Log.d("hyz", "1onAnnouncementChanged roomId=" + chatRoomId);
      }
    });
    EMClient.getInstance().chatroomManager().addChatRoomChangeListener(new EMChatRoomChangeListener() {
      @Override
      public void onChatRoomDestroyed(String roomId, String roomName) {
        Log.d("hyz", "onChatRoomDestroyed roomId=" + roomId);
        Log.d("hyz", "onChatRoomDestroyed roomName=" + roomName);
        WritableMap map = Arguments.createMap();
        map.putString("chatroomId", roomId);
        // A destroyed room is always reported with reason "1", whatever the SDK callback supplies.
        map.putString("aReason", "" + 1);
        //1   0:被踢出  1 群销毁
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).
          emit("beKickedReason", map);

      }

      @Override
      public void onMemberJoined(String roomId, String participant) {
        Log.d("hyz", "onMemberJoined roomId=" + roomId);
        Log.d("hyz", "onMemberJoined participant=" + participant);

        WritableMap map = Arguments.createMap();
        map.putString("chatroomId", roomId);
        // Concatenating with "" turns a null participant into the string "null" instead of a null
        // value.
        map.putString("userName", "" + participant);
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).
          emit("userJoinChatroom", map);

      }

      @Override
      public void onMemberExited(String roomId, String roomName, String participant) {
        Log.d("hyz", "onMemberExited roomId=" + roomId);
      }

      @Override
      public void onRemovedFromChatRoom(int reason, String roomId, String roomName, String participant) {
        Log.d("hyz", "onRemovedFromChatRoom roomId=" + roomId);
        Log.d("hyz", "onRemovedFromChatRoom reason=" + reason);
        WritableMap map = Arguments.createMap();
        map.putString("chatroomId", roomId);
        map.putString("aReason", "" + reason);
      }

      @Override
      public void onMuteListAdded(String chatRoomId, List<String> mutes, long expireTime) {

      }

      @Override
      public void onMuteListRemoved(String chatRoomId, List<String> mutes) {

      }

      @Override
      public void onAdminAdded(String chatRoomId, String admin) {
        Log.d("hyz", "onAdminAdded roomId=" + chatRoomId);
      }

      @Override
      public void onAdminRemoved(String chatRoomId, String admin) {
        Log.d("hyz", "onAdminRemoved roomId=" + chatRoomId);
      }

      @Override
      public void onOwnerChanged(String chatRoomId, String newOwner, String oldOwner) {

      }

      @Override
      public void onAnnouncementChanged(String chatRoomId, String announcement) {
        Log.d("hyz", "onAnnouncementChanged roomId=" + chatRoomId);

      }
    });
  }


  /**
   * Registers one group listener, and only join requests reach JavaScript, as joinGroupRequestPost
   * events with the group id, the applicant and the applicant's reason under the "json" key. Every
   * other group event is ignored or only logged.
   */
  public void myAddGroupChangeListener() {
    Log.d("hyz", "myAddGroupChangeListener1");
    EMClient.getInstance().groupManager().addGroupChangeListener(new EMGroupChangeListener() {
      @Override
      public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {

      }

      @Override
      public void onRequestToJoinReceived(final String groupId, String groupName, final String applyer, final String reason) {
        WritableMap map = Arguments.createMap();
        map.putString("groupId", groupId);
        map.putString("userId", applyer);
        map.putString("json", reason);
        Log.d("hyz", "onRequestToJoinReceived map=" + map.toString());
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).
          emit("joinGroupRequestPost", map);
      }

      @Override
      public void onRequestToJoinAccepted(String groupId, String groupName, String accepter) {


      }

      @Override
      public void onRequestToJoinDeclined(String groupId, String groupName, String decliner, String reason) {

        Log.d("onRequestToJoinReceived", "onRequestToJoinDeclined");
      }

      @Override
      public void onInvitationAccepted(String groupId, String inviter, String reason) {

      }

      @Override
      public void onInvitationDeclined(String groupId, String invitee, String reason) {

      }

      @Override
      public void onAutoAcceptInvitationFromGroup(String groupId, String inviter, String inviteMessage) {

      }

      @Override
      public void onMuteListAdded(String groupId, List<String> mutes, long muteExpire) {

      }

      @Override
      public void onMuteListRemoved(String groupId, List<String> mutes) {
        Log.d("hyz", "onMuteListRemoved groupId=" + groupId);
      }

      @Override
      public void onAdminAdded(String groupId, String administrator) {

      }

      @Override
      public void onAdminRemoved(String groupId, String administrator) {

      }

      @Override
      public void onOwnerChanged(String groupId, String newOwner, String oldOwner) {

      }


      @Override
      public void onMemberJoined(String groupId, String member) {

      }

      @Override
      public void onMemberExited(String groupId, String member) {

      }

      @Override
      public void onAnnouncementChanged(String groupId, String announcement) {

      }

      @Override
      public void onSharedFileAdded(String groupId, EMMucSharedFile sharedFile) {

      }

      @Override
      public void onSharedFileDeleted(String groupId, String fileId) {

      }

      @Override
      public void onUserRemoved(String groupId, String groupName) {

      }

      @Override
      public void onGroupDestroyed(String groupId, String groupName) {
        Log.d("hyz", "onGroupDestroyed groupId=" + groupId);
        WritableMap map = Arguments.createMap();
        map.putString("groupId", groupId);
        map.putString("groupName", groupName);
      }


    });


  }


  /**
   * Reports connection changes as NetworkMonitoring events whose payload is a code string: "0"
   * when connected, or the SDK's disconnect error code. It is added in imLogin and removed in
   * logOut.
   */
  private class MyConnectionListener implements EMConnectionListener {
    @Override
    public void onConnected() {
      Log.d("onDisconnected", "onConnected 当前网络可用");
      sendEvent(mReactContext, "NetworkMonitoring", "" + 0);
    }

    @Override
    public void onDisconnected(final int error) {
      // The disconnect handling moves to the UI thread before emitting, while onConnected emits on
      // whatever thread the SDK calls it from.
      UiThreadUtil.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          // All three branches emit the same event carrying the raw error code; they differ only
          // in what they log, so JavaScript tells the cases apart by the code.
          if (error == 207) {// 账号已被移除
            sendEvent(mReactContext, "NetworkMonitoring", "" + error);
          } else if (error == 206) {//账号在另一个设备登录
            Log.d("onDisconnected", "EMError.USER_LOGIN_ANOTHER_DEVICE");
            sendEvent(mReactContext, "NetworkMonitoring", "" + error);//登录另一个设备，和主动退出一样处理
          } else {
            Log.d("onDisconnected", "EMError 当前网络不可用，请检查网络设置");
            sendEvent(mReactContext, "NetworkMonitoring", "" + error);
          }
        }

      });
    }
  }


}
