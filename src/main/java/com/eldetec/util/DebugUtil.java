/*
 * Builds log tags of the form prefix/simple class name and writes debug-level messages to the
 * Android log under the tag of the caller's runtime class, so an instance of a class named Foo
 * logs under OnTrack/Foo.
 */
package com.eldetec.util;

import android.util.Log;

// -----------------------------------------------------------------------------
public class DebugUtil
// -----------------------------------------------------------------------------
{
    
    private static String LOG_PREFIX = "OnTrack";

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	private DebugUtil()
	{
	}

	// -------------------------------------------------------------------------
	// Helpers
	// -------------------------------------------------------------------------

        public static <T> String getLogKey(Class<T> clazz)
        {
            return LOG_PREFIX + "/" + clazz.getSimpleName();
        }

        public static String getLogKey(Object object)
        {
            // Uses the runtime class, so a subclass logs under its own name; a null object throws
            // NullPointerException.
            return getLogKey(object.getClass());
        }

        public static void debug(Object object, String message)
        {
            Log.d(getLogKey(object), message);
        }

        public static void debug(Object object, String message, Throwable t)
        {
            Log.d(getLogKey(object), message, t);
        }
      
}
