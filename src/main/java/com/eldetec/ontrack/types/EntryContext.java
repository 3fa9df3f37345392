package com.eldetec.ontrack.types;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Contains the information a specific entry actions use to perform their
 * environment-specific work.
 * 
 * 
 */
public class EntryContext {

    private Context context;
    private SharedPreferences prefs;

    /**
     * Creates an entry context with the given data.
     * 
     * @param context
     *            The context we're using.
     */
    public EntryContext(Context context) {
        // A null preferences object defers loading until getPreferences is first called.
        this(context, null);
    }

    /**
     * Creates an entry context with the given data.
     * 
     * @param context
     *            The context we're using.
     * @param prefs
     *            The shared preferences we're using (null will cause us to load
     *            default prefs).
     */
    public EntryContext(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    /**
     * Returns the context from the entry context.
     * 
     * @return An Android Context.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Returns the shared preferences from the entry context.
     * 
     * @return The {@link SharedPreferences} from the entry context. If this is
     *         null, it returns the default shared preferences for the context.
     */
    public SharedPreferences getPreferences() {
        // Loaded on first use and cached, so later calls return the same object.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return prefs;
    }

}
