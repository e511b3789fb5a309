// Stand-in for the Hyphenate chat service (the SDK's vendor servers): an in-process server with
// users, offline messages, groups and chat rooms, serving the one EMClient of this process. Its
// static methods are the entry through which a test or the example plays the other users.
package com.hyphenate.chat;

import com.hyphenate.EMChatRoomChangeListener;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.exceptions.HyphenateException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Keeps users and their passwords, offline message queues, uploaded attachments, groups and chat
 * rooms in memory, all guarded by the server object's lock, and serves one logged-in client
 * session at a time. Unlike the vendor's remote service, it runs inside the same process and holds
 * nothing beyond the life of one EMServer instance; reset() swaps in an empty one. The package
 * methods serve EMClient and its managers and throw HyphenateException on refusal. The public
 * static methods let a test act as the other users; the ones that report a status return 0 or an
 * error code instead of throwing. Events meant for the logged-in user are posted through the
 * client to its group or chat room listeners.
 */
public final class EMServer {
  static final int GENERAL_ERROR = 1;
  static final int INVALID_USER_NAME = 101;
  static final int INVALID_PASSWORD = 102;
  static final int USER_ALREADY_LOGIN = 200;
  static final int USER_NOT_LOGIN = 201;
  static final int USER_AUTHENTICATION_FAILED = 202;
  static final int USER_ALREADY_EXIST = 203;
  static final int USER_NOT_FOUND = 204;
  static final int USER_LOGIN_ANOTHER_DEVICE = 206;
  static final int USER_REMOVED = 207;
  static final int SERVER_NOT_REACHABLE = 300;
  static final int FILE_NOT_FOUND = 400;
  static final int GROUP_INVALID_ID = 600;
  static final int GROUP_NOT_JOINED = 601;
  static final int GROUP_ALREADY_JOINED = 602;
  static final int GROUP_PERMISSION_DENIED = 603;
  static final int CHATROOM_INVALID_ID = 700;
  static final int CHATROOM_NOT_JOINED = 701;
  static final int CHATROOM_PERMISSION_DENIED = 703;
  static final int CHATROOM_MEMBERS_FULL = 704;
  /** onRemovedFromChatRoom reason: removed by the owner. */
  static final int REMOVED_BY_OWNER = 0;

  private static volatile EMServer current = new EMServer();
  private static final Object CLOCK = new Object();
  private static long lastTime;

  private final Map<String, String> passwords = new HashMap<>();
  private final Map<String, List<EMMessage>> offline = new HashMap<>();
  private final Map<String, byte[]> attachments = new HashMap<>();
  private final Map<String, Group> groups = new LinkedHashMap<>();
  private final Map<String, Room> rooms = new LinkedHashMap<>();
  private EMClient session;
  private String sessionUser;
  private long nextId = 100000;

  private static final class Group {
    String id;
    String name;
    String owner;
    final Set<String> members = new LinkedHashSet<>();
    final Set<String> blockedBy = new LinkedHashSet<>();
    /** applicant -> reason */
    final Map<String, String> applications = new LinkedHashMap<>();
  }

  private static final class Room {
    String id;
    String name;
    String description;
    String welcomeMessage;
    int maxUsers;
    String owner;
    final Set<String> members = new LinkedHashSet<>();
    /** member -> muted until (ms) */
    final Map<String, Long> mutedUntil = new HashMap<>();
    final Set<String> blackList = new LinkedHashSet<>();
  }

  private EMServer() {
  }

  static EMServer current() {
    return current;
  }

  /** Server time in ms; strictly increasing, so messages keep their order. */
  static long now() {
    synchronized (CLOCK) {
      lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
      return lastTime;
    }
  }

  // ---- the entry for tests and the example: play the other users ----

  /** A new server with no users, and a fresh client (as a new install). */
  public static void reset() {
    current = new EMServer();
    EMClient.reset();
  }

  /** Signs a user up; 0 or 203 when the name is taken. */
  public static int register(String username, String password) {
    EMServer s = current;
    synchronized (s) {
      if (s.passwords.containsKey(username)) {
        return USER_ALREADY_EXIST;
      }
      s.passwords.put(username, password);
      return 0;
    }
  }

  /** User from sends a text to user to; 0 or the error code. */
  public static int sendText(String from, String to, String text) {
    return current.sendAs(from, to, EMMessage.ChatType.Chat, new EMTextMessageBody(text));
  }

  /** User from sends an image file to user to; 0 or the error code. */
  public static int sendImage(String from, String to, File image) {
    return current.sendAs(from, to, EMMessage.ChatType.Chat, new EMImageMessageBody(image, true));
  }

  /** User from sends a text to a chat room; 0 or the error code (703 when muted). */
  public static int sendRoomText(String from, String roomId, String text) {
    return current.sendAs(from, roomId, EMMessage.ChatType.ChatRoom, new EMTextMessageBody(text));
  }

  /** The messages the server keeps for a user who is not online. */
  public static List<EMMessage> offlineMessages(String user) {
    EMServer s = current;
    synchronized (s) {
      List<EMMessage> kept = s.offline.get(user);
      return kept == null ? new ArrayList<EMMessage>() : new ArrayList<>(kept);
    }
  }

  /** A group owned by owner, with members besides the owner; joining it takes the owner's approval. */
  public static String createGroup(String owner, String name, String... members) {
    EMServer s = current;
    synchronized (s) {
      Group group = new Group();
      group.id = s.newId();
      group.name = name;
      group.owner = owner;
      group.members.add(owner);
      Collections.addAll(group.members, members);
      s.groups.put(group.id, group);
      return group.id;
    }
  }

  /** User applicant applies to join a group; its owner is told. 0 or the error code. */
  public static int applyToGroup(String applicant, String groupId, String reason) {
    try {
      current.addApplication(applicant, groupId, reason);
      return 0;
    } catch (HyphenateException e) {
      return e.getErrorCode();
    }
  }

  public static List<String> groupMembers(String groupId) {
    EMServer s = current;
    synchronized (s) {
      Group group = s.groups.get(groupId);
      return group == null ? new ArrayList<String>() : new ArrayList<>(group.members);
    }
  }

  /** A chat room owned by owner; its id. */
  public static String createRoom(String owner, String name) {
    return current.createRoom(owner, name, "", "", 10000, new ArrayList<String>()).id;
  }

  /** The id of the first room with this name, or null. */
  public static String findRoom(String name) {
    EMServer s = current;
    synchronized (s) {
      for (Room room : s.rooms.values()) {
        if (room.name.equals(name)) {
          return room.id;
        }
      }
      return null;
    }
  }

  /** User joins a room; its members are told. 0 or the error code. */
  public static int joinRoom(String user, String roomId) {
    try {
      current.enterRoom(user, roomId);
      return 0;
    } catch (HyphenateException e) {
      return e.getErrorCode();
    }
  }

  /** The room's owner removes user from the room; the user is told (reason 0). 0 or the error code. */
  public static int removeFromRoom(String roomId, String user) {
    EMServer s = current;
    synchronized (s) {
      Room room = s.rooms.get(roomId);
      if (room == null) {
        return CHATROOM_INVALID_ID;
      }
      if (!room.members.remove(user)) {
        return CHATROOM_NOT_JOINED;
      }
      s.removedFromRoom(room, user);
      return 0;
    }
  }

  /** The room's owner destroys it; its members are told. 0 or the error code. */
  public static int destroyRoom(String roomId) {
    EMServer s = current;
    synchronized (s) {
      try {
        s.destroyRoom(s.room(roomId).owner, roomId);
        return 0;
      } catch (HyphenateException e) {
        return e.getErrorCode();
      }
    }
  }

  /**
   * Ends the client's connection with this code (206: logged in on another device; 207: the
   * account is removed, too; others: a network fault). The client is told.
   */
  public static void dropConnection(int code) {
    EMServer s = current;
    synchronized (s) {
      if (s.session == null) {
        return;
      }
      EMClient client = s.session;
      if (code == USER_REMOVED) {
        s.passwords.remove(s.sessionUser);
      }
      s.session = null;
      s.sessionUser = null;
      client.dropped(code);
    }
  }

  // ---- the service, for the client ----

  private String newId() {
    return String.valueOf(nextId++);
  }

  private void roomEvent(String user, Consumer<EMChatRoomChangeListener> event) {
    if (session != null && user.equals(sessionUser)) {
      session.post(session.chatroomManager().listeners, event);
    }
  }

  /** Tells the client when its user is one of the members, other than except (null: none). */
  private void roomEvent(Set<String> members, String except, Consumer<EMChatRoomChangeListener> event) {
    if (session != null && members.contains(sessionUser) && !sessionUser.equals(except)) {
      session.post(session.chatroomManager().listeners, event);
    }
  }

  private void groupEvent(String user, Consumer<EMGroupChangeListener> event) {
    if (session != null && user.equals(sessionUser)) {
      session.post(session.groupManager().listeners, event);
    }
  }

  synchronized void login(EMClient client, String username, String password) throws HyphenateException {
    if (username == null || username.length() == 0) {
      throw new HyphenateException(INVALID_USER_NAME, "empty user name");
    }
    if (password == null || password.length() == 0) {
      throw new HyphenateException(INVALID_PASSWORD, "empty password");
    }
    String known = passwords.get(username);
    if (known == null) {
      throw new HyphenateException(USER_NOT_FOUND, "no user " + username);
    }
    if (!known.equals(password)) {
      throw new HyphenateException(USER_AUTHENTICATION_FAILED, "wrong password");
    }
    if (session != null && session != client) {
      session.dropped(USER_LOGIN_ANOTHER_DEVICE);
    }
    session = client;
    sessionUser = username;
  }

  synchronized void logout(EMClient client) {
    if (session == client) {
      session = null;
      sessionUser = null;
    }
  }

  synchronized List<EMMessage> takeInbox(String user) {
    List<EMMessage> kept = offline.remove(user);
    return kept == null ? new ArrayList<EMMessage>() : kept;
  }

  synchronized void keepOffline(String user, EMMessage message) {
    List<EMMessage> kept = offline.get(user);
    if (kept == null) {
      kept = new ArrayList<>();
      offline.put(user, kept);
    }
    kept.add(message);
  }

  synchronized void upload(String msgId, byte[] data) {
    attachments.put(msgId, data);
  }

  private int sendAs(String from, String to, EMMessage.ChatType chatType, EMMessageBody body) {
    EMMessage message = new EMMessage(EMMessage.newId(), from, to, body, now());
    message.chatType = chatType;
    try {
      synchronized (this) {
        if (!passwords.containsKey(from)) {
          throw new HyphenateException(USER_NOT_FOUND, "no user " + from);
        }
        send(message);
      }
      return 0;
    } catch (HyphenateException e) {
      return e.getErrorCode();
    }
  }

  /** Routes a message to its receivers: the online client now, others when they log in (not in rooms). */
  synchronized void send(EMMessage message) throws HyphenateException {
    EMMessage copy = message.copyForReceiver(now());
    if (message.chatType == EMMessage.ChatType.GroupChat) {
      Group group = group(message.to);
      if (!group.members.contains(message.from)) {
        throw new HyphenateException(GROUP_NOT_JOINED, "not in group " + message.to);
      }
      for (String member : group.members) {
        if (!member.equals(message.from) && !group.blockedBy.contains(member)) {
          deliver(member, copy, true);
        }
      }
    } else if (message.chatType == EMMessage.ChatType.ChatRoom) {
      Room room = room(message.to);
      if (!room.members.contains(message.from)) {
        throw new HyphenateException(CHATROOM_NOT_JOINED, "not in room " + message.to);
      }
      Long until = room.mutedUntil.get(message.from);
      if (until != null && until > System.currentTimeMillis()) {
        throw new HyphenateException(CHATROOM_PERMISSION_DENIED, "muted in room " + message.to);
      }
      for (String member : room.members) {
        if (!member.equals(message.from)) {
          deliver(member, copy, false);
        }
      }
    } else {
      if (!passwords.containsKey(message.to)) {
        throw new HyphenateException(USER_NOT_FOUND, "no user " + message.to);
      }
      deliver(message.to, copy, true);
    }
  }

  private void deliver(String user, EMMessage message, boolean keepOffline) {
    if (session != null && user.equals(sessionUser)) {
      session.deliver(user, message);
    } else if (keepOffline) {
      keepOffline(user, message);
    }
  }

  private Group group(String groupId) throws HyphenateException {
    Group group = groupId == null ? null : groups.get(groupId);
    if (group == null) {
      throw new HyphenateException(GROUP_INVALID_ID, "no group " + groupId);
    }
    return group;
  }

  private Room room(String roomId) throws HyphenateException {
    Room room = roomId == null ? null : rooms.get(roomId);
    if (room == null) {
      throw new HyphenateException(CHATROOM_INVALID_ID, "no room " + roomId);
    }
    return room;
  }

  private Room ownedRoom(String user, String roomId) throws HyphenateException {
    Room room = room(roomId);
    if (!room.owner.equals(user)) {
      throw new HyphenateException(CHATROOM_PERMISSION_DENIED, user + " does not own room " + roomId);
    }
    return room;
  }

  synchronized List<String> groupsOf(String user) {
    List<String> ids = new ArrayList<>();
    for (Group group : groups.values()) {
      if (group.members.contains(user)) {
        ids.add(group.id);
      }
    }
    return ids;
  }

  synchronized EMGroup fetchGroup(String user, String groupId) throws HyphenateException {
    return new EMGroup(group(groupId).blockedBy.contains(user));
  }

  synchronized void blockGroup(String user, String groupId, boolean block) throws HyphenateException {
    Group group = group(groupId);
    if (!group.members.contains(user)) {
      throw new HyphenateException(GROUP_NOT_JOINED, "not in group " + groupId);
    }
    if (block) {
      group.blockedBy.add(user);
    } else {
      group.blockedBy.remove(user);
    }
  }

  synchronized void addApplication(final String applicant, final String groupId, final String reason)
    throws HyphenateException {
    if (!passwords.containsKey(applicant)) {
      throw new HyphenateException(USER_NOT_FOUND, "no user " + applicant);
    }
    final Group group = group(groupId);
    if (group.members.contains(applicant)) {
      throw new HyphenateException(GROUP_ALREADY_JOINED, "already in group " + groupId);
    }
    group.applications.put(applicant, reason);
    groupEvent(group.owner, new Consumer<EMGroupChangeListener>() {
      @Override
      public void accept(EMGroupChangeListener listener) {
        listener.onRequestToJoinReceived(groupId, group.name, applicant, reason);
      }
    });
  }

  synchronized void answerApplication(final String owner, final String groupId, String applicant, boolean accept,
                                      final String reason) throws HyphenateException {
    final Group group = group(groupId);
    if (!group.owner.equals(owner)) {
      throw new HyphenateException(GROUP_PERMISSION_DENIED, owner + " does not own group " + groupId);
    }
    if (!group.applications.containsKey(applicant)) {
      throw new HyphenateException(GENERAL_ERROR, "no application of " + applicant);
    }
    group.applications.remove(applicant);
    if (accept) {
      group.members.add(applicant);
      groupEvent(applicant, new Consumer<EMGroupChangeListener>() {
        @Override
        public void accept(EMGroupChangeListener listener) {
          listener.onRequestToJoinAccepted(groupId, group.name, owner);
        }
      });
    } else {
      groupEvent(applicant, new Consumer<EMGroupChangeListener>() {
        @Override
        public void accept(EMGroupChangeListener listener) {
          listener.onRequestToJoinDeclined(groupId, group.name, owner, reason);
        }
      });
    }
  }

  synchronized void leaveGroup(final String user, final String groupId) throws HyphenateException {
    Group group = group(groupId);
    if (!group.members.contains(user)) {
      throw new HyphenateException(GROUP_NOT_JOINED, "not in group " + groupId);
    }
    if (group.owner.equals(user)) {
      throw new HyphenateException(GROUP_PERMISSION_DENIED, "the owner cannot leave group " + groupId);
    }
    group.members.remove(user);
    group.blockedBy.remove(user);
    groupEvent(group.owner, new Consumer<EMGroupChangeListener>() {
      @Override
      public void accept(EMGroupChangeListener listener) {
        listener.onMemberExited(groupId, user);
      }
    });
  }

  synchronized EMChatRoom createRoom(String owner, String name, String description, String welcomeMessage,
                                     int maxUsers, List<String> members) {
    Room room = new Room();
    room.id = newId();
    room.name = name;
    room.description = description;
    room.welcomeMessage = welcomeMessage;
    room.maxUsers = maxUsers;
    room.owner = owner;
    room.members.add(owner);
    if (members != null) {
      room.members.addAll(members);
    }
    rooms.put(room.id, room);
    return new EMChatRoom(room.id, room.name);
  }

  synchronized void destroyRoom(String user, final String roomId) throws HyphenateException {
    final Room room = ownedRoom(user, roomId);
    rooms.remove(roomId);
    roomEvent(room.members, user, new Consumer<EMChatRoomChangeListener>() {
      @Override
      public void accept(EMChatRoomChangeListener listener) {
        listener.onChatRoomDestroyed(roomId, room.name);
      }
    });
  }

  synchronized EMChatRoom enterRoom(final String user, final String roomId) throws HyphenateException {
    Room room = room(roomId);
    if (!passwords.containsKey(user) || room.blackList.contains(user)) {
      throw new HyphenateException(CHATROOM_PERMISSION_DENIED, user + " may not join room " + roomId);
    }
    if (room.members.add(user)) {
      if (room.members.size() > room.maxUsers) {
        room.members.remove(user);
        throw new HyphenateException(CHATROOM_MEMBERS_FULL, "room " + roomId + " is full");
      }
      roomEvent(room.members, user, new Consumer<EMChatRoomChangeListener>() {
        @Override
        public void accept(EMChatRoomChangeListener listener) {
          listener.onMemberJoined(roomId, user);
        }
      });
    }
    return new EMChatRoom(room.id, room.name);
  }

  synchronized void leaveRoom(final String user, final String roomId) {
    final Room room = rooms.get(roomId);
    if (room != null && !room.owner.equals(user) && room.members.remove(user)) {
      roomEvent(room.members, null, new Consumer<EMChatRoomChangeListener>() {
        @Override
        public void accept(EMChatRoomChangeListener listener) {
          listener.onMemberExited(roomId, room.name, user);
        }
      });
    }
  }

  private void removedFromRoom(final Room room, final String user) {
    roomEvent(user, new Consumer<EMChatRoomChangeListener>() {
      @Override
      public void accept(EMChatRoomChangeListener listener) {
        listener.onRemovedFromChatRoom(REMOVED_BY_OWNER, room.id, room.name, user);
      }
    });
    roomEvent(room.members, null, new Consumer<EMChatRoomChangeListener>() {
      @Override
      public void accept(EMChatRoomChangeListener listener) {
        listener.onMemberExited(room.id, room.name, user);
      }
    });
  }

  synchronized EMChatRoom muteRoomMembers(String user, final String roomId, List<String> members, long duration)
    throws HyphenateException {
    Room room = ownedRoom(user, roomId);
    final long until = duration < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + duration;
    for (final String member : members) {
      room.mutedUntil.put(member, until);
      roomEvent(member, new Consumer<EMChatRoomChangeListener>() {
        @Override
        public void accept(EMChatRoomChangeListener listener) {
          listener.onMuteListAdded(roomId, Collections.singletonList(member), until);
        }
      });
    }
    return new EMChatRoom(room.id, room.name);
  }

  synchronized EMChatRoom unmuteRoomMembers(String user, final String roomId, List<String> members)
    throws HyphenateException {
    Room room = ownedRoom(user, roomId);
    for (final String member : members) {
      if (room.mutedUntil.remove(member) != null) {
        roomEvent(member, new Consumer<EMChatRoomChangeListener>() {
          @Override
          public void accept(EMChatRoomChangeListener listener) {
            listener.onMuteListRemoved(roomId, Collections.singletonList(member));
          }
        });
      }
    }
    return new EMChatRoom(room.id, room.name);
  }

  /** A blocked member leaves the room and may not join again until unblocked. */
  synchronized EMChatRoom blockRoomMembers(String user, String roomId, List<String> members, boolean block)
    throws HyphenateException {
    Room room = ownedRoom(user, roomId);
    for (String member : members) {
      if (!block) {
        room.blackList.remove(member);
      } else if (!member.equals(room.owner)) {
        room.blackList.add(member);
        if (room.members.remove(member)) {
          removedFromRoom(room, member);
        }
      }
    }
    return new EMChatRoom(room.id, room.name);
  }

  synchronized List<String> roomBlackList(String user, String roomId, int pageNum, int pageSize)
    throws HyphenateException {
    List<String> all = new ArrayList<>(ownedRoom(user, roomId).blackList);
    int from = Math.max(0, (pageNum - 1) * pageSize);
    int to = Math.min(all.size(), from + Math.max(0, pageSize));
    return from >= to ? new ArrayList<String>() : new ArrayList<>(all.subList(from, to));
  }
}
