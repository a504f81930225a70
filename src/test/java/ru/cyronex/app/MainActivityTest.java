package ru.cyronex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	// The device's WebView: Capacitor's bridge reads its version.
	@Before
	public void webViewPackage() {
		PackageInfo webView = new PackageInfo();
		webView.versionName = "120.0";
		ShadowWebView.setCurrentWebViewPackage(webView);
	}

	static ActivityController<MainActivity> launch(Intent intent) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static String lastUrl(MainActivity activity) {
		WebView webView = activity.getBridge().getWebView();
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void launchBuildsBridgeLoadsSiteAndCreatesChannels() {
		MainActivity activity = launch(null).get();
		assertNotNull(activity.getBridge().getPlugin("ThemeBars"));
		assertEquals("https://site.example", lastUrl(activity));
		NotificationManager manager = activity.getSystemService(NotificationManager.class);
		assertNotNull(manager.getNotificationChannel("reminders"));
		assertNotNull(manager.getNotificationChannel("plan_status"));
		assertNull(manager.getNotificationChannel("plan"));
	}
}
