/*
 * Robolectric tests drive the React Native IM module the way JS would, against an in-process
 * EMServer that is reset before each test and has three users registered, all with password "pw".
 * Each test first builds MainActivity, then reads the current React context and the module from
 * it. The call helper waits until the success or error callback has fired. The emitted and event
 * helpers read payloads from the context's jsCalls record. The login and logout helpers check that
 * the handshake finished, so later event counts line up. Event counts build up over a test, so the
 * order of steps inside a test matters.
 */
package com.dralafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OpenNativeModuleTest {
  /**
   * Context whose jsCalls list records each call made toward JS as an Object array; emitted reads
   * the entries shaped as ["emit", eventName, payload].
   */
  private ReactContext js;
  private OpenNativeModule im;

  /**
   * Matches module methods whose last two parameters are the success and error callbacks, so a
   * lambda can bind the leading arguments. A method reference such as im::isConnected fits when
   * the method takes only the two callbacks.
   */
  private interface Call {
    void run(Callback ok, Callback err);
  }

  @Before
  public void start() {
    // The server is wiped first so that users, groups, rooms and offline messages from an earlier
    // test cannot leak in.
    EMServer.reset();
    for (String user : new String[] {"alice", "bob", "carol"}) {
      EMServer.register(user, "pw");
    }
    // The activity is set up before the context is read from the host's instance manager.
    Robolectric.buildActivity(MainActivity.class).setup();
    js = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager()
      .getCurrentReactContext();
    im = js.getNativeModule(OpenNativeModule.class);
  }

  /**
   * Polls until done holds, idling the main looper on each pass so that callbacks posted to the
   * main thread get to run. It fails the test once the deadline passes, and sleeps 5 ms between
   * checks so background threads can progress.
   */
  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    // 10_000_000_000 ns is a 10 second budget; nanoTime is used because it does not jump with the
    // wall clock.
    long end = System.nanoTime() + 10_000_000_000L;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) {
        return;
      }
      assertTrue("timed out", System.nanoTime() < end);
      Thread.sleep(5);
    }
  }

  /** Calls like JS does; what the success callback got, or "err:" and what the error callback got. */
  private static Object call(Call call) throws InterruptedException {
    // A concurrent queue, because a callback may be invoked from a thread other than the test's.
    ConcurrentLinkedQueue<Object> got = new ConcurrentLinkedQueue<>();
    // Only the first callback argument is kept; an error is prefixed, so an error code 202 comes
    // back as "err:202".
    call.run(args -> got.add(args[0]),
      args -> got.add("err:" + args[0]));
    waitFor(() -> !got.isEmpty());
    // poll returns whichever answer arrived first; a second answer, if any, is left unread.
    return got.poll();
  }

  /**
   * Scans the whole jsCalls record on each call, so counts are cumulative for the test and not
   * reset by login or logout.
   */
  private List<Object> emitted(String event) {
    List<Object> payloads = new ArrayList<>();
    for (Object[] c : js.jsCalls) {
      if (c[0].equals("emit") && c[1].equals(event)) {
        payloads.add(c[2]);
      }
    }
    return payloads;
  }

  /** The n-th payload of the event, once emitted. */
  private Object event(String event, int n) throws InterruptedException {
    // n is 1-based: event("X", 3) waits until at least three payloads exist and returns the third.
    waitFor(() -> emitted(event).size() >= n);
    return emitted(event).get(n - 1);
  }

  /**
   * Counts the NetworkMonitoring payloads already present so it can wait for exactly the next one.
   * After a successful login that payload must be "0"; a dropped connection emits its code
   * instead, as droppedConnectionReportsItsCode shows.
   */
  private void login() throws InterruptedException {
    int before = emitted("NetworkMonitoring").size();
    assertEquals("ok", call((o, e) -> im.imLogin("alice", "pw", o, e)));
    assertEquals("0", event("NetworkMonitoring", before + 1));
  }

  /**
   * logOut takes no callbacks, so completion is detected by polling isLoggedInBefore until it
   * answers "0". The InterruptedException is rethrown as an AssertionError because a
   * BooleanSupplier cannot throw checked exceptions.
   */
  private void logout() throws InterruptedException {
    im.logOut();
    waitFor(() -> {
      try {
        return "0".equals(call(im::isLoggedInBefore));
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    });
  }

  /**
   * Collects one string key from each map in order; a key holding null, as image messages do for
   * "text", adds null.
   */
  private static List<String> texts(ReadableArray list, String key) {
    List<String> out = new ArrayList<>();
    for (int i = 0; i < list.size(); i++) {
      out.add(list.getMap(i).getString(key));
    }
    return out;
  }

  /**
   * Message texts logged under one tag, in the order they were logged.
   */
  private static List<String> logs(String tag) {
    List<String> out = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      out.add(item.msg);
    }
    return out;
  }

  @Test
  public void loginStateAndLogout() throws Exception {
    // Both failures arrive through the error callback with the server's code: 202 for a wrong
    // password, 101 for an empty user name.
    assertEquals("err:202", call((o, e) -> im.imLogin("alice", "wrong", o, e)));
    assertEquals("err:101", call((o, e) -> im.imLogin("", "pw", o, e)));
    // Connection and login state are answered as the strings "0" and "1", not as booleans.
    assertEquals("0", call(im::isConnected));
    login();
    assertEquals(Arrays.asList("1", "1"), Arrays.asList(call(im::isLoggedInBefore), call(im::isConnected)));
    // On a non-HUAWEI device the module writes exactly one line under this tag.
    assertEquals(Arrays.asList("isHuaWei=false"), logs("HWHMSPush"));
    logout();
    assertEquals("0", call(im::isConnected));
    // Sent while alice is logged out, so the server holds it and hands it over on her next login.
    EMServer.sendText("bob", "alice", "while away");
    login();
    // already logged in (200): "ok" again; it also runs after the offline message was handed over
    assertEquals("ok", call((o, e) -> im.imLogin("alice", "pw", o, e)));
    // Only the offline text reached JS, and the repeated imLogin emitted no extra
    // NetworkMonitoring event: one "0" per real login.
    assertEquals(Arrays.asList("while away"), emitted("receiveMessage"));
    assertEquals(Arrays.asList("0", "0"), emitted("NetworkMonitoring"));
  }

  @Test
  public void loginWhileTheSdkIsLoggedInSetsUpTheListeners() throws Exception {
    // Logs in through the SDK directly, bypassing the module; the empty callback ignores the
    // outcome.
    EMClient.getInstance().login("alice", "pw", new EMCallBack() { // as the SDK's own auto-login
      @Override
      public void onSuccess() {
      }

      @Override
      public void onProgress(int progress, String status) {
      }

      @Override
      public void onError(int code, String message) {
      }
    });
    assertEquals("ok", call((o, e) -> im.imLogin("alice", "pw", o, e)));
    EMServer.sendText("bob", "alice", "hi");
    // The receiveMessage emit shows that imLogin registered its message listener even though the
    // SDK was already logged in.
    assertEquals("hi", event("receiveMessage", 1));
  }

  @Test
  public void sendMessageReportsItsStatusAndCarriesThePushExtension() throws Exception {
    login();
    // The content is a JSON string; the emitted item's text equals it unchanged, so the whole
    // string is the message text.
    String text = "{\"text\":\"hi\",\"type\":\"text\"}";
    // Chat type 0 is a single chat; type 1 below produces a GroupChat message.
    assertEquals("successful", call((o, e) -> im.sendMessage(text, "bob", 0, o, e)));
    ReadableMap item = (ReadableMap) event("messageItemListening", 1);
    EMMessage got = EMServer.offlineMessages("bob").get(0);
    // The messageItemListening payload carries the full content, the id the server stored, and
    // status "2" for a successful send.
    assertEquals(Arrays.asList(text, got.getMsgId(), "2"),
      Arrays.asList(item.getString("text"), item.getString("messageId"), item.getString("messageStatus")));
    // Each sent message carries an em_apns_ext JSON attribute with a fixed push name, plus a
    // forced-notification flag.
    assertEquals("您有一条聊天消息", got.getJSONObjectAttribute("em_apns_ext").getString("em_push_name"));
    assertTrue(got.getBooleanAttribute("em_force_notification", false));

    String group = EMServer.createGroup("bob", "team", "alice");
    assertEquals("successful", call((o, e) -> im.sendMessage(text, group, 1, o, e)));
    assertEquals(EMMessage.ChatType.GroupChat, EMServer.offlineMessages("bob").get(1).getChatType());
    // A type-2 send to a room that does not exist fails with code 700, and its
    // messageItemListening event (the third) reports status "3".
    assertEquals("err:700", call((o, e) -> im.sendMessage(text, "no-room", 2, o, e)));
    assertEquals("3", ((ReadableMap) event("messageItemListening", 3)).getString("messageStatus"));

    // A real three-byte file, because sending an image whose path does not exist fails with
    // "err:fail".
    File image = File.createTempFile("photo", ".png");
    Files.write(image.toPath(), new byte[] {1, 2, 3});
    assertEquals("successful", call((o, e) -> im.sendImg(image.getPath(), true, "bob", 0, o, e)));
    assertEquals("err:fail", call((o, e) -> im.sendImg(image.getPath() + ".gone", true, "bob", 0, o, e)));
  }

  @Test
  public void pushTextIsTheTextOrAPlaceholderForImageAndAudio() throws Exception {
    login();
    // Covers each push-content case: text, image, audio, JSON with no type, and content that is
    // not JSON at all.
    String[] contents = {"{\"text\":\"hi\",\"type\":\"text\"}", "{\"text\":\"a.png\",\"type\":\"image\"}",
      "{\"text\":\"a.amr\",\"type\":\"audio\"}", "{\"text\":\"no type\"}", "not json"};
    for (String content : contents) {
      assertEquals("successful", call((o, e) -> im.sendMessage(content, "bob", 0, o, e)));
    }
    List<String> pushes = new ArrayList<>();
    for (EMMessage m : EMServer.offlineMessages("bob")) {
      JSONObject apns = m.getJSONObjectAttribute("em_apns_ext");
      // null records that the extension has no em_push_content key.
      pushes.add(apns.has("em_push_content") ? apns.getString("em_push_content") : null);
    }
    // Text and untyped JSON push their "text" field, image and audio push fixed placeholders, and
    // non-JSON content gets no push content.
    assertEquals(Arrays.asList("hi", "图片", "语音", "no type", null), pushes);
  }

  @Test
  public void receivedTextIsEmittedThenTheBackgroundEvent() throws Exception {
    login();
    // sendText returns 0 when the server accepted the message.
    assertEquals(0, EMServer.sendText("bob", "alice", "hello"));
    event("backgroundReceiveMessage", 1);
    List<Object> seen = new ArrayList<>();
    for (Object[] c : js.jsCalls) {
      // The suffix matches both receiveMessage and backgroundReceiveMessage, so their relative
      // order in jsCalls can be checked.
      if (String.valueOf(c[1]).endsWith("eceiveMessage")) {
        seen.add(c[1] + "=" + c[2]);
      }
    }
    // The foreground emit with the text comes first; the background event follows with a null
    // payload.
    assertEquals(Arrays.asList("receiveMessage=hello", "backgroundReceiveMessage=null"), seen);
  }

  @Test
  public void imageMessagesReachJsWithoutText() throws Exception {
    File image = new File("photo.png");
    EMServer.sendImage("bob", "alice", image);
    EMServer.sendText("bob", "alice", "look");
    EMServer.sendImage("bob", "alice", image);
    login(); // the three come in one batch, the second image last
    event("backgroundReceiveMessage", 3);
    // Image messages reach JS with a null text payload; the order matches the sending order.
    assertEquals(Arrays.asList(null, "look", null), emitted("receiveMessage"));
    logout();
    login(); // memory holds the last image only, the history the rest
    // The conversation's latest message is the second image, whose text is null.
    assertNull(((ReadableArray) call(im::getAllConversations)).getMap(0).getString("text"));
    // Page 1 of the history gives the older two, newest first: "look", then the first image.
    assertEquals(Arrays.asList("look", null), texts((ReadableArray) call((o, e) -> im.getChatHistory("bob", 1, o, e)), "text"));
  }

  @Test
  public void conversationAndHistoryPageBackThrough60StoredMessages() throws Exception {
    login();
    // Sent while logged in, and all 60 emits are awaited before logging out so that every message
    // is stored.
    for (int i = 0; i < 60; i++) {
      EMServer.sendText("bob", "alice", "m" + i);
    }
    event("receiveMessage", 60);
    logout();
    login(); // memory now holds each conversation's latest message only
    // count is the unread total; none of the 60 has been read yet.
    assertEquals(60, ((ReadableArray) call(im::getAllConversations)).getMap(0).getInt("count"));
    List<String> expected = new ArrayList<>();
    for (int i = 59; i >= 0; i--) {
      expected.add("m" + i);
    }
    // Opening the conversation returns page 0: the newest 50, newest first, that is m59 down to
    // m10. Status here is the string "2".
    ReadableArray first = (ReadableArray) call((o, e) -> im.createConversation("bob", 0, o, e));
    assertEquals(expected.subList(0, 50), texts(first, "text"));
    assertEquals("2", first.getMap(0).getString("status"));
    // Opening the conversation also marked its messages read, so the unread count drops to 0.
    assertEquals(0, ((ReadableArray) call(im::getAllConversations)).getMap(0).getInt("count"));
    ReadableArray older = (ReadableArray) call((o, e) -> im.getChatHistory("bob", 1, o, e));
    // Page 1 holds the remaining ten, m9 down to m0; page 2 is empty rather than an error.
    assertEquals(expected.subList(50, 60), texts(older, "text"));
    assertEquals(0, ((ReadableArray) call((o, e) -> im.getChatHistory("bob", 2, o, e))).size());
    // Only a conversation that does not exist gives the error "error".
    assertEquals("err:error", call((o, e) -> im.getChatHistory("nobody", 1, o, e)));
  }

  @Test
  public void conversationsListNewestFirstWithUnreadCounts() throws Exception {
    login();
    EMServer.sendText("bob", "alice", "b1");
    EMServer.sendText("carol", "alice", "c1");
    EMServer.sendText("carol", "alice", "c2");
    event("receiveMessage", 3);
    ReadableArray all = (ReadableArray) call(im::getAllConversations);
    // Sorted by latest message: carol's c2 came after bob's b1.
    assertEquals(Arrays.asList("carol", "bob"), texts(all, "userId"));
    ReadableMap carol = all.getMap(0);
    // Unread count 2, latest text c2; in this list status and type are ints, not strings.
    assertEquals(Arrays.asList(2, "c2", 2, 0), Arrays.asList(carol.getInt("count"), carol.getString("text"),
      carol.getInt("status"), carol.getInt("type")));
    assertNotNull(carol.getString("messageId"));
    assertTrue(carol.getDouble("timestamp") > all.getMap(1).getDouble("timestamp"));

    // Alice's reply makes bob's conversation the newest, while his unread b1 keeps the count at 1.
    assertEquals("successful", call((o, e) -> im.sendMessage("b2", "bob", 0, o, e)));
    all = (ReadableArray) call(im::getAllConversations);
    assertEquals(Arrays.asList("bob", "carol"), texts(all, "userId"));
    assertEquals(1, all.getMap(0).getInt("count"));
    // This method answers "success", not "successful" like the others.
    assertEquals("success", call((o, e) -> im.markAllMessagesAsRead("bob", 0, o, e)));
    assertEquals("successful", call((o, e) -> im.deleteConversation("carol", o, e)));
    all = (ReadableArray) call(im::getAllConversations);
    assertEquals(Arrays.asList("bob"), texts(all, "userId"));
    assertEquals(0, all.getMap(0).getInt("count"));
  }

  @Test
  public void groupsBlockStateApplicationsAndLeaving() throws Exception {
    login();
    // alice owns mine; bob owns bobs, which has alice as a member.
    String mine = EMServer.createGroup("alice", "mine");
    String bobs = EMServer.createGroup("bob", "bobs", "alice");
    // The block state is "0" before and "1" after blocking; an unknown group fails with
    // "err:erro".
    assertEquals("0", call((o, e) -> im.getGroupSpecification(bobs, o, e)));
    assertEquals("successful", call((o, e) -> im.blockGroup(bobs, "open", o, e)));
    assertEquals("1", call((o, e) -> im.getGroupSpecification(bobs, o, e)));
    assertEquals("err:erro", call((o, e) -> im.getGroupSpecification("404", o, e)));

    EMServer.applyToGroup("carol", mine, "let me in");
    // An application to a group alice owns is forwarded to JS, with the applicant's reason in the
    // "json" field.
    ReadableMap request = (ReadableMap) event("joinGroupRequestPost", 1);
    assertEquals(Arrays.asList(mine, "carol", "let me in"),
      Arrays.asList(request.getString("groupId"), request.getString("userId"), request.getString("json")));
    // "1" accepts. Accepting again fails, since there is no pending application left.
    assertEquals("successful", call((o, e) -> im.acceptJoinApplication(mine, "carol", "1", o, e)));
    assertEquals("err:fail", call((o, e) -> im.acceptJoinApplication(mine, "carol", "1", o, e)));
    EMServer.applyToGroup("bob", mine, "me too");
    // "0" declines yet still answers "successful"; the member list confirms bob was not added.
    assertEquals("successful", call((o, e) -> im.acceptJoinApplication(mine, "bob", "0", o, e)));
    assertEquals(Arrays.asList("alice", "carol"), EMServer.groupMembers(mine));

    // alice owns mine, so leaving it fails; leaving bob's group removes her.
    assertEquals("err:erro", call((o, e) -> im.leaveGroup(mine, o, e)));
    assertEquals("successful", call((o, e) -> im.leaveGroup(bobs, o, e)));
    assertEquals(Arrays.asList("bob"), EMServer.groupMembers(bobs));
    // A null reason is accepted.
    assertEquals("successful", call((o, e) -> im.applyJoinToGroup(bobs, null, o, e)));
    assertEquals("err:erro", call((o, e) -> im.applyJoinToGroup("404", "hi", o, e)));
  }

  @Test
  public void chatRoomsTellOfJoinsRemovalAndDestruction() throws Exception {
    login();
    logout();
    login(); // the room listeners are not added twice
    String hall = EMServer.createRoom("carol", "hall");
    // An unknown room id fails with 700.
    assertEquals("err:700", call((o, e) -> im.joinChatRoom("404", o, e)));
    assertEquals("successful", call((o, e) -> im.joinChatRoom(hall, o, e)));
    EMServer.joinRoom("bob", hall);
    // Another user joining a room alice is in is reported with the room id and that user's name.
    ReadableMap joined = (ReadableMap) event("userJoinChatroom", 1);
    assertEquals(Arrays.asList(hall, "bob"), Arrays.asList(joined.getString("chatroomId"), joined.getString("userName")));

    // Removal of alice is reported with reason "0"; destroying the room later gives "1".
    assertEquals(0, EMServer.removeFromRoom(hall, "alice"));
    ReadableMap kicked = (ReadableMap) event("beKickedReason", 1);
    assertEquals(Arrays.asList(hall, "0"), Arrays.asList(kicked.getString("chatroomId"), kicked.getString("aReason")));
    // alice must rejoin so that she is a member when the room is destroyed.
    assertEquals("successful", call((o, e) -> im.joinChatRoom(hall, o, e)));
    EMServer.destroyRoom(hall);
    assertEquals("1", ((ReadableMap) event("beKickedReason", 2)).getString("aReason"));

    String lobby = EMServer.createRoom("carol", "lobby");
    assertEquals("successful", call((o, e) -> im.joinChatRoom(lobby, o, e)));
    // Null callbacks: leaving reports nothing back.
    im.leaveChatRoom(lobby, null, null);
    call((o, e) -> im.joinChatRoom("404", o, e)); // runs after the leave on the SDK's thread
    // When alice was a member, removal returned 0; 701 here shows she already left the lobby.
    assertEquals(701, EMServer.removeFromRoom(lobby, "alice"));
  }

  @Test
  public void roomOwnerMutesAndBlacklistsMembers() throws Exception {
    login();
    // The new room's id arrives through the success callback.
    String room = (String) call((o, e) -> im.createChatRoom("mine", "about", "welcome", o, e));
    assertEquals(room, EMServer.findRoom("mine"));
    assertEquals(0, EMServer.joinRoom("bob", room));
    JavaOnlyArray bob = JavaOnlyArray.of("bob");
    assertEquals("successful", call((o, e) -> im.muteChatRoomMembers(room, bob, 60, o, e)));
    // While muted, bob's send is refused with 703; after unmuting it returns 0 and reaches alice.
    assertEquals(703, EMServer.sendRoomText("bob", room, "muted"));
    im.unMuteChatRoomMembers(room, bob, null, null);
    assertEquals(0, EMServer.sendRoomText("bob", room, "free"));
    assertEquals("free", event("receiveMessage", 1));

    im.blockChatroomMembers(room, bob, null, null);
    // Page 1 with size 10; each entry's "id" is a blacklisted user.
    ReadableArray black = (ReadableArray) call((o, e) -> im.fetchChatRoomBlackList(room, 1, 10, o, e));
    assertEquals(Arrays.asList("bob"), texts(black, "id"));
    // A blacklisted user's join is refused with 703 until unblocked.
    assertEquals(703, EMServer.joinRoom("bob", room));
    im.unblockChatRoomMembers(room, bob, null, null);
    assertEquals(0, ((ReadableArray) call((o, e) -> im.fetchChatRoomBlackList(room, 1, 10, o, e))).size());
    assertEquals(0, EMServer.joinRoom("bob", room));
    assertEquals("successful", call((o, e) -> im.destroyChatRoom(room, o, e)));
    assertNull(EMServer.findRoom("mine"));
    // Once the room is destroyed, every owner operation on it fails with "err:fail".
    assertEquals("err:fail", call((o, e) -> im.destroyChatRoom(room, o, e)));
    assertEquals("err:fail", call((o, e) -> im.muteChatRoomMembers(room, bob, 60, o, e)));
    assertEquals("err:fail", call((o, e) -> im.fetchChatRoomBlackList(room, 1, 10, o, e)));
  }

  @Test
  public void droppedConnectionReportsItsCode() throws Exception {
    login();
    EMServer.dropConnection(2);
    // Event indices step by two because each login adds a "0" and each drop adds its code.
    assertEquals("2", event("NetworkMonitoring", 2));
    assertEquals("0", call(im::isConnected));
    logout();
    login();
    EMServer.dropConnection(206);
    assertEquals("206", event("NetworkMonitoring", 4));
    logout();
    login();
    EMServer.dropConnection(207);
    assertEquals("207", event("NetworkMonitoring", 6));
    logout();
    // After the 207 drop and logout, logging in again fails with 204.
    assertEquals("err:204", call((o, e) -> im.imLogin("alice", "pw", o, e)));
  }

  @Test
  public void dataToJsGivesTheLaunchIntentsData() throws Exception {
    // With no launch intent data the module answers a fixed placeholder string.
    assertEquals("没有数据", call(im::dataToJS));
    ActivityController<MainActivity> launched =
      Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("data", "order=7")).setup();
    assertEquals("order=7", call(im::dataToJS));
    launched.pause().stop().destroy();
    // Once that activity is destroyed, dataToJS answers through the error callback.
    assertTrue(String.valueOf(call(im::dataToJS)).startsWith("err:"));
  }

  @Test
  public void huaweiDeviceConnectsHmsThenAsksForAPushToken() throws Exception {
    // The HUAWEI manufacturer sends login down the HMS push path.
    ShadowBuild.setManufacturer("HUAWEI");
    login();
    waitFor(() -> logs("HWHMSPush").size() == 2);
    // HMS connects first, then the push-token request reports result 0.
    assertEquals(Arrays.asList("onConnect end", "onResult rst=0"), logs("HWHMSPush"));
  }
}
