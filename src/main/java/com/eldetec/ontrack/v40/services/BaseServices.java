package com.eldetec.ontrack.v40.services;

import android.content.Context;
import android.util.Log;

import com.torvifen.lib.io.IO;
import com.torvifen.lib.net.RestClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.interaction.framework.serialization.JSONSerializer;
import org.interaction.framework.serialization.JSONSerializerException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client base implementation for the REST interface.
 * 
 * @see RestClient
 */
public class BaseServices {
	/**
	 * Log output under this tag is written only when Log.isLoggable reports the level as enabled
	 * for it.
	 */
	private static final String LOGTAG = "OnTrack";
	
	protected RestClient mRestClient;
	/**
	 * This header list is set once in the constructor and passed unchanged with every request from
	 * this instance, including multipart ones.
	 */
	protected List<NameValuePair> mHeaders;

	/**
	 * The context is not stored; only the REST client and the default headers are kept.
	 */
	public BaseServices(Context context, RestClient rest_client) {
		mRestClient = rest_client;
		// Init HTTP headers
		mHeaders = new ArrayList<NameValuePair>();
		// A form-encoded content type matches the URL-encoded parameter strings that callers
		// build.
		mHeaders.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded; charset=utf-8"));
	}

	/**
	 * Execute a rest service and return the result as JSON Object.
	 * @param request_method Request method (GET, POST, PUT, DELETE ...)
	 * @param service_url Entire URL to invoke.
	 * @param template If the response is parsable as a JSON, it represent result type.
	 * @return Return server result object
	 * @throws ServiceException
	 */
	protected <T> T execute(RestClient.RequestMethod request_method, String service_url, Class<T> template) throws ServiceException {
		// The cast selects the String overload, because a bare null would match both the String
		// and HttpEntity versions and would not compile.
		return execute(request_method, service_url, (String)null, template);
	}

    /**
     * Execute a rest service and return the result as JSON Object.
     * @param request_method Request method (GET, POST, PUT, DELETE ...)
     * @param service_url Entire URL to invoke.
     * @param params    Parameters to pass (URLEncoded).
     * @param template If the response is parsable as a JSON, it represent result type.
     * @return Return server result object
     * @throws ServiceException
     */
    protected <T> T execute(RestClient.RequestMethod request_method, String service_url, String params, Class<T> template) throws ServiceException {
        try {
            System.out.println(String.format("Service request %s: %s\nParams: %s", request_method.toString(), service_url, params));
            // The request is made before the inner try, so a failure here leaves no response to
            // free. Any response that is obtained is freed by the inner finally.
            RestClient.Response service_response = mRestClient.execute(request_method, service_url, params, mHeaders);
            try {
                switch (service_response.getCode()) {
                    case HttpStatus.SC_OK:
                        // A null template means the caller only needs success. The body is not
                        // read, and a 200 returns null.
                        if (template == null)
                            return null;
                        InputStream is = new BufferedInputStream(service_response.getInputStream());
                        String response_str = IO.convertStreamToString(is);
                        System.out.println(String.format("Service response: %s", response_str ));
                        // The body must be a single JSON object. An array or non-JSON text raises
                        // JSONException, which is rethrown as ServiceException.
                        JSONObject response_json = new JSONObject(response_str);
                        return JSONSerializer.getInstance().fromJSON(response_json, template);
                    // Every status other than 200 counts as a failure, including other 2xx codes
                    // such as 201 or 204.
                    default:
                        System.out.println(String.format("Unexpected response code: %s", service_response.getCode()));
                        System.out.print(" INPUTSTREAM ");
                        int r = 0;
                        // The error body is printed before throwing. A body that cannot be read is
                        // skipped, so the status exception below is still thrown.
                        try {
                            is = service_response.getInputStream();
                            for (r = is.read(); r != -1; r = is.read()) {
                                System.out.print("" + (char)r);
                            }
                        } catch (IOException e) {
                            System.out.println("Unreadable error body: " + e);
                        }
                        // The HTTP status becomes the error code, which lets callers tell a server
                        // refusal from a transport error, whose code stays 0.
                        throw new ServiceException(service_response.getCode(), "Unexpected response code");
                }
            } catch (JSONException e) {
                System.out.println("Unexpected exception: JSONException" + e);
                e.printStackTrace();
                throw new ServiceException("Unexpected exception: JSONException", e);
            } catch (JSONSerializerException e) {
                System.out.println("Unexpected exception: JSONSerializerException" + e);
                e.printStackTrace();
                throw new ServiceException("Unexpected exception: JSONSerializerException", e);
            } finally {
                // This runs on every exit from the inner block, including the early null return
                // and the thrown ServiceException.
                service_response.free();
            }
        } catch (MalformedURLException e) {
            System.out.println("Unexpected exception: MalformedURLException" + e);
            e.printStackTrace();
            throw new ServiceException("Unexpected exception: MalformedURLException", e);
        } catch (IOException e) {
            System.out.println("Unexpected exception: IOException" + e);
            e.printStackTrace();
            throw new ServiceException("Unexpected exception: IOException", e);
        } catch (URISyntaxException e) {
            System.out.println("Unexpected exception: IOException" + e);
            e.printStackTrace();
            throw new ServiceException("Unexpected exception: IOException", e);
        }
    }


/**
     * Execute a rest service and return the result as JSON Object.
     * @param request_method Request method (GET, POST, PUT, DELETE ...)
     * @param service_url Entire URL to invoke.
     * @param params    Parameters to pass (multipart entity).
     * @param template If the response is parsable as a JSON, it represent result type.
     * @return Return server result object
     * @throws ServiceException
     */
    protected <T> T execute(RestClient.RequestMethod request_method, String service_url, HttpEntity params, Class<T> template) throws ServiceException {
        try {
            System.out.println(String.format("Service request %s: %s\nParams: %s", request_method.toString(), service_url, params));
            // params must be a MultipartEntity or null. Any other HttpEntity throws
            // ClassCastException, which is not wrapped in ServiceException.
            RestClient.Response service_response = mRestClient.execute(request_method, service_url, (MultipartEntity)params, mHeaders);
            try {
                switch (service_response.getCode()) {
                    case HttpStatus.SC_OK:
                        if (template == null)
                            return null;
                        InputStream is = new BufferedInputStream(service_response.getInputStream());
                        String response_str = IO.convertStreamToString(is);
                        System.out.println(String.format("Service response: %s", response_str ));
                        JSONObject response_json = new JSONObject(response_str);
                        return JSONSerializer.getInstance().fromJSON(response_json, template);
                    default:
                        // Unlike the String overload, this one logs through android.util.Log and
                        // does not read the error body.
                        if (Log.isLoggable(LOGTAG, Log.WARN)) {
                            Log.w(LOGTAG, String.format("Unexpected response code: %s", service_response.getCode()));
                        }
                        throw new ServiceException(service_response.getCode(), "Unexpected response code");
                }
            } catch (JSONException e) {
                if (Log.isLoggable(LOGTAG, Log.ERROR)) {
                    Log.e(LOGTAG, "Unexpected exception: JSONException", e);
                }
                throw new ServiceException("Unexpected exception: JSONException", e);
            } catch (JSONSerializerException e) {
                if (Log.isLoggable(LOGTAG, Log.ERROR)) {
                    Log.e(LOGTAG, "Unexpected exception: JSONSerializerException", e);
                }
                throw new ServiceException("Unexpected exception: JSONSerializerException", e);
            } finally {
                service_response.free();
            }
        } catch (MalformedURLException e) {
            if (Log.isLoggable(LOGTAG, Log.ERROR)) {
                Log.e(LOGTAG, "Unexpected exception: MalformedURLException", e);
            }
            throw new ServiceException("Unexpected exception: MalformedURLException", e);
        } catch (IOException e) {
            if (Log.isLoggable(LOGTAG, Log.ERROR)) {
                Log.e(LOGTAG, "Unexpected exception: IOException", e);
            }
            throw new ServiceException("Unexpected exception: IOException", e);
        } catch (URISyntaxException e) {
            if (Log.isLoggable(LOGTAG, Log.ERROR)) {
                Log.e(LOGTAG, "Unexpected exception: IOException", e);
            }
            throw new ServiceException("Unexpected exception: IOException", e);
        }
    }


	/**
	 * Execute a rest service and return the result as byte array.
	 * @param request_method Request method (GET, POST, PUT, DELETE ...)
	 * @param service_url    Entire URL to invoke.
	 * @param params	     Parameters to pass (as urlencoded string).
	 * @return The data downloaded
	 * @throws ServiceException
	 */
	protected byte[] executeRaw(RestClient.RequestMethod request_method, String service_url, String params) throws ServiceException {
		// There is no template and no JSON parsing here. The body is returned byte for byte, so
		// only I/O and URL errors can occur.
		try {
			System.out.println(String.format("Service request %s: %s\nParams: %s", request_method.toString(), service_url, params));
			RestClient.Response service_response = mRestClient.execute(request_method, service_url, params, mHeaders);
			try {
				switch (service_response.getCode()) {
                    case HttpStatus.SC_OK:
                        InputStream is = new BufferedInputStream(service_response.getInputStream());
                        BufferedInputStream bis = new BufferedInputStream(is);
                        // The buffer starts with room for 512000 bytes and grows on append when
                        // the body is larger.
                        ByteArrayBuffer baf = new ByteArrayBuffer(512000);
                        int current = 0;
                        while ((current = bis.read()) != -1){
                            baf.append((byte)current);
                        }
                        // An empty 200 body gives a zero-length array, not null.
                        return baf.toByteArray();
                    default:
                        if (Log.isLoggable(LOGTAG, Log.WARN)) {
                            Log.w(LOGTAG, String.format("Unexpected response code: %s", service_response.getCode()));
                        }
                        throw new ServiceException(service_response.getCode(), "Unexpected response code");
				}
			} finally {
				service_response.free();
			}
		} catch (MalformedURLException e) {
			if (Log.isLoggable(LOGTAG, Log.ERROR)) {
				Log.e(LOGTAG, "Unexpected exception: MalformedURLException", e);
			}
			throw new ServiceException("Unexpected exception: MalformedURLException", e);
		} catch (IOException e) {
			if (Log.isLoggable(LOGTAG, Log.ERROR)) {
				Log.e(LOGTAG, "Unexpected exception: IOException", e);
			}
			throw new ServiceException("Unexpected exception: IOException", e);
		} catch (URISyntaxException e) {
            if (Log.isLoggable(LOGTAG, Log.ERROR)) {
                Log.e(LOGTAG, "Unexpected exception: IOException", e);
            }
            throw new ServiceException("Unexpected exception: IOException", e);
        }
	}

	/**
	 * Execute a rest service and return the result as JSON array.
	 * @param request_method Request method (as defined in RestClient.RequestMethod). i.e. GET, POST...
	 * @param service_url    Entire URL to invoke.
	 * @param params         Parameters to pass (URLEncoded).
	 * @param template       If the response is parsable as a JSON, it represent the element type.
	 * @return               List of deserialized template objects
	 * @throws ServiceException
	 */
	protected <T> List<T> executeArray(RestClient.RequestMethod request_method, String service_url, String params, Class<T> template) throws ServiceException {
		try {
			System.out.println(String.format("Service request %s: %s\nParams: %s", request_method.toString(), service_url, params));
			RestClient.Response service_response = mRestClient.execute(request_method, service_url, params, mHeaders);
			try {
				switch (service_response.getCode()) {
                    case HttpStatus.SC_OK:
                        // As in execute, a null template skips reading the body and returns null
                        // on 200.
                        if (template == null)
                            return null;
                        InputStream is = new BufferedInputStream(service_response.getInputStream());
                        String response_str = IO.convertStreamToString(is);
                        System.out.println(String.format("Service response: %s", response_str ));
                        JSONArray response_json = new JSONArray(response_str);
                        // The body must be a top-level JSON array. Each element is deserialized as
                        // template and collected into a LinkedList.
                        return JSONSerializer.getInstance().fromJSON(response_json, LinkedList.class, template);
                    default:
                        if (Log.isLoggable(LOGTAG, Log.WARN)) {
                            Log.w(LOGTAG, String.format("Unexpected response code: %s", service_response.getCode()));
                        }
                        throw new ServiceException(service_response.getCode(), "Unexpected response code");
				}
			} catch (JSONException e) {
				if (Log.isLoggable(LOGTAG, Log.ERROR)) {
					Log.e(LOGTAG, "Unexpected exception: JSONException", e);
				}
				throw new ServiceException("Unexpected exception: JSONException", e);
			} catch (JSONSerializerException e) {
				if (Log.isLoggable(LOGTAG, Log.ERROR)) {
					Log.e(LOGTAG, "Unexpected exception: JSONSerializerException", e);
				}
				throw new ServiceException("Unexpected exception: JSONSerializerException", e);
			} finally {
				service_response.free();
			}
		} catch (MalformedURLException e) {
			if (Log.isLoggable(LOGTAG, Log.ERROR)) {
				Log.e(LOGTAG, "Unexpected exception: MalformedURLException", e);
			}
			throw new ServiceException("Unexpected exception: MalformedURLException", e);
		} catch (IOException e) {
			if (Log.isLoggable(LOGTAG, Log.ERROR)) {
				Log.e(LOGTAG, "Unexpected exception: IOException", e);
			}
			throw new ServiceException("Unexpected exception: IOException", e);
		} catch (URISyntaxException e) {
            if (Log.isLoggable(LOGTAG, Log.ERROR)) {
                Log.e(LOGTAG, "Unexpected exception: IOException", e);
            }
            throw new ServiceException("Unexpected exception: IOException", e);
        }
	}
}
