/*
 * Routes incoming push messages. A "plan" message always updates the plan status line. A
 * "reminder" with a notification block is posted natively along with its path.
 */
package ru.cyronex.app;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

// FCM service: plan and reminder messages are shown natively, everything else goes to the Capacitor plugin
public class CyronexMessagingService extends MessagingService {

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Map<String, String> data = message.getData();
		String type = data.get("type");

		if ("plan".equals(type)) {
			Notifications.showPlan(this, data);
			return;
		}

		RemoteMessage.Notification system = message.getNotification();
		// A reminder without a notification block falls through to the plugin like any other type.
		if (!"reminder".equals(type) || system == null) {
			super.onMessageReceived(message);
			return;
		}

		Notifications.showReminder(this, system.getTag(), system.getTitle(), system.getBody(), data.get("path"));
	}
}
