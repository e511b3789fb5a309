/*
 * Shows the app's single status-bar notification, building it with the app's label and icon. The
 * constructor sets up the channel, so on API 26 and later each `sendNotification` posts on a
 * channel that already exists.
 */
package com.soldevex.core.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Posts the app's notification (one id, so each call replaces the last one), on a channel of its
 * own from API 26.
 */
public class NotificationUtils {

	public static final String CHANNEL_ID = "soldevex_core";
	public static final int NOTIFICATION_ID = 1;

	/**
	 * Kept for the builders and for reading the app's icon on each send.
	 */
	private Context context;
	private NotificationManager manager;

	public NotificationUtils(Context context) {
		this.context = context;
		this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. A builder there must name a channel that
		// has already been created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel is named after the app's label as users see it.
			CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name,
					NotificationManager.IMPORTANCE_LOW);
			// Called on every construction with the same id.
			manager.createNotificationChannel(channel);
		}
	}

	public void sendNotification(String title, String content) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			// Before API 26 the builder takes no channel.
			builder = new Notification.Builder(context);
		}
		int icon = context.getApplicationInfo().icon;
		// An icon of 0 means the app declares none, so the system download icon is used instead,
		// because a notification must have a small icon.
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_sys_download)
				.setContentTitle(title)
				.setContentText(content)
				.setOnlyAlertOnce(true)
				.setWhen(System.currentTimeMillis());
		// Reusing NOTIFICATION_ID makes each call update the one notification instead of adding
		// another.
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
