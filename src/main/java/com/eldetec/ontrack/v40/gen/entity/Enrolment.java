/*
 * Declares the email and password pair carried in an EMailSendRequest, with their JSON key names
 * and chainable setters.
 */
package com.eldetec.ontrack.v40.gen.entity;

import android.os.Parcelable;

public interface Enrolment extends Parcelable {
    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";

    public String getEmail();

    public Enrolment setEmail(String email);

    public String getPassword();

    public Enrolment setPassword(String password);
}
