package com.eldetec.ontrack;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity shows a managed dialog without creating it first, so an
 * onPrepareDialog that looks up the dialog's views (AddEntryHelper's add dialog) fails. This one,
 * registered in robolectric.properties, lets Activity run its own managed-dialog code, as on Android.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
	@RealObject private Activity real;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Real.class, real).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(Real.class, real).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Real.class, real).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Real {
		@Direct boolean showDialog(int id, Bundle args);
		@Direct void dismissDialog(int id);
		@Direct void removeDialog(int id);
	}
}
