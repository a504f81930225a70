/*
 * Builds and posts the app's native notifications: high-priority reminders keyed by tag, and one
 * ongoing plan status line that push data replaces, clears or lets time out. Both kinds share
 * openIntent, which reopens MainActivity with a site path, and notify, which makes sure the
 * channels exist and checks permission before posting.
 */
package ru.cyronex.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.Map;

// Native notifications: reminders and the ongoing "now by plan" status line.
final class Notifications {

	/**
	 * An existing channel's importance and sound stay as the user left them, so recreating the
	 * channels on every post never resets them.
	 */
	private static final String CHANNEL_REMINDERS = "reminders";
	// replaces the older "plan" channel, which is deleted in createChannels
	private static final String CHANNEL_PLAN = "plan_status";
	private static final String CHANNEL_PLAN_OLD = "plan";

	// fixed id: there is only one plan notification at a time
	private static final int PLAN_ID = 1;

	/**
	 * MainActivity reads this extra and then removes it, and it puts SITE in front of the path.
	 */
	static final String EXTRA_PATH = "path";
	static final String SITE = "https://site.example";

	private Notifications() {}

	/**
	 * Does nothing before API 26, where channels do not exist. It also runs from notify, so the
	 * channels exist even when a push arrives before the activity has ever started.
	 */
	static void createChannels(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_REMINDERS, "Напоминания", NotificationManager.IMPORTANCE_HIGH));
		NotificationChannel plan = new NotificationChannel(CHANNEL_PLAN, "Сейчас по плану", NotificationManager.IMPORTANCE_DEFAULT);
		// silent status channel without badge, hidden contents on the lock screen
		plan.setSound(null, null);
		plan.enableVibration(false);
		plan.setShowBadge(false);
		plan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		manager.createNotificationChannel(plan);
		// Runs on every call, so the old channel is removed on any install that still has it.
		manager.deleteNotificationChannel(CHANNEL_PLAN_OLD);
	}

	/**
	 * The tag's hash serves as both the PendingIntent request code and the notification id, so
	 * each tag keeps its own tap target. With a null tag both are 0, and untagged reminders
	 * replace one another.
	 */
	static void showReminder(Context context, String tag, String title, String body, String path) {
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_REMINDERS)
			.setSmallIcon(R.drawable.ic_stat_cyronex)
			.setContentTitle(title)
			.setContentText(body)
			.setAutoCancel(true)
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setContentIntent(openIntent(context, path, tag == null ? 0 : tag.hashCode()));
		// a reminder with the same tag replaces the previous one
		notify(context, tag, tag != null ? tag.hashCode() : 0, notification);
	}

	/**
	 * Expects "end" as epoch milliseconds. A missing or non-numeric end parses to 0, which is
	 * never later than now, so that message only cancels the line.
	 */
	static void showPlan(Context context, Map<String, String> data) {
		long now = System.currentTimeMillis();
		long end = parseLong(data.get("end"));

		// cleared or already finished: remove the status line
		if ("1".equals(data.get("clear")) || end <= now) {
			NotificationManagerCompat.from(context).cancel(PLAN_ID);
			return;
		}

		// Given extra "2" and an end of 14:30, the text reads "Сейчас по плану · до 14:30 · ещё
		// 2". A missing extra becomes 0 and the suffix is dropped.
		int extra = (int) parseLong(data.get("extra"));
		String until = until(context, end);
		String text = "Сейчас по плану · " + until + (extra > 0 ? " · ещё " + extra : "");

		// redacted version shown on the lock screen
		Notification lockscreen = new NotificationCompat.Builder(context, CHANNEL_PLAN)
			.setSmallIcon(R.drawable.ic_stat_cyronex)
			.setContentTitle("Сейчас по плану")
			.setContentText(until)
			.build();

		// Every update reuses PLAN_ID, and with setOnlyAlertOnce the changed text appears
		// silently. The timeout is always positive because end > now was checked above: an end 30
		// minutes ahead gives 1,800,000 ms.
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_PLAN)
			.setSmallIcon(R.drawable.ic_stat_cyronex)
			.setContentTitle(data.get("title"))
			.setContentText(text)
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.setPriority(NotificationCompat.PRIORITY_DEFAULT)
			.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
			.setPublicVersion(lockscreen)
			.setCategory(NotificationCompat.CATEGORY_STATUS)
			// removes itself when the plan item ends
			.setTimeoutAfter(end - now)
			.setContentIntent(openIntent(context, data.get("path"), PLAN_ID));

		// optional accent colour; an unparsable value is ignored
		String color = data.get("color");
		// Color.parseColor throws IllegalArgumentException for an unknown format, and the
		// notification is then posted without a colour.
		if (color != null && !color.isEmpty()) {
			try {
				notification.setColor(Color.parseColor(color));
			} catch (IllegalArgumentException ignored) {
			}
		}

		notify(context, null, PLAN_ID, notification);
	}

	private static PendingIntent openIntent(Context context, String path, int requestCode) {
		// SINGLE_TOP: a running activity receives the path through onNewIntent
		Intent intent = new Intent(context, MainActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
			.putExtra(EXTRA_PATH, path);
		// FLAG_UPDATE_CURRENT replaces the path extra of an earlier PendingIntent that has the
		// same request code. A null path still opens the activity, and openPathFrom then ignores
		// it.
		return PendingIntent.getActivity(
			context, requestCode, intent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	// Posts nothing on Android 13+ unless POST_NOTIFICATIONS has been granted
	private static void notify(Context context, String tag, int id, NotificationCompat.Builder notification) {
		createChannels(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// The pair of tag and id identifies the notification, so a repeat post replaces it rather
		// than adding another.
		NotificationManagerCompat.from(context).notify(tag, id, notification.build());
	}

	// "до HH:mm" in the user's time format
	private static String until(Context context, long end) {
		// Follows the device's 12- or 24-hour setting, for example "до 14:30" or "до 2:30 PM".
		String time = DateFormat.getTimeFormat(context).format(new Date(end));
		return "до " + time;
	}

	/**
	 * Null or malformed input yields 0, and callers treat 0 as absent.
	 */
	private static long parseLong(String raw) {
		if (raw == null) return 0L;
		try {
			return Long.parseLong(raw);
		} catch (NumberFormatException ignored) {
			return 0L;
		}
	}
}
