/*
 * Lazily builds static SubType and Category objects for the built-in data, labelled from string
 * resources. Each getter fills its field on the first call and then returns the same object, so
 * the labels come from the Context of that first call. The array getters put the shared unfiled
 * object first, so it is the same instance inside and outside the array.
 */
package com.eldetec.ontrack.database;

import android.content.Context;

import com.eldetec.ontrack.R;

/**
 * Class to hold Java Objects that represent the System provided data
 */
public class SystemData {
	private static Category UNFILED_CATEGORY = null;
	private static Category[] SYSTEM_CATEGORIES = null;
	private static SubType SUBTYPE_UNFILED = null;
	private static SubType[] SYSTEM_SUB_TYPES = null;

	/**
	 * Returns the java Object representing the 'unfiled' sub-type which is
	 * common for all entry types.
	 */
	public static SubType getSystemUnfiledSubType(Context context) {
		if (SUBTYPE_UNFILED == null) {
			SUBTYPE_UNFILED = new SubType(99, context
					.getString(R.string.unfiled), true);
		}
		return SUBTYPE_UNFILED;
	}

	public static SubType[] getSystemSubTypes(Context context) {
		if (SYSTEM_SUB_TYPES == null) {
			// The array is built once, and later calls ignore their context and return this same
			// array.
			SYSTEM_SUB_TYPES = new SubType[] { //
			getSystemUnfiledSubType(context),
					// insulin
					new SubType(3, "Humalin", false),
					new SubType(3, "Humalog", false),
					// exercise
					new SubType(2, context
							.getString(R.string.running), false),
					new SubType(2, context
							.getString(R.string.walking), false) };
		}
		return SYSTEM_SUB_TYPES;
	}

	public static Category getSystemUnfiledCategory(Context context) {
		if (UNFILED_CATEGORY == null) {
			UNFILED_CATEGORY = new Category(context
					.getString(R.string.unfiled), true);
		}
		return UNFILED_CATEGORY;
	}

	public static Category[] getSystemCategories(Context context) {
		if (SYSTEM_CATEGORIES == null) {
			// Nine categories with the unfiled one at index 0; like the sub-types, they are built
			// once from the first context.
			SYSTEM_CATEGORIES = new Category[] { //
			getSystemUnfiledCategory(context),
					new Category(context.getString(R.string.breakfast), false),
					new Category(context.getString(R.string.after_breakfast),
							false),
					new Category(context.getString(R.string.lunch), false),
					new Category(context.getString(R.string.after_lunch), false),
					new Category(context.getString(R.string.dinner), false),
					new Category(context.getString(R.string.after_dinner),
							false),
					new Category(context.getString(R.string.sick), false),
					new Category(context.getString(R.string.snack), false)//
			};
		}
		return SYSTEM_CATEGORIES;
	}

}
