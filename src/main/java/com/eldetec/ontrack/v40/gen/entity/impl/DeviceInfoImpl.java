/*
 * Stores one DeviceInfo as five string fields and converts it to Android parcels and to JSON. The
 * JSON keys come from the DeviceInfo constants named in the JSONElement annotations on each getter
 * and setter pair. writeToParcel and the Parcel constructor handle the fields in the same order,
 * which lets CREATOR rebuild an equal object. Setters just assign and return this for chaining.
 */
package com.eldetec.ontrack.v40.gen.entity.impl;

import android.os.Parcel;

import com.eldetec.ontrack.v40.gen.entity.DeviceInfo;

import org.interaction.framework.serialization.JSONElement;

public class DeviceInfoImpl implements DeviceInfo {
    private String mOsVersion;
    private String mDeviceType;
    private String mDeviceModel;
    private String mPushId;
    private String mDeviceId;

    public DeviceInfoImpl() {

    }

    public DeviceInfoImpl(String osversion, String devicetype, String devicemodel, String pushid, String deviceid) {
        mOsVersion = osversion;
        mDeviceType = devicetype;
        mDeviceModel = devicemodel;
        mPushId = pushid;
        mDeviceId = deviceid;
    }

    /**
     * Reads the fields back in exactly the order writeToParcel writes them, from OS version
     * through device id. All five are strings, so swapping two lines would still run but would put
     * values into the wrong fields.
     */
    protected DeviceInfoImpl(Parcel in) {
        mOsVersion = (String) in.readValue(String.class.getClassLoader());
        mDeviceType = (String) in.readValue(String.class.getClassLoader());
        mDeviceModel = (String) in.readValue(String.class.getClassLoader());
        mPushId = (String) in.readValue(String.class.getClassLoader());
        mDeviceId = (String) in.readValue(String.class.getClassLoader());
    }
	
	@Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each value with its type, so a null string comes back as null instead of
        // failing.
        dest.writeValue(mOsVersion);
        dest.writeValue(mDeviceType);
        dest.writeValue(mDeviceModel);
        dest.writeValue(mPushId);
        dest.writeValue(mDeviceId);
    }
	
	/**
	 * Zero means the parcel holds no file descriptors.
	 */
	@Override
    public int describeContents() {
        return 0;
    }
	
	/**
	 * Required public static Creator that Android finds by name, including when a ClientInfo
	 * parcel reads its nested DeviceInfo back with readValue.
	 */
	public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(final Parcel in) {
            return new DeviceInfoImpl(in);
        }

        @Override
        public DeviceInfo[] newArray(final int size) {
            return new DeviceInfo[size];
        }
    };

    @JSONElement(name = DeviceInfo.OSVERSION, type = String.class)
    public String getOsVersion() {
        return mOsVersion;
    }

    @JSONElement(name = DeviceInfo.OSVERSION, type = String.class)
    public DeviceInfo setOsVersion(String osversion) {
        this.mOsVersion = osversion;
        return this;
    }

    @JSONElement(name = DeviceInfo.DEVICETYPE, type = String.class)
    public String getDeviceType() {
        return mDeviceType;
    }

    @JSONElement(name = DeviceInfo.DEVICETYPE, type = String.class)
    public DeviceInfo setDeviceType(String devicetype) {
        this.mDeviceType = devicetype;
        return this;
    }

    @JSONElement(name = DeviceInfo.DEVICEMODEL, type = String.class)
    public String getDeviceModel() {
        return mDeviceModel;
    }

    @JSONElement(name = DeviceInfo.DEVICEMODEL, type = String.class)
    public DeviceInfo setDeviceModel(String devicemodel) {
        this.mDeviceModel = devicemodel;
        return this;
    }

    @JSONElement(name = DeviceInfo.PUSHID, type = String.class)
    public String getPushId() {
        return mPushId;
    }

    @JSONElement(name = DeviceInfo.PUSHID, type = String.class)
    public DeviceInfo setPushId(String pushid) {
        this.mPushId = pushid;
        return this;
    }

    @JSONElement(name = DeviceInfo.DEVICEID, type = String.class)
    public String getDeviceId() {
        return mDeviceId;
    }

    @JSONElement(name = DeviceInfo.DEVICEID, type = String.class)
    public DeviceInfo setDeviceId(String deviceid) {
        this.mDeviceId = deviceid;
        return this;
    }
}
