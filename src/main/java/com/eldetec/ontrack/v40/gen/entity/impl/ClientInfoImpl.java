/*
 * Holds one ClientInfo as mutable fields and converts it to and from two formats. Android parcels
 * go through writeToParcel and the Parcel constructor reached via CREATOR, and JSON goes through
 * the JSONElement annotations on each getter and setter pair. The parcel path writes the five
 * fields in a fixed order and reads them back in that same order, with the nested DeviceInfo
 * carried as its own Parcelable. Setters only assign and return this, so no value is checked.
 */
package com.eldetec.ontrack.v40.gen.entity.impl;

import android.os.Parcel;

import com.eldetec.ontrack.v40.gen.entity.ClientInfo;
import com.eldetec.ontrack.v40.gen.entity.DeviceInfo;

import org.interaction.framework.serialization.JSONElement;

public class ClientInfoImpl implements ClientInfo {
    private Integer mRevisionNumber;
    private String mTimezone;
    private String mTimezoneName;
    private String mLocale;
    /**
     * Nested device description; it may be null, because neither constructor nor the setter
     * requires a value.
     */
    private DeviceInfo mDeviceInfo;

    public ClientInfoImpl() {

    }

    public ClientInfoImpl(Integer revisionnumber, String timezone,String timezonename,String locale,DeviceInfo deviceinfo) {
        mRevisionNumber = revisionnumber;
        mTimezone = timezone;
        mTimezoneName = timezonename;
        mLocale = locale;
        mDeviceInfo = deviceinfo;
    }

    /**
     * Rebuilds an instance from a parcel written by writeToParcel. The reads must stay in the same
     * order as the writes, because readValue takes values by position and a swapped pair would put
     * a value into the wrong field or fail its cast. A field that was null when written comes back
     * as null.
     */
    protected ClientInfoImpl(Parcel in) {
        mRevisionNumber = (Integer) in.readValue(Integer.class.getClassLoader());
        mTimezone = (String) in.readValue(String.class.getClassLoader());
        mTimezoneName = (String) in.readValue(String.class.getClassLoader());
        mLocale = (String) in.readValue(String.class.getClassLoader());
        // writeValue stored the DeviceInfo's concrete class name, so readValue finds that class's
        // CREATOR through this loader and rebuilds the nested object.
        mDeviceInfo = (DeviceInfo) in.readValue(DeviceInfo.class.getClassLoader());
    }
	
	@Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mRevisionNumber);
        dest.writeValue(mTimezone);
        dest.writeValue(mTimezoneName);
        dest.writeValue(mLocale);
        dest.writeValue(mDeviceInfo);
    }
	
	/**
	 * Zero marks the parcel contents as holding no file descriptors.
	 */
	@Override
    public int describeContents() {
        return 0;
    }
	
	/**
	 * Android looks up this public static field by name to rebuild instances from a parcel.
	 */
	public static final Creator<ClientInfo> CREATOR = new Creator<ClientInfo>() {
        @Override
        public ClientInfo createFromParcel(final Parcel in) {
            return new ClientInfoImpl(in);
        }

        @Override
        public ClientInfo[] newArray(final int size) {
            return new ClientInfo[size];
        }
    };

    @JSONElement(name = ClientInfo.REVISIONNUMBER, type = Integer.class)
    public Integer getRevisionNumber() {
        return mRevisionNumber;
    }

    @JSONElement(name = ClientInfo.REVISIONNUMBER, type = Integer.class)
    public ClientInfo setRevisionNumber(Integer revisionnumber) {
        this.mRevisionNumber = revisionnumber;
        return this;
    }

    @JSONElement(name = ClientInfo.TIMEZONE, type = String.class)
    public String getTimezone() {
        return mTimezone;
    }

    @JSONElement(name = ClientInfo.TIMEZONE, type = String.class)
    public ClientInfo setTimezone(String timezone) {
        this.mTimezone = timezone;
        return this;
    }

    @JSONElement(name = ClientInfo.TIMEZONENAME, type = String.class)
    public String getTimezoneName() {
        return mTimezoneName;
    }

    @JSONElement(name = ClientInfo.TIMEZONENAME, type = String.class)
    public ClientInfo setTimezoneName(String timezonename) {
        this.mTimezoneName = timezonename;
        return this;
    }

    @JSONElement(name = ClientInfo.LOCALE, type = String.class)
    public String getLocale() {
        return mLocale;
    }

    @JSONElement(name = ClientInfo.LOCALE, type = String.class)
    public ClientInfo setLocale(String locale) {
        this.mLocale = locale;
        return this;
    }

    /**
     * The annotation names DeviceInfoImpl, the concrete class, while the method itself is typed
     * with the DeviceInfo interface.
     */
    @JSONElement(name = ClientInfo.DEVICEINFO, type = DeviceInfoImpl.class)
    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    @JSONElement(name = ClientInfo.DEVICEINFO, type = DeviceInfoImpl.class)
    public ClientInfo setDeviceInfo(DeviceInfo deviceinfo) {
        this.mDeviceInfo = deviceinfo;
        return this;
    }
}
