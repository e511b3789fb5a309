// Stand-in for the Hyphenate chat SDK (a vendor's chat service): groups, asked of the in-process
// EMServer. Synchronous calls answer on the caller's thread; async ones on the callback thread.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMGroupManager {
  private final EMClient client;
  final List<EMGroupChangeListener> listeners = new CopyOnWriteArrayList<>();
  /** The ids of the groups the user is in, as loaded since the login. */
  private final List<String> joinedGroups = new CopyOnWriteArrayList<>();

  EMGroupManager(EMClient client) {
    this.client = client;
  }

  /** Loads the ids of the groups the logged-in user is in. */
  public void loadAllGroups() {
    String user = client.currentUser;
    if (user != null) {
      joinedGroups.clear();
      joinedGroups.addAll(client.server.groupsOf(user));
    }
  }

  void clearMemory() {
    joinedGroups.clear();
  }

  public EMGroup getGroupFromServer(String groupId) throws HyphenateException {
    return client.server.fetchGroup(client.requireUser(), groupId);
  }

  public void blockGroupMessage(String groupId) throws HyphenateException {
    client.server.blockGroup(client.requireUser(), groupId, true);
  }

  public void unblockGroupMessage(String groupId) throws HyphenateException {
    client.server.blockGroup(client.requireUser(), groupId, false);
  }

  public void applyJoinToGroup(String groupId, String reason) throws HyphenateException {
    client.server.addApplication(client.requireUser(), groupId, reason);
  }

  public void leaveGroup(String groupId) throws HyphenateException {
    client.server.leaveGroup(client.requireUser(), groupId);
    joinedGroups.remove(groupId);
  }

  public void asyncAcceptApplication(String username, String groupId, EMCallBack callback) {
    answer(username, groupId, true, null, callback);
  }

  public void asyncDeclineApplication(String username, String groupId, String reason, EMCallBack callback) {
    answer(username, groupId, false, reason, callback);
  }

  private void answer(final String applicant, final String groupId, final boolean accept, final String reason,
                      final EMCallBack callback) {
    client.post(new Runnable() {
      @Override
      public void run() {
        try {
          client.server.answerApplication(client.requireUser(), groupId, applicant, accept, reason);
        } catch (HyphenateException e) {
          callback.onError(e.getErrorCode(), e.getMessage());
          return;
        }
        callback.onSuccess();
      }
    });
  }

  public void addGroupChangeListener(EMGroupChangeListener listener) {
    listeners.add(listener);
  }
}
