/*
 * Declares a request pairing an Enrolment with a ClientInfo; the two constants are its JSON keys
 * and the setters return the request for chaining.
 */
package com.eldetec.ontrack.v40.gen.entity;

import android.os.Parcelable;

public interface EMailSendRequest extends Parcelable {
    public static final String ENROLMENT = "enrolment";
    public static final String CLIENTINFO = "clientInfo";

    public Enrolment getEnrolment();

    public EMailSendRequest setEnrolment(Enrolment enrolment);

    public ClientInfo getClientInfo();

    public EMailSendRequest setClientInfo(ClientInfo clientinfo);
}
