package com.eldetec.ontrack.types;

import android.content.Context;

import com.eldetec.ontrack.R;

import java.util.ArrayList;

/**
 * Factory that can provide instances of entry types on demand.
 * 
 * 
 */
public class EntryTypeFactory {

    /** Code for entries of type blood-glucose. */
    public static final int TYPE_GLUCOSE = 0;

    /** Code for entries of type food. */
    public static final int TYPE_FOOD = 1;

    /** Code for entries of type exercise. */
    public static final int TYPE_EXERCISE = 2;

    /** Code for entries of type medication. */
    public static final int TYPE_MEDICATION = 3;

    /** Code for entries of type weight. */
    public static final int TYPE_WEIGHT = 4;

    /** Code for entries of type blood pressure. */
    public static final int TYPE_BP = 5;

    /** Code for entries of type pulse. */
    public static final int TYPE_PULSE = 6;

    /** Code for entries of type HbA1c. */
    public static final int TYPE_HBA1C = 7;
    
    /** Code for entries of type Bodyfat. */
    public static final int TYPE_BODYFAT = 8;

    /** A list of the different supported types of entries. */
    public static final int[] TYPE_LIST = { TYPE_GLUCOSE, TYPE_FOOD, TYPE_EXERCISE, TYPE_MEDICATION, TYPE_WEIGHT, TYPE_BP,
            TYPE_PULSE, TYPE_HBA1C, TYPE_BODYFAT };

    /** The resource IDs for all of the entry types, indexed by type. */
    public static final int[] TYPE_LIST_RESID = { R.string.glucose, R.string.food, R.string.exercise, R.string.medication,
            R.string.weight, R.string.bp, R.string.pulse, R.string.hba1c, R.string.body_fat };

    /** The instances of the various types, indexed by TYPE. */
    private static final EntryType[] TYPE_INSTANCES = { new GlucoseType(), new FoodType(), new ExerciseType(),
            new MedicationType(), new WeightType(), new BPType(), new PulseType(), new HbA1cType(), new BodyFatType() };

    /** The string names for all of the entry types, indexed by type. */
    private static final String[] TYPE_LIST_STRING = new String[TYPE_LIST.length];

    /** Have we been initialized yet? */
    private static boolean initialized = false;

    /**
     * Initializes the factory.
     * 
     * @param ctx
     *            The context to use in the initialization.
     */
    public static void initialize(final Context ctx) {
        // Runs only once. Names are resolved with the first context passed in, and later calls do
        // not refresh them.
        if (!initialized) {
            doInitialize(ctx);
        }
    }

    /**
     * Returns a display string for the given type associated with this factory.
     * 
     * @param type
     *            The code for the entry type whose values we want to retrieve
     *            (for example, EntryTypeFactory.TYPE_GLUCOSE).
     * 
     * @return A localized string representing the pertinent information
     *         (example: "Glucose", "Pulse").
     */
    public static String getTypeString(final int type) {
        // The type code is used directly as an array index, so codes must equal their positions in
        // TYPE_LIST. Before initialize the entry is null; a code outside 0 to 8 throws
        // ArrayIndexOutOfBoundsException.
        return TYPE_LIST_STRING[type];
    }

    /**
     * Returns localized display strings for the various types supported by this
     * factory.
     * 
     * @return A list, with localized strings representing all of the types
     *         handled by this factory. These are returned in the same order as
     *         {@link #TYPE_LIST} (i.e. that the code for glucose will be in
     *         position 0 of the array, the code for food in position 1, etc.)
     */
    public static String[] getTypeStrings() {
        // Returns the internal array itself, so a caller that changes an element also changes what
        // getTypeString returns.
        return TYPE_LIST_STRING;
    }

    /**
     * Gets an instance of an EntryType, given the type required.
     * 
     * @param type
     *            The integer code of the entry type for which we want an
     *            instance (you can pass in values like
     *            EntryTypeFactory.TYPE_GLUCOSE to get an instance of the
     *            appropriate entry type handler).
     * 
     * @return The instance of the entry type requested.
     */
    public static EntryType getInstance(final int type) {
        // The instances are shared, so every call for a code returns the same object.
        return TYPE_INSTANCES[type];
    }

    /**
     * Gets an instance of an EntryType, given the type required.
     * 
     * @param type
     *            The string name of the entry type for which we want an
     *            instance (you can pass in values like "Glucose" to get an
     *            instance of the appropriate entry type handler).
     * 
     * @return The instance of the entry type requested, or null if no type
     *         has that name.
     */
    public static EntryType getInstance(final String type) {
        EntryType result = null;
        // Matches localized names without regard to case. Before initialize every name is null,
        // nothing matches, and null is returned. A null type argument throws NullPointerException.
        for (int i = 0; i < TYPE_LIST_STRING.length; i++) {
            if (type.equalsIgnoreCase(TYPE_LIST_STRING[i])) {
                result = TYPE_INSTANCES[i];
                break;
            }
        }
        return result;
    }
    
    /**
     * Tells all the activities, which entry type should be visiable or not
     * @return boolean
     */
    public static boolean isTypeVisible(EntryContext ec, final int type) {
    	// The key is the prefix resource plus the numeric code, for example prefix + "5" for blood
    	// pressure. A missing preference counts as visible.
    	return ec.getPreferences().getBoolean(ec.getContext().getString(R.string.global_view_type_key_prefix) + type, true);

    }
    
    /**
     * Tells all the activities, which entry type should be visiable or not
     * @return boolean
     */
    public static boolean isTypeVisible(EntryContext ec, final EntryType type){
    	return isTypeVisible(ec, type.getType());
    }
    
    
    /**
     * Returns the visible types in TYPE_LIST order, using the same key rule as isTypeVisible.
     */
    public static EntryType[] getVisibleTypes(EntryContext ec){
    	ArrayList<EntryType> list = new ArrayList<EntryType>(); 
    	for (int i = 0; i < TYPE_LIST.length; i++ ) {
    		if (ec.getPreferences().getBoolean(ec.getContext().getString(R.string.global_view_type_key_prefix) + TYPE_LIST[i], true) ) {
    			list.add(TYPE_INSTANCES[i]);
    		}
    	}
    	return list.toArray(new EntryType[list.size()]);
    }

    /**
     * Performs the real work of initializing the factory.
     * 
     * @param ctx
     *            The context in which the initialization is occurring.
     */
    private static void doInitialize(final Context ctx) {
        for (int i = 0; i < TYPE_LIST.length; i++) {
            // TYPE_LIST[i] indexes both arrays, which relies on each code equaling its position.
            TYPE_LIST_STRING[TYPE_LIST[i]] = ctx.getString(TYPE_LIST_RESID[TYPE_LIST[i]]);
        }

        initialized = true;
    }
}
