/*
 * Declares a response that holds one string under the JSON key response.
 */
package com.eldetec.ontrack.v40.gen.entity;

import android.os.Parcelable;

public interface EMailSendResponse extends Parcelable {
    public static final String RESPONSE = "response";

    public String getResponse();

    public EMailSendResponse setResponse(String response);
}
