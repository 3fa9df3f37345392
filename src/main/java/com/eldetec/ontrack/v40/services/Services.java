/*
 * Wraps the service's endpoints around the request helpers of BaseServices. login and optout turn
 * the request's enrolment and client info into JSON, URL-encode each as a form field, join them
 * with '&' and POST them to a path under SERVER_URL, reading the reply as EMailSendResponseImpl.
 * getImage fetches raw bytes with GET.
 */
package com.eldetec.ontrack.v40.services;

import android.content.Context;

import com.eldetec.ontrack.util.Constants;
import com.eldetec.ontrack.v40.gen.entity.EMailSendRequest;
import com.eldetec.ontrack.v40.gen.entity.EMailSendResponse;
import com.eldetec.ontrack.v40.gen.entity.impl.EMailSendResponseImpl;
import com.torvifen.lib.net.RestClient;

import java.net.URLEncoder;

import org.interaction.framework.serialization.JSONSerializer;

public class Services extends BaseServices {
	/**
	 * The server is chosen once, at class load: the system property ontrack.services.url if set,
	 * else by Constants.DEVELOPMENT.
	 */
	public static final String SERVER_URL = System.getProperty("ontrack.services.url", Constants.DEVELOPMENT? "https://dev.service.example" : "https://service.example");

	public Services(Context context, RestClient rest_client) {
		super(context, rest_client);
	}
	
	/**
	 * image_url must be a complete URL, because SERVER_URL is not added to it.
	 */
	public byte[] getImage(String image_url) throws ServiceException {
		return executeRaw(RestClient.RequestMethod.GET, image_url, null);
	}

	/**
	 * Declared as Exception, which covers the checked UnsupportedEncodingException from
	 * URLEncoder.encode and the ServiceException from execute.
	 */
	public EMailSendResponse login(EMailSendRequest rqst) throws Exception {
		String service_url = SERVER_URL + "/js-api/enrolment.json";
		String jsonparam1 = JSONSerializer.getInstance().getJSON(rqst.getEnrolment()).toString();
		// Encoding turns {"a":1} into %7B%22a%22%3A1%7D, so '&' or '=' inside the JSON cannot
		// split the form body.
		String param1 = "enrolment=" + URLEncoder.encode(jsonparam1, "utf-8");
		String jsonparam2 = JSONSerializer.getInstance().getJSON(rqst.getClientInfo()).toString();
		String param2 = "clientInfo=" + URLEncoder.encode(jsonparam2, "utf-8");
		String params = param1 + "&" + param2;
		return super.execute(RestClient.RequestMethod.POST, service_url, params, EMailSendResponseImpl.class);
	}

    /**
     * Same body as login apart from the endpoint, so a change to the parameters must be made in
     * both.
     */
    public EMailSendResponse optout(EMailSendRequest rqst) throws Exception {
        String service_url = SERVER_URL + "/js-api/optout.json";
        String jsonparam1 = JSONSerializer.getInstance().getJSON(rqst.getEnrolment()).toString();
        String param1 = "enrolment=" + URLEncoder.encode(jsonparam1, "utf-8");
        String jsonparam2 = JSONSerializer.getInstance().getJSON(rqst.getClientInfo()).toString();
        String param2 = "clientInfo=" + URLEncoder.encode(jsonparam2, "utf-8");
        String params = param1 + "&" + param2;
        return super.execute(RestClient.RequestMethod.POST, service_url, params, EMailSendResponseImpl.class);
    }

}
