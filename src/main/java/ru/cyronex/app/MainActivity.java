/*
 * Hosts the Capacitor WebView and routes incoming intents into it. At creation and on every new
 * intent, it loads either the site path carried by a notification or the OAuth finish page built
 * from a redirect URI. On the way it restores the saved bar colours, redraws the view on resume
 * and flushes cookies on pause.
 */
package ru.cyronex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registered before super.onCreate, which builds the bridge, so the page can call
		// ThemeBars from its first load.
		registerPlugin(ThemeBarsPlugin.class);
		super.onCreate(savedInstanceState);
		// restore the saved status/navigation bar colour before the page renders
		ThemeBarsPlugin.restore(this);
		Notifications.createChannels(this);
		// A launch intent may carry a notification path extra or an OAuth redirect URI, and each
		// helper ignores intents that are not its kind.
		openPathFrom(getIntent());
		finishOAuthFrom(getIntent());
	}

	// Ask the WebView to redraw itself when the activity comes back to the foreground
	@Override
	public void onResume() {
		super.onResume();
		if (getBridge() == null) return;
		WebView webView = getBridge().getWebView();
		// Posted so the redraw runs on the view's thread after the resume pass has finished.
		webView.post(() -> {
			webView.invalidate();
			webView.requestLayout();
		});
	}

	// Persist cookies so the session survives the next launch
	@Override
	public void onPause() {
		super.onPause();
		CookieManager.getInstance().flush();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openPathFrom(intent);
		finishOAuthFrom(intent);
	}

	// OAuth returns either through the app scheme or through the site's /oauth/app link;
	// the query is handed on to the site's /oauth/finish page inside the WebView
	private void finishOAuthFrom(Intent intent) {
		Uri uri = intent == null ? null : intent.getData();
		if (uri == null) return;
		boolean nativeRedirect = "ru.cyronex.app".equals(uri.getScheme()) && "oauth".equals(uri.getHost());
		String path = uri.getPath();
		boolean webRedirect = "https".equals(uri.getScheme())
				&& "site.example".equals(uri.getHost())
				&& path != null && path.startsWith("/oauth/app");
		if (!nativeRedirect && !webRedirect) return;
		// clear the data so the same redirect is not handled twice
		intent.setData(null);
		String query = uri.getEncodedQuery();
		// The encoded query is passed on unchanged: code=abc&state=x becomes SITE +
		// "/oauth/finish?code=abc&state=x".
		String target = Notifications.SITE + "/oauth/finish" + (query == null ? "" : "?" + query);
		WebView webView = getBridge().getWebView();
		webView.post(() -> webView.loadUrl(target));
	}

	// Opens the site page passed by a notification
	private void openPathFrom(Intent intent) {
		if (intent == null) return;
		String path = intent.getStringExtra(Notifications.EXTRA_PATH);
		// remove the extra after reading so the page is not opened again from the same intent
		intent.removeExtra(Notifications.EXTRA_PATH);
		// only site-relative paths; "//" would point to another host
		if (path == null || !path.startsWith("/") || path.startsWith("//")) return;
		WebView webView = getBridge().getWebView();
		// A path "/plan/3" loads SITE + "/plan/3".
		webView.post(() -> webView.loadUrl(Notifications.SITE + path));
	}
}
