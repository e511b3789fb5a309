/*
 * Checks a server for a newer app version and, if one exists, offers it in a dialog, downloads the
 * APK while posting progress notifications, and starts the system installer. Control flows from
 * check, which sends the installed versionName and a manifest channel value in a GET request, to a
 * JSONObjectHandler that compares versions with newVersion. A newer version goes to update, then
 * downLoadApk, then downLoadApkRetry, then installApk. Every UI and download step is run through
 * the shared static ui, and the notification fields are static, so each download overwrites them.
 * initDialogView shows the same dialog type for caller-supplied text, with buttons that only
 * dismiss it.
 */
package com.soldevex.core.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.soldevex.core.UI;
import com.soldevex.core.handler.JSONObjectHandler;
import com.soldevex.core.handler.ProcessHandler;
import com.soldevex.core.handler.ProgressHandler;
import com.soldevex.core.widget.AppUploadDialog;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VersionUtils {

    /**
     * Single shared UI instance; each dialog, toast, download and progress update here is handed
     * to it as a ProcessHandler.
     */
    private static UI ui = new UI();
    /**
     * Set afresh by downLoadApk on each download, so a later download replaces the earlier one's
     * values.
     */
    private static Notification notification = null;
    private static NotificationManager manager = null;
    private static NotificationUtils notificationUtils = null;


    /**
     * Splits on dots and turns each non-blank segment into an int, then appends four zeros so
     * callers can always read indexes 0 to 3; "1.2" gives [1, 2, 0, 0, 0, 0]. ver must be non-null
     * because split is called on it.
     */
    private static List<Integer> parseVersion(String ver) {
        List<Integer> l = new ArrayList<>();
        String[] va = ver.split("\\.");
        for (String v : va) {
            if (v == null) v = "";
            v = v.trim();
            if (v.length() > 0) {
                int vi = 0;
                try {
                    // A segment that is not a number, such as "2b", leaves vi at 0 because the
                    // exception is swallowed.
                    vi = Integer.parseInt(v);
                } catch (Exception ex) {
                }
                // Negative segments such as "-1" are dropped, so the later segments move one place
                // left.
                if (vi >= 0) {
                    l.add(vi);
                }
            }
        }
        // Padding that guarantees at least four entries even for an empty or all-blank string.
        l.add(0);
        l.add(0);
        l.add(0);
        l.add(0);

        return l;
    }

    /**
     * Returns true only when ver is strictly greater than cur, comparing the first four numeric
     * parts left to right. For example, cur "1.2.9" and ver "1.3" tie at 1, then 2 < 3 gives true.
     * Equal versions give false, and parts past the fourth are ignored.
     */
    private static boolean newVersion(String cur, String ver) {
        boolean isnew = false;

        List<Integer> cl = parseVersion(cur);
        List<Integer> vl = parseVersion(ver);

        for (int index = 0; index < 4; index++) {
            int cv = cl.get(index);
            int vv = vl.get(index);

            // The first index where the parts differ decides the result; later parts are not
            // looked at.
            if (cv > vv) {
                break;
            }
            if (cv < vv) {
                isnew = true;
                break;
            }
        }

        return isnew;
    }

    /**
     * Appends params as a query string, starting with '?' unless url already has one, in which
     * case it starts with '&'. Values are UTF-8 URL-encoded but keys are not. Pair order follows
     * HashMap iteration.
     */
    private static String toUrl(String url, Map<String, Object> params) {

        if (params == null) {
            params = new HashMap<>();
        }

        StringBuilder sb = new StringBuilder(url);
        if (!url.contains("?")) {
            sb.append('?');
        } else {
            sb.append('&');
        }
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            try {
                // A null value makes toString throw, which is caught, so that pair is left out; a
                // missing channel is therefore simply not sent.
                String value = URLEncoder.encode(entry.getValue().toString(), "UTF-8");
                sb.append(entry.getKey()).append('=').append(value).append('&');
            } catch (Exception ex) {
            }
        }
        String u = sb.toString();
        if (u.endsWith("&")) {
            u = u.substring(0, u.length() - 1);
        }
        if (u.endsWith("?")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    /**
     * Same as the full check, with the manifest meta-data key fixed to "channel".
     */
    public static void check(final Activity activity, final String url, final String baseDownloadUrl, int title, int yes, int no,
                             int download, int downloadError, int notNew, int error, final int icon, final int layout, final int pb, final int tv, final int name, String apk, boolean tips) {
        check(activity, url, baseDownloadUrl, title, yes, no, download, downloadError, notNew, error, icon, layout, pb, tv, name, apk, tips, "channel");
    }

    public static void check(final Activity activity, final String url, final String baseDownloadUrl, int title, int yes, int no,
                             int download, int downloadError, int notNew, int error, final int icon, final int layout, final int pb, final int tv, final int name, final String apk, final boolean tips, final String channelKey) {

        // String ids are resolved here so the callbacks below can capture plain strings.
        final String stitle = activity.getResources().getString(title);
        final String syes = activity.getResources().getString(yes);
        final String sno = activity.getResources().getString(no);
        final String sdownload = activity.getResources().getString(download);
        final String sdownloadError = activity.getResources().getString(downloadError);
        final String snotNew = activity.getResources().getString(notNew);
        final String serror = activity.getResources().getString(error);

        // Falls back to "0.0" when the package info cannot be read, so any server version above
        // 0.0 counts as new.
        String cur = "0.0";
        try {
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            cur = packInfo.versionName;
        } catch (Exception ex) {
        }

        String channel = null;
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // Stays null when the key or the whole meta-data bundle is missing; the
            // NullPointerException is caught.
            channel = info.metaData.getString(channelKey);
        } catch (Exception ex) {
        }

        final String fcur = cur;

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("version", fcur);
        params.put("channel", channel);

        HttpUtils.GET(toUrl(url, params), null, new JSONObjectHandler() {
            @Override
            public void handler(boolean result, String code, String msg, JSONObject data) throws Exception {

                // "version" is required. getString throws JSONException when it is absent, and the
                // exception leaves the handler.
                String version = data.getString("version");
                String content = null;
                try {
                    content = data.getString("description");
                } catch (Exception ex) {
                }
                if (content == null) content = "";
                // Example: version "2.1" with description "Fixes" gives "2.1\nFixes"; with no
                // description it gives just "2.1".
                content = (version + "\n" + content).trim();
                if (newVersion(fcur, version)) {
                    String downloadUrl = data.getString("url");
                    if (!downloadUrl.startsWith("http://") && !downloadUrl.startsWith("https://")) {
                        String p = "/";
                        if (baseDownloadUrl.endsWith("/") || downloadUrl.startsWith("/")) {
                            p = "";
                        }
                        downloadUrl = baseDownloadUrl + p + downloadUrl;
                    }
                    update(activity, downloadUrl, content, version, stitle, syes, sno, sdownload, sdownloadError, icon, layout, pb, tv, name, apk);
                } else {
                    // With tips false, a check that finds nothing newer gives no feedback.
                    if (tips) {
                        ui.handler("check notnew", new ProcessHandler() {
                            @Override
                            public void process() {
                                Toast.makeText(activity, snotNew, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }

            @Override
            public void error(String resultCode, String msg) {
                // Request failures are shown only when tips is true; otherwise they pass silently.
                if (tips) {
                    ui.handler("check error", new ProcessHandler() {
                        @Override
                        public void process() {
                            Toast.makeText(activity, serror, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the update dialog with desc as the message and version after a fixed label. Only the
     * confirm button leads to downLoadApk.
     */
    private static void update(final Activity activity, final String url, final String desc, final String version, String title, String yes, String no,
                               final String download, final String downloadError, final int icon, final int layout, final int pb, final int tv, final int name, final String apk) {


        ui.handler("update", new ProcessHandler() {
            @Override
            public void process() {


                AppUploadDialog.Builder builder = new AppUploadDialog.Builder(activity, false);
                builder.setMessage("" + desc);
                builder.setVersion("版本更新" + version);
                builder.setApkSize("新版本大小：");
                builder.setOkUpload("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the download starts.
                        dialog.dismiss();
                        downLoadApk(activity, url, download, downloadError, icon, layout, pb, tv, name, apk);
                    }
                });
                builder.setClose(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
    }


    private static void downLoadApk(final Activity activity, final String url, final String download, final String downloadError, final int icon, final int layout, final int pb, final int tv, final int name, final String apk) {
        // Builds a Notification with a custom RemoteViews layout whose text starts at download +
        // "0%". It stores this and the NotificationManager in the static fields, then starts the
        // download with two retries allowed.
        notification = new Notification();
        notification.icon = icon;
        notification.contentView = new RemoteViews(activity.getPackageName(), layout);
        // The last argument true makes the progress bar indeterminate, so the 100 and 0 values are
        // not drawn.
        notification.contentView.setProgressBar(pb, 100, 0, true);//这里使用自定义进度条
        notification.contentView.setTextViewText(tv, download + "0%");
        // name is used as the PendingIntent request code. FLAG_UPDATE_CURRENT updates any existing
        // intent with that code instead of adding another.
        notification.contentIntent = PendingIntent.getActivity(activity, name, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationUtils = new NotificationUtils(activity);
        // A retry value of 2 allows three attempts in total: retry 2, then 1, then 0.
        downLoadApkRetry(activity, url, download, downloadError, pb, tv, apk, 2);


    }

    // A failed download is tried again retry more times, 5 s apart, and then shows downloadError.
    private static void downLoadApkRetry(final Activity activity, final String url, final String download, final String downloadError, final int pb, final int tv, final String apk, final int retry) {
        ui.handler(new ProcessHandler() {
            @Override
            public void process() {
                boolean status = false;
                try {
                    // Writes the body to the apk path and returns whether it succeeded; a thrown
                    // exception counts as failure.
                    status = HttpUtils.GET(url, new File(apk), null, new ProgressHandler() {
                        @Override
                        public void progress(final int progress, final int max) {


                            ui.handler("update_notification", new ProcessHandler() {
                                @Override
                                public void process() {

                                    // Converts the byte counts to a percentage; progress 512 of
                                    // max 2048 gives 25, shown as download + "25%".
                                    int pc = (int) (100d * progress / max);

                                    notificationUtils.sendNotification("下载安装包", download + pc + "%");

                                }
                            });
                        }
                    }, null);
                } catch (Exception ex) {
                }

                if (status) {

                    try {
                        // Waits 2 s after a successful download before installApk opens the
                        // installer.
                        Thread.sleep(2000);
                    } catch (Exception ex) {
                    }
                    installApk(activity, new File(apk));
                } else if (retry > 0) {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                    }
                    // Each retry posts a new ProcessHandler through ui with one fewer retry left,
                    // after the current attempt has slept 5 s.
                    downLoadApkRetry(activity, url, download, downloadError, pb, tv, apk, retry - 1);
                } else {
                    ui.handler("download error", new ProcessHandler() {
                        @Override
                        public void process() {
                            Toast.makeText(activity, downloadError, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, null);

    }

    /**
     * Opens the APK with ACTION_VIEW and the package-archive MIME type so the system installer
     * handles it.
     */
    private static void installApk(Activity activity, File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            // The authority must match a FileProvider declared in the manifest whose paths cover
            // the apk file; otherwise getUriForFile throws IllegalArgumentException.
            Uri apkUri = FileProvider.getUriForFile(activity, "com.dralafen.provider", file);

            //Android N 需要添加临时读权限
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }

        activity.startActivity(intent);
    }



    /**
     * Shows an AppUploadDialog created with true as its second argument, using title as the
     * version line and content as the message. Both buttons only dismiss it.
     */
    public static void initDialogView(Context mContext,String title,String content) {


        AppUploadDialog.Builder builder =new AppUploadDialog.Builder(mContext,true);
        // String concatenation turns a null content into the text "null" instead of passing null.
        builder.setMessage(""+content);
        builder.setVersion(""+title);
        builder.setApkSize("新版本大小：");
        builder.setOkUpload("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {



                dialog.dismiss();
            }
        });



        builder.setClose(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
