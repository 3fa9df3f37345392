/*
 * Sends a batch of usage logs to the server as JSON and turns the reply into a PushAck. The
 * constructor builds a RestClient from the connection and socket time-outs in integer resources,
 * and fixes a JSON Content-Type header. pushLog serializes the push, POSTs it, checks the status
 * and the verdict, and frees the response on every path. Callers see any failure as a
 * CanOneException.
 */
package com.torvifen.canone;

import android.content.Context;

import com.torvifen.canone.bl.entity.Push;
import com.torvifen.canone.bl.entity.PushAck;
import com.torvifen.canone.bl.entity.impl.PushAckImpl;
import com.torvifen.lib.io.IO;
import com.torvifen.lib.net.RestClient;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.interaction.framework.serialization.JSONSerializer;
import org.json.JSONObject;

/**
 * Client of the usage-log server.
 */
public class ServiceFacade {
	private final String mServerUrl;
	private final RestClient mRestClient;
	private final List<NameValuePair> mHeaders = new ArrayList<NameValuePair>();

	/**
	 * @param serverUrl the server's base URL; the system property canone.server.url, when set,
	 * takes its place.
	 */
	public ServiceFacade(Context context, String serverUrl) {
		mServerUrl = serverUrl;
		mRestClient = new RestClient(context.getResources().getInteger(R.integer.service_timeout_connection),
				context.getResources().getInteger(R.integer.service_timeout_socket));
		mHeaders.add(new BasicNameValuePair("Content-Type", "application/json; charset=utf-8"));
	}

	/**
	 * Posts the push as JSON and returns the server's ack; never null, nor with a null verdict.
	 */
	public PushAck pushLog(Push push) throws CanOneException {
		// The property is read on each call, so it can change between pushes; a base of X gives
		// X/canone/push.json.
		String url = System.getProperty("canone.server.url", mServerUrl) + "/canone/push.json";
		try {
			JSONSerializer serializer = JSONSerializer.getInstance();
			RestClient.Response response = mRestClient.execute(RestClient.RequestMethod.POST, url, serializer.getJSON(push).toString(), mHeaders);
			try {
				// Only 200 passes; any other status, other 2xx codes included, is refused before
				// the body is read.
				if (response.getCode() != HttpURLConnection.HTTP_OK) {
					throw new CanOneException("push refused with HTTP " + response.getCode());
				}
				PushAck ack = serializer.fromJSON(new JSONObject(IO.convertStreamToString(response.getInputStream())), PushAckImpl.class);
				// A body that parses but has no ack value ends here.
				if (ack.getAck() == null) {
					throw new CanOneException("ack without verdict");
				}
				return ack;
			} finally {
				response.free();
			}
		} catch (CanOneException e) {
			// Rethrown as is, so the catch below does not wrap it a second time.
			throw e;
		} catch (Exception e) {
			throw new CanOneException("push to " + url + " failed", e);
		}
	}
}
