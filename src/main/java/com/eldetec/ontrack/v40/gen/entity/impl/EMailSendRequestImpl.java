/*
 * Holds an Enrolment and a ClientInfo and carries them across Android parcels and JSON. Both
 * fields are written with writeValue, which records each object's concrete class and then its own
 * parcel data, so reading them back relies on those classes' CREATORs. The JSON mapping on each
 * getter and setter names EnrolmentImpl and ClientInfoImpl as the concrete types.
 */
package com.eldetec.ontrack.v40.gen.entity.impl;

import android.os.Parcel;

import com.eldetec.ontrack.v40.gen.entity.ClientInfo;
import com.eldetec.ontrack.v40.gen.entity.EMailSendRequest;
import com.eldetec.ontrack.v40.gen.entity.Enrolment;

import org.interaction.framework.serialization.JSONElement;

public class EMailSendRequestImpl implements EMailSendRequest {
    private Enrolment mEnrolment;
    private ClientInfo mClientInfo;

    public EMailSendRequestImpl() {

    }

    public EMailSendRequestImpl(Enrolment enrolment, ClientInfo clientinfo) {
        mEnrolment = enrolment;
        mClientInfo = clientinfo;
    }

    /**
     * Reads the enrolment before the client info to match writeToParcel; either one comes back
     * null if it was null when written.
     */
    protected EMailSendRequestImpl(Parcel in) {
        mEnrolment = (Enrolment) in.readValue(Enrolment.class.getClassLoader());
        mClientInfo = (ClientInfo) in.readValue(ClientInfo.class.getClassLoader());
    }
	
	@Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mEnrolment);
        dest.writeValue(mClientInfo);
    }
	
	@Override
    public int describeContents() {
        return 0;
    }
	
	/**
	 * Android finds this field by name when rebuilding the request from a parcel.
	 */
	public static final Creator<EMailSendRequest> CREATOR = new Creator<EMailSendRequest>() {
        @Override
        public EMailSendRequest createFromParcel(final Parcel in) {
            return new EMailSendRequestImpl(in);
        }

        @Override
        public EMailSendRequest[] newArray(final int size) {
            return new EMailSendRequest[size];
        }
    };

    @JSONElement(name = EMailSendRequest.ENROLMENT, type = EnrolmentImpl.class)
    public Enrolment getEnrolment() {
        return mEnrolment;
    }

    @JSONElement(name = EMailSendRequest.ENROLMENT, type = EnrolmentImpl.class)
    public EMailSendRequest setEnrolment(Enrolment enrolment) {
        this.mEnrolment = enrolment;
        return this;
    }

    @JSONElement(name = EMailSendRequest.CLIENTINFO, type = ClientInfoImpl.class)
    public ClientInfo getClientInfo() {
        return mClientInfo;
    }

    @JSONElement(name = EMailSendRequest.CLIENTINFO, type = ClientInfoImpl.class)
    public EMailSendRequest setClientInfo(ClientInfo clientinfo) {
        this.mClientInfo = clientinfo;
        return this;
    }
}
