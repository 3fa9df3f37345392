/*
 * Declares the client description that travels with a request: a revision number, a timezone, a
 * timezone name, a locale and a nested DeviceInfo. The constants are the JSON key names the
 * implementation's annotations use, and every setter returns the ClientInfo itself so calls can be
 * chained.
 */
package com.eldetec.ontrack.v40.gen.entity;

import android.os.Parcelable;

public interface ClientInfo extends Parcelable {
    public static final String REVISIONNUMBER = "revisionNumber";
    public static final String TIMEZONE = "timezone";
    public static final String TIMEZONENAME = "timezoneName";
    public static final String LOCALE = "locale";
    public static final String DEVICEINFO = "deviceInfo";

    public Integer getRevisionNumber();

    public ClientInfo setRevisionNumber(Integer revisionnumber);

    public String getTimezone();

    public ClientInfo setTimezone(String timezone);

    public String getTimezoneName();

    public ClientInfo setTimezoneName(String timezonename);

    public String getLocale();

    public ClientInfo setLocale(String locale);

    public DeviceInfo getDeviceInfo();

    public ClientInfo setDeviceInfo(DeviceInfo deviceinfo);
}
