/*
 * Declares the device description nested inside ClientInfo: OS version, device type, model, push
 * id and device id, all strings. The constants hold each property's JSON key, and every setter
 * returns the DeviceInfo itself so several values can be set in one chained expression.
 */
package com.eldetec.ontrack.v40.gen.entity;

import android.os.Parcelable;

public interface DeviceInfo extends Parcelable {
    public static final String OSVERSION = "osVersion";
    public static final String DEVICETYPE = "deviceType";
    public static final String DEVICEMODEL = "deviceModel";
    public static final String PUSHID = "pushId";
    public static final String DEVICEID = "deviceId";

    public String getOsVersion();

    public DeviceInfo setOsVersion(String osversion);

    public String getDeviceType();

    public DeviceInfo setDeviceType(String devicetype);

    public String getDeviceModel();

    public DeviceInfo setDeviceModel(String devicemodel);

    public String getPushId();

    public DeviceInfo setPushId(String pushid);

    public String getDeviceId();

    public DeviceInfo setDeviceId(String deviceid);
}
