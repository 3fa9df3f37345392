/*
 * Holds the email and password of an Enrolment and converts them to Android parcels and to JSON
 * under the keys email and password. Both fields are written to and read from the parcel in the
 * same order, email first. The password is copied exactly as given, with no change. Setters assign
 * the value and return this for chaining.
 */
package com.eldetec.ontrack.v40.gen.entity.impl;

import android.os.Parcel;

import com.eldetec.ontrack.v40.gen.entity.Enrolment;

import org.interaction.framework.serialization.JSONElement;

public class EnrolmentImpl implements Enrolment {
    private String mEmail;
    private String mPassword;

    public EnrolmentImpl() {

    }

    public EnrolmentImpl(String email, String password) {
        mEmail = email;
        mPassword = password;
    }

    /**
     * The order must match writeToParcel: both fields are strings, so reading them in the other
     * order would swap email and password without any error.
     */
    protected EnrolmentImpl(Parcel in) {
        mEmail = (String) in.readValue(String.class.getClassLoader());
        mPassword = (String) in.readValue(String.class.getClassLoader());
    }
	
	@Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mEmail);
        dest.writeValue(mPassword);
    }
	
	@Override
    public int describeContents() {
        return 0;
    }
	
	/**
	 * Android finds this field by name when rebuilding an Enrolment, including one nested inside
	 * an EMailSendRequest parcel.
	 */
	public static final Creator<Enrolment> CREATOR = new Creator<Enrolment>() {
        @Override
        public Enrolment createFromParcel(final Parcel in) {
            return new EnrolmentImpl(in);
        }

        @Override
        public Enrolment[] newArray(final int size) {
            return new Enrolment[size];
        }
    };

    @JSONElement(name = Enrolment.EMAIL, type = String.class)
    public String getEmail() {
        return mEmail;
    }

    @JSONElement(name = Enrolment.EMAIL, type = String.class)
    public Enrolment setEmail(String email) {
        this.mEmail = email;
        return this;
    }

    @JSONElement(name = Enrolment.PASSWORD, type = String.class)
    public String getPassword() {
        return mPassword;
    }

    @JSONElement(name = Enrolment.PASSWORD, type = String.class)
    public Enrolment setPassword(String password) {
        this.mPassword = password;
        return this;
    }
}
