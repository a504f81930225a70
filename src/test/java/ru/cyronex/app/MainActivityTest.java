/*
 * Drives MainActivity through Robolectric's ActivityController and checks what the Capacitor
 * bridge's WebView loads or evaluates. launch fixes a WebView package version before setup and
 * drains the main looper. callFromPage imitates a page calling a plugin: it posts a JSON message
 * to the bridge's "androidBridge" interface, then runs the CapacitorPlugins thread and the main
 * looper. Tests cover notification channels on start, path extras and OAuth redirects mapped onto
 * site pages, a redraw on resume, and the ThemeBars plugin. For ThemeBars they check that it
 * paints the window and bars, repaints on the next launch, and rejects bad colours.
 */
package ru.cyronex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Package-private and static so CyronexMessagingServiceTest can start the activity the same
	 * way.
	 */
	static ActivityController<MainActivity> launch(Intent intent) {
		// the device's WebView, whose version Capacitor's bridge reads
		PackageInfo webView = new PackageInfo();
		// Set before the activity is built, because the bridge reads the WebView version while the
		// activity is created.
		webView.versionName = "120.0";
		ShadowWebView.setCurrentWebViewPackage(webView);
		// setup() runs create, start and resume. Idling the main looper afterwards finishes work
		// posted during start-up before the test looks at it.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static String lastUrl(MainActivity activity) {
		WebView webView = activity.getBridge().getWebView();
		// Returns only the last URL passed to loadUrl; JavaScript evaluated afterwards does not
		// change it.
		return shadowOf(webView).getLastLoadedUrl();
	}

	// Sends a call from the page through the bridge's message handler and runs it to the end.
	static String callFromPage(MainActivity activity, String pluginId, String method, String options) {
		WebView webView = activity.getBridge().getWebView();
		// The bridge's message handler is the object the WebView exposes to the page under
		// "androidBridge"; the cast fails if another type is registered there.
		MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
		// The callbackId is always 7, and options is inserted unchanged, so callers must pass JSON
		// object text such as "{}".
		handler.postMessage("{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\""
			+ pluginId + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
		// Plugin methods run on a looper thread named "CapacitorPlugins". It is idled first, then
		// the main looper, so the reply sent to the WebView has been evaluated before it is read.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView).getLastEvaluatedJavascript();
	}

	@Test
	public void launchBuildsBridgeLoadsSiteAndCreatesChannels() {
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// Creates an old "plan" channel first, so the test can check that launching removes it
		// while creating "reminders" and "plan_status".
		manager.createNotificationChannel(new NotificationChannel("plan", "old", NotificationManager.IMPORTANCE_LOW));
		MainActivity activity = launch(null).get();
		assertNotNull(activity.getBridge().getPlugin("ThemeBars"));
		assertEquals("https://site.example", lastUrl(activity));
		assertNotNull(manager.getNotificationChannel("reminders"));
		assertNotNull(manager.getNotificationChannel("plan_status"));
		assertNull(manager.getNotificationChannel("plan"));
	}

	@Test
	public void notificationPathOpensSitePage() {
		Intent launchIntent = new Intent().putExtra("path", "/plan/3");
		ActivityController<MainActivity> controller = launch(launchIntent);
		assertEquals("https://site.example/plan/3", lastUrl(controller.get()));
		// The activity consumes the extra after opening the page, so it is gone from the launch
		// Intent.
		assertFalse(launchIntent.hasExtra("path"));

		controller.newIntent(new Intent().putExtra("path", "/plan/4"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://site.example/plan/4", lastUrl(controller.get()));

		// A protocol-relative path and a path without a leading slash are both ignored, so the
		// last loaded page stays "/plan/4".
		for (String path : new String[] {"//other.example/x", "plan"}) {
			controller.newIntent(new Intent().putExtra("path", path));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("https://site.example/plan/4", lastUrl(controller.get()));
		}
	}

	@Test
	public void oauthRedirectOpensFinishPage() {
		Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("ru.cyronex.app://oauth?code=abc&state=x"));
		ActivityController<MainActivity> controller = launch(redirect);
		assertEquals("https://site.example/oauth/finish?code=abc&state=x", lastUrl(controller.get()));
		// The redirect's data is cleared once handled.
		assertNull(redirect.getData());

		// Pairs of incoming URI and expected page. The query is carried over only from the app
		// scheme or the site's /oauth/app path; another host or path opens the finish page without
		// a query.
		String[][] redirects = {
			{"https://site.example/oauth/app?code=1", "https://site.example/oauth/finish?code=1"},
			{"ru.cyronex.app://oauth", "https://site.example/oauth/finish"},
			{"https://other.example/oauth/app?code=2", "https://site.example/oauth/finish"},
			{"https://site.example/login?code=3", "https://site.example/oauth/finish"}};
		// the browser hands both redirects to the running MainActivity
		for (String uri : new String[] {redirects[0][0], redirects[1][0]}) {
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
			// singleTask launch mode lets these browsable redirects reach the running instance
			// through newIntent instead of starting another activity.
			ActivityInfo target = controller.get().getPackageManager().resolveActivity(view, 0).activityInfo;
			assertEquals(MainActivity.class.getName(), target.name);
			assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);
		}
		for (String[] uriAndUrl : redirects) {
			controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uriAndUrl[0])));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(uriAndUrl[1], lastUrl(controller.get()));
		}
	}

	@Test
	public void resumeAfterPauseRedrawsWebView() {
		ActivityController<MainActivity> controller = launch(null);
		WebView webView = controller.get().getBridge().getWebView();
		controller.pause();
		// Clears the flag after pausing, so only an invalidation caused by resume can satisfy the
		// assert.
		shadowOf(webView).clearWasInvalidated();
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(webView).wasInvalidated());
	}

	private static void assertPainted(Activity activity, int color, boolean lightIcons) {
		Window window = activity.getWindow();
		// Checks the decor view, the content view and both bars. lightIcons true means the
		// light-appearance flags are off, which gives light icons.
		assertEquals(color, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
		assertEquals(color, ((ColorDrawable) activity.findViewById(android.R.id.content).getBackground()).getColor());
		assertEquals(color, window.getStatusBarColor());
		assertEquals(color, window.getNavigationBarColor());
		WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(window, window.getDecorView());
		assertEquals(lightIcons, !bars.isAppearanceLightStatusBars());
		assertEquals(lightIcons, !bars.isAppearanceLightNavigationBars());
	}

	@Test
	public void themeBarsPaintsSavesAndRepaintsOnNextLaunch() {
		MainActivity activity = launch(null).get();
		// "#eeeeee" becomes 0xffeeeeee with full alpha added. Without "dark": true the icons stay
		// dark.
		assertTrue(callFromPage(activity, "ThemeBars", "setBackground", "{\"color\":\"#eeeeee\"}").contains("\"success\":true"));
		assertPainted(activity, 0xffeeeeee, false);
		callFromPage(activity, "ThemeBars", "setBackground", "{\"color\":\"#102030\",\"dark\":true}");
		assertPainted(activity, 0xff102030, true);

		// A second launch in the same test shares the application's preferences, so painting it
		// with the last colour shows that colour was stored.
		MainActivity next = launch(null).get();
		assertPainted(next, 0xff102030, true);
	}

	@Test
	public void themeBarsRejectsBadColourAndKeepsThemeBars() {
		MainActivity activity = launch(null).get();
		// The theme's bar colour before any call, kept to prove rejected calls leave the bars
		// untouched.
		int themeBar = activity.getWindow().getStatusBarColor();
		// A colour that is not hex and an absent colour both return the same error text in the
		// rejected call's JavaScript.
		for (String options : new String[] {"{\"color\":\"red-ish\"}", "{}"}) {
			String js = callFromPage(activity, "ThemeBars", "setBackground", options);
			assertTrue(js, js.contains("Цвет не в формате #rrggbb"));
		}
		assertFalse(activity.getSharedPreferences("theme-bars", 0).contains("color"));
		assertEquals(themeBar, activity.getWindow().getStatusBarColor());

		TypedValue theme = new TypedValue();
		MainActivity next = launch(null).get();
		// Resolves the theme's statusBarColor, because with no saved colour the next launch must
		// keep the theme's bars.
		next.getTheme().resolveAttribute(android.R.attr.statusBarColor, theme, true);
		assertEquals(theme.data, next.getWindow().getStatusBarColor());
	}
}
