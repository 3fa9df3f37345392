/*
 * Holds the one string of an EMailSendResponse and maps it to the JSON key response through the
 * annotations on its getter and setter. For parcels it writes and reads only that one value, so a
 * null response comes back as null.
 */
package com.eldetec.ontrack.v40.gen.entity.impl;

import android.os.Parcel;

import com.eldetec.ontrack.v40.gen.entity.EMailSendResponse;

import org.interaction.framework.serialization.JSONElement;

public class EMailSendResponseImpl implements EMailSendResponse {
    private String mResponse;

    public EMailSendResponseImpl() {

    }

    public EMailSendResponseImpl(String response) {
        mResponse = response;
    }

    /**
     * Pairs with writeToParcel, which stores only mResponse.
     */
    protected EMailSendResponseImpl(Parcel in) {
        mResponse = (String) in.readValue(String.class.getClassLoader());
    }
	
	@Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mResponse);
    }
	
	@Override
    public int describeContents() {
        return 0;
    }
	
	/**
	 * Android looks up this public static Creator by name to rebuild responses, and newArray
	 * supplies typed arrays for parcelled arrays.
	 */
	public static final Creator<EMailSendResponse> CREATOR = new Creator<EMailSendResponse>() {
        @Override
        public EMailSendResponse createFromParcel(final Parcel in) {
            return new EMailSendResponseImpl(in);
        }

        @Override
        public EMailSendResponse[] newArray(final int size) {
            return new EMailSendResponse[size];
        }
    };

    @JSONElement(name = EMailSendResponse.RESPONSE, type = String.class)
    public String getResponse() {
        return mResponse;
    }

    @JSONElement(name = EMailSendResponse.RESPONSE, type = String.class)
    public EMailSendResponse setResponse(String response) {
        this.mResponse = response;
        return this;
    }
}
