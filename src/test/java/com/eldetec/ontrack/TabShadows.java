package com.eldetec.ontrack;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of TabActivity and TabHost hand out a detached TabHost that only
 * records its tabs; these empty ones, registered in robolectric.properties, let TabActivity and
 * TabHost run as on Android, so ReminderActivity shows the tabs of its layout. The TabActivity one
 * also runs Activity's own managed-dialog code, as ManagedDialogShadow does for other activities.
 */
public class TabShadows {
	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ManagedDialogShadow {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}
}
