/*
 * Tests the app's Firebase messaging service under Robolectric. Each test builds RemoteMessages
 * from key/value pairs, hands them to whatever service the manifest registers for the messaging
 * event, and then inspects the shadow notification manager. A plan message should post one ongoing
 * status notification with id 1. A later plan message cancels it when it carries clear, a past end
 * or an unparsable end. Reminders that carry a "gcm.n.*" block are posted under their tag, and
 * messages without that block reach the page through the push-notification listener. setUp grants
 * POST_NOTIFICATIONS before each test, and one test withdraws it to check that nothing is posted.
 */
package ru.cyronex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.DateFormat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CyronexMessagingServiceTest {

	/**
	 * The same application is used to resolve the service, read the notification manager, and
	 * change permissions.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		// Must come before any delivery, because nothingIsPostedWithoutPermission shows the
		// service posts nothing while this permission is denied.
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// The shadow records every posted notification, so tests can count them and fetch them by
		// id or by tag and id.
		notifications = shadowOf(app.getSystemService(NotificationManager.class));
	}

	// Delivers a message as FCM would, to the service registered for MESSAGING_EVENT; "gcm.n.*"
	// keys make its notification block.
	private void deliver(String... keysAndValues) throws Exception {
		Bundle bundle = new Bundle();
		// Arguments are read in pairs, so an odd count makes keysAndValues[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
		Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
		// Resolving by action makes the test follow whatever service the manifest declares. If
		// nothing is registered, resolveService returns null and this line throws.
		String service = app.getPackageManager().resolveService(event, 0).serviceInfo.name;
		// setupService creates a fresh service instance for every delivery, so one test's messages
		// share no instance fields.
		Robolectric.setupService(Class.forName(service).asSubclass(FirebaseMessagingService.class))
			.onMessageReceived(new RemoteMessage(bundle));
	}

	private static String text(Notification notification, String key) {
		// String.valueOf turns a missing extra into the text "null" instead of throwing, so
		// comparisons stay plain string checks.
		return String.valueOf(notification.extras.getCharSequence(key));
	}

	private static String tapPath(Notification notification) {
		// The saved Intent is the one wrapped by the tap PendingIntent. The assert fails any
		// notification whose tap does not open MainActivity.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("path");
	}

	private String planEnd() {
		// Returns epoch milliseconds 30 minutes ahead (30 * 60_000 = 1,800,000 ms) as decimal
		// text, so the plan counts as still running.
		return String.valueOf(System.currentTimeMillis() + 30 * 60_000);
	}

	@Test
	public void planPostsOngoingStatusLine() throws Exception {
		String end = planEnd();
		deliver("type", "plan", "title", "Тренировка", "end", end, "extra", "2", "path", "/plan/3", "color", "#ff0000");
		Notification plan = notifications.getNotification(1);
		assertEquals("plan_status", plan.getChannelId());
		assertEquals("Тренировка", text(plan, Notification.EXTRA_TITLE));
		// Builds the expected time with the device's own time format, so the check holds whether
		// that format is 12- or 24-hour.
		String time = DateFormat.getTimeFormat(app).format(new Date(Long.parseLong(end)));
		assertEquals("Сейчас по плану · до " + time + " · ещё 2", text(plan, Notification.EXTRA_TEXT));
		assertEquals(0x7f070074, plan.getSmallIcon().getResId());
		assertTrue((plan.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// A positive timeout shows the status line is set to expire by itself.
		assertTrue(plan.getTimeoutAfter() > 0);
		assertNotNull(plan.publicVersion);
		assertEquals(Color.RED, plan.color);
		assertEquals("/plan/3", tapPath(plan));
	}

	@Test
	public void planWithoutExtraAndWithBadColourIsStillPosted() throws Exception {
		deliver("type", "plan", "title", "Отдых", "end", planEnd(), "color", "not-a-colour");
		Notification plan = notifications.getNotification(1);
		// With no extra, the text must end after the time: [^·]+ accepts any time format but
		// rejects a further "·" segment.
		assertTrue(text(plan, Notification.EXTRA_TEXT).matches("Сейчас по плану · до [^·]+"));
		// An unparsable colour must fall back to COLOR_DEFAULT rather than stop the post.
		assertEquals(Notification.COLOR_DEFAULT, plan.color);
	}

	@Test
	public void clearPastOrBadEndCancelsThePlanLine() throws Exception {
		// Three cancel cases: clear with a future end, an end 1000 ms after the epoch (long past),
		// and a non-numeric end.
		String[][] cancels = {{"type", "plan", "clear", "1", "end", planEnd()}, {"type", "plan", "end", "1000"}, {"type", "plan", "end", "soon"}};
		for (String[] cancel : cancels) {
			// Each case reposts the line first, so the size of 0 afterwards proves this cancel
			// removed it.
			deliver("type", "plan", "title", "Тренировка", "end", planEnd());
			assertEquals(1, notifications.size());
			deliver(cancel);
			assertEquals(0, notifications.size());
		}
	}

	@Test
	public void remindersArePostedByTag() throws Exception {
		deliver("type", "reminder", "path", "/tasks/5", "gcm.n.e", "1", "gcm.n.title", "Полить", "gcm.n.body", "Цветы", "gcm.n.tag", "water");
		// Tagged reminders are looked up by the tag plus the tag's hashCode as id.
		Notification reminder = notifications.getNotification("water", "water".hashCode());
		assertEquals("reminders", reminder.getChannelId());
		assertEquals("Полить", text(reminder, Notification.EXTRA_TITLE));
		assertEquals("Цветы", text(reminder, Notification.EXTRA_TEXT));
		assertEquals("/tasks/5", tapPath(reminder));

		deliver("type", "reminder", "gcm.n.e", "1", "gcm.n.title", "Полить снова", "gcm.n.tag", "water");
		// A second reminder with the same tag replaces the first rather than adding one.
		assertEquals(1, notifications.size());
		assertEquals("Полить снова", text(notifications.getNotification("water", "water".hashCode()), Notification.EXTRA_TITLE));

		deliver("type", "reminder", "gcm.n.e", "1", "gcm.n.title", "Без метки");
		// Without gcm.n.tag the reminder is looked up under a null tag and id 0.
		assertEquals("Без метки", text(notifications.getNotification(null, 0), Notification.EXTRA_TITLE));
	}

	@Test
	public void otherMessagesGoToThePage() throws Exception {
		// A running activity is needed, and the page must have registered for
		// pushNotificationReceived, or the message has no receiver.
		MainActivity activity = MainActivityTest.launch(null).get();
		MainActivityTest.callFromPage(activity, "PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}");
		ShadowWebView page = shadowOf(activity.getBridge().getWebView());

		for (String type : new String[] {"news", "reminder"}) {
			deliver("type", type, "id", "m-" + type);
			// Forwarding to the WebView runs on the main looper, so idling it makes the message
			// visible in the last evaluated JavaScript.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(page.getLastEvaluatedJavascript().contains("\"id\":\"m-" + type + "\""));
		}
		// Neither message has a gcm.n.e block, so even the reminder is only forwarded and never
		// shown.
		assertEquals(0, notifications.size());
	}

	@Test
	public void nothingIsPostedWithoutPermission() throws Exception {
		// Overrides the grant from setUp, so both the plan and the reminder below must post
		// nothing.
		shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
		deliver("type", "plan", "title", "Тренировка", "end", planEnd());
		deliver("type", "reminder", "gcm.n.e", "1", "gcm.n.title", "Полить", "gcm.n.tag", "water");
		assertEquals(0, notifications.size());
	}
}
