package com.eldetec.ontrack.types;

import com.eldetec.ontrack.database.SubType;

/**
 * Interface for the types of entries.
 * 
 */
public interface EntryType {

    /**
     * Converts the given String value to an actual value (as a double).
     * 
     * @param entryContext
     *            Contains things we might need for this function to do its job.
     * @param value
     *            The value to be analyzed.
     * @return The value of this entry (for example, 6.0 or 0.35).
     */
    public double toValue(EntryContext entryContext, String value);

    /**
     * Converts a double entry value to a String.
     * 
     * @param entryContext
     *            Contains things we might need for this function to do its job.
     * @param value
     *            The value to be formatted.
     * @return A human-readable value for this entry (for example, "6.0" or
     *         "0.35").
     */
    public String getFormattedValue(EntryContext entryContext, double value);

    /**
     * Converts a double entry value to a String that is less human-friendly
     * (e.g. stripped of grouping characters and re-set to an appropriate number
     * of signficant digits) so the user can effectively edit it.
     * 
     * @param entryContext
     *            Contains things we might need for this function to do its job.
     * @param value
     *            The value to be formatted.
     * @return An editable value for this entry (for example, "6.0" or
     *         "0.35").
     */
    public String getEditableValue(EntryContext entryContext, double value);

    /**
     * Converts a stored entry value to the actual value our entry uses.
     * 
     * @param entryContext
     *            Contains things we might need for this function to do its job.
     * @param storedValue
     *            The value that was stored for this entry.
     * 
     * @return The value for this entry (for example, 6.0 or 0.35).
     */
    public double toActualValue(EntryContext entryContext, long storedValue);

    /**
     * Converts the given actual value to a value suitable for storing.
     * 
     * @param entryContext
     *            Contains things we might need for this function to do its job.
     * @param actualValue
     *            The value to be analyzed.
     * @return The stored value of this entry.
     */
    public long toStoredValue(EntryContext entryContext, double actualValue);
    
    /**
     * @return The unique type of this entry (from the EntryTypeFactory). 
     */
    public int getType();

    /**
     * @return The measurement units associated with this entry type (based on
     *         the user's preference).
     */
    public String getMeasurementUnit(EntryContext entryContext);

     /**
     * @return The measurement units associated with this entry type (based on
     * the user's preference) and the {@link SubType} sub-type. This is useful if the {@link SubType} 
     * has a custom measurement unit.
     * 
     * @param  subType The {@link SubType}.
     */
    public String getMeasurementUnit(EntryContext entryContext, SubType subType);

    /**
     * Retrieves the NAME resource identifier for this component.
     * 
     * @return The ID of the component's localizable NAME (for example,
     *         R.string.glucose).
     */
    public int getNameResourceId();
}
