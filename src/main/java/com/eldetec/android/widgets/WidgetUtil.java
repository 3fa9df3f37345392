/*
 * Static helper that paints a tab widget's background black on API level 4 (Donut) or lower; if
 * the SDK string does not parse, the widget is left alone.
 */
package com.eldetec.android.widgets;

import android.graphics.Color;
import android.os.Build;
import android.widget.TabHost;
import android.widget.TabWidget;

public class WidgetUtil {

	private WidgetUtil() {
	}
	
	public static void checkTabWidget(TabHost tabHost) {
		checkTabWidget(tabHost.getTabWidget());
	}
	
	public static void checkTabWidget(TabWidget tabWidget) {
		try {
			if (Integer.parseInt(Build.VERSION.SDK)<=Build.VERSION_CODES.DONUT) {
				tabWidget.setBackgroundColor(Color.BLACK);
			}
		} catch (NumberFormatException e) {
			// Do nothing...
		}
	}
	
}
