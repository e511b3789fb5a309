/*
 * Drives VersionUtils.check against a local UpdateServer that serves files from a temporary
 * folder. The full path is the version query, the update dialog, the APK download, the progress
 * notification and the install intent. Other tests cover the toasts for no update, a failed
 * download and errors, the plain dialog helper, and two private helpers called by reflection. Each
 * test gets a fresh server and MainActivity, and await pumps the main looper while background work
 * runs.
 */
package com.soldevex.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dralafen.MainActivity;
import com.dralafen.R;
import com.soldevex.core.server.UpdateServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VersionUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;
    private String base;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server choose a free port, which getPort reads back for base.
        server = new UpdateServer(folder.getRoot(), 0).start();
        base = "http://127.0.0.1:" + server.getPort();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Overwrites version.json, the reply the server gives to the version query.
     */
    private void answer(String json) throws Exception {
        Files.write(new File(folder.getRoot(), "version.json").toPath(), json.getBytes("UTF-8"));
    }

    /**
     * Framework strings fill the message slots, so each outcome is recognisable. copy prefixes the
     * notification progress, cut is the download-failure toast, ok the no-new-version toast and
     * cancel the error toast.
     */
    private void check(String url, String apk, boolean tips) {
        VersionUtils.check(activity, url, base, android.R.string.dialog_alert_title, android.R.string.yes,
                android.R.string.no, android.R.string.copy, android.R.string.cut, android.R.string.ok,
                android.R.string.cancel, android.R.drawable.stat_sys_download, R.layout.dialog_update,
                android.R.id.progress, android.R.id.text1, 0, apk, tips);
    }

    /**
     * Polls every 20 ms, idling the main looper between checks, and fails after 20 s.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void newerVersionShowsDialogThenDownloadsAndInstallsTheApk() throws Exception {
        byte[] apk = new byte[100000];
        // Seed 1 makes the 100000 bytes the same on every run.
        new java.util.Random(1).nextBytes(apk);
        new File(folder.getRoot(), "dl").mkdir();
        Files.write(new File(folder.getRoot(), "dl/app.apk").toPath(), apk);
        // The APK url is relative ("dl/app.apk") and is resolved against base.
        answer("{\"result\":true,\"data\":{\"version\":\"1.0.1\",\"description\":\"fixes\",\"url\":\"dl/app.apk\"}}");
        File target = new File(activity.getCacheDir(), "update.apk");

        check(base + "/version.json", target.getPath(), false);
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first request carries the app's current version, 1.0, as the version query
        // parameter.
        assertTrue(server.requests.get(0).startsWith("GET /version.json?version=1.0"));
        assertTrue(text(dialog, R.id.dialog_tv_version).endsWith("1.0.1"));
        // The dialog body is the version, a newline, then the description.
        assertEquals("1.0.1\nfixes", text(dialog, R.id.dialog_tv_content));

        // Clicking update dismisses the dialog and starts the download. A started activity marks
        // the moment the install intent has been fired.
        dialog.findViewById(R.id.dialog_sbtn_upload).performClick();
        assertFalse(dialog.isShowing());
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals("GET /dl/app.apk", server.requests.get(1));
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // At the end, the notification text is the copy string followed by "100%".
        assertEquals(activity.getString(android.R.string.copy) + "100%",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(NotificationUtils.CHANNEL_ID, n.getChannelId());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is handed over as a content URI under the provider authority with the cache
        // path, plus a read-permission grant.
        assertEquals("content://com.dralafen.provider/cache/update.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void failedDownloadIsTriedThriceThenShowsItsError() throws Exception {
        answer("{\"result\":true,\"data\":{\"version\":\"1.0.1\",\"url\":\"none.apk\"}}");
        check(base + "/version.json", new File(activity.getCacheDir(), "update.apk").getPath(), false);
        await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sbtn_upload).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(android.R.string.cut), ShadowToast.getTextOfLatestToast());
        // 4 requests: one version query plus three download attempts for the missing file.
        assertEquals(4, server.requests.size());
    }

    @Test
    public void sameVersionWithTipsShowsNotNewToast() throws Exception {
        // The reply's version equals the app's 1.0, so with tips on only the ok toast shows, and
        // no dialog.
        answer("{\"result\":true,\"data\":{\"version\":\"1.0\",\"url\":\"app.apk\"}}");
        check(base + "/version.json", "unused", true);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(android.R.string.ok), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreachableServerOrFalseResultShowsErrorToast() throws Exception {
        // The port is bound and released at once, so nothing is listening there.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        check("http://127.0.0.1:" + closed + "/version.json", "unused", true);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(android.R.string.cancel), ShadowToast.getTextOfLatestToast());

        // Reset so that the next await waits for a new toast, not the one already shown.
        ShadowToast.reset();
        answer("{\"result\":false,\"message\":\"no\"}");
        check(base + "/version.json", "unused", true);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(android.R.string.cancel), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void initDialogViewShowsTitleAndContent() {
        VersionUtils.initDialogView(activity, "Notice", "Body");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Notice", text(dialog, R.id.dialog_tv_version));
        assertEquals("Body", text(dialog, R.id.dialog_tv_content));
    }

    /**
     * Calls a private static method by reflection; invoke gets a null receiver because the method
     * is static.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = VersionUtils.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    @Test
    public void versionsCompareNumericallyPartByPart() throws Exception {
        Class<?>[] t = {String.class, String.class};
        // Parts compare as numbers: 1.10 is newer than 1.9 since 10 > 9. A trailing .0.1 is newer,
        // while extra zeros (1.0.0) are not.
        assertEquals(true, call("newVersion", t, "1.9", "1.10"));
        assertEquals(true, call("newVersion", t, "1.0", "1.0.0.1"));
        assertEquals(false, call("newVersion", t, "1.0", "1.0.0"));
        assertEquals(false, call("newVersion", t, "2.0", "1.9.9"));
        assertEquals(false, call("newVersion", t, "1.2.3.4", "1.2.3.4.5"));
        assertEquals(false, call("newVersion", t, "1.0", "0.9.9"));
        assertEquals(false, call("newVersion", t, "1.1.0", "1.0.5"));
    }

    @Test
    public void queryIsAppendedEncodedAndSkipsNullValues() throws Exception {
        Class<?>[] t = {String.class, Map.class};
        Map<String, Object> params = new LinkedHashMap<>();
        // The null "channel" value is left out, and the space in "1.0 b" is encoded as "+".
        params.put("channel", null);
        params.put("version", "1.0 b");
        assertEquals("http://h/v?version=1.0+b", call("toUrl", t, "http://h/v", params));
        // A url that already has a query gets the parameters after "&"; a null map leaves the url
        // unchanged.
        assertEquals("http://h/v?a=1&version=1.0+b", call("toUrl", t, "http://h/v?a=1", params));
        assertEquals("http://h/v", call("toUrl", t, "http://h/v", null));
    }
}
