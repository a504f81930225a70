/*
 * Capacitor plugin the page calls to paint the window, its content view and both system bars one
 * colour, with icon contrast to match. The choice is saved in SharedPreferences so MainActivity
 * can repaint through restore before the page renders. setBackground and restore both end in
 * apply, which runs on the UI thread.
 */
package ru.cyronex.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Lets the page paint the window background and the system bars in its theme colour
@CapacitorPlugin(name = "ThemeBars")
public class ThemeBarsPlugin extends Plugin {

	private static final String PREFS = "theme-bars";

	@PluginMethod
	public void setBackground(PluginCall call) {
		String raw = call.getString("color");
		// Boolean.TRUE.equals treats a null result as false.
		boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", false));

		int color;
		try {
			// A missing or malformed colour rejects the call before anything is applied or saved.
			color = Color.parseColor(raw);
		} catch (IllegalArgumentException | NullPointerException e) {
			call.reject("Цвет не в формате #rrggbb");
			return;
		}
		// The preferences are written straight away, without waiting for the posted apply to run.
		getActivity().runOnUiThread(() -> apply(getActivity(), color, dark));

		// remembered so restore() can apply it on the next launch
		getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
			.putInt("color", color).putBoolean("dark", dark).apply();
		call.resolve();
	}

	static void restore(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// If nothing has been saved, the theme's default bars are left as they are.
		if (!prefs.contains("color")) return;
		int color = prefs.getInt("color", Color.WHITE);
		boolean dark = prefs.getBoolean("dark", false);
		// Posted to the decor view so it runs after the rest of onCreate.
		activity.getWindow().getDecorView().post(() -> apply(activity, color, dark));
	}

	private static void apply(Activity activity, int color, boolean dark) {
		Window window = activity.getWindow();
		View decor = window.getDecorView();
		decor.setBackgroundColor(color);
		window.setStatusBarColor(color);
		window.setNavigationBarColor(color);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// no system scrim over the bars, so they show exactly the given colour
			window.setStatusBarContrastEnforced(false);
			window.setNavigationBarContrastEnforced(false);
		}
		View root = activity.findViewById(android.R.id.content);
		// findViewById can return null, so the content view is painted only when it exists.
		if (root != null) root.setBackgroundColor(color);

		// dark theme: light bar icons; light theme: dark bar icons
		WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decor);
		controller.setAppearanceLightStatusBars(!dark);
		controller.setAppearanceLightNavigationBars(!dark);
	}
}
