package com.eldetec.ontrack.v40.promptemail;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.eldetec.ontrack.v40.factory.AsyncResult;
import com.eldetec.ontrack.v40.gen.entity.EMailSendRequest;
import com.eldetec.ontrack.v40.gen.entity.EMailSendResponse;
import com.eldetec.ontrack.v40.services.Services;
import com.torvifen.lib.net.RestClient;

/**
 * Sends the e-mail enrolment request in the background. Delivers the response, or the exception
 * that stopped it; a delivered result is kept and delivered again on a later start.
 */
public class LoginLoader extends AsyncTaskLoader<AsyncResult<EMailSendResponse>> {
	private final EMailSendRequest mRequest;
	private AsyncResult<EMailSendResponse> mResult;
	/** Set by OptOutActivity: the request goes to Services.optout instead of login. */
	public boolean optout;

	public LoginLoader(Context context, EMailSendRequest rqst) {
		super(context);
		mRequest = rqst;
	}

	@Override
	protected void onStartLoading() {
		if (mResult != null) {
			deliverResult(mResult);
		} else {
			forceLoad();
		}
	}

	@Override
	public AsyncResult<EMailSendResponse> loadInBackground() {
		try {
			Services services = new Services(getContext(), new RestClient());
			return new AsyncResult<EMailSendResponse>(optout ? services.optout(mRequest) : services.login(mRequest));
		} catch (Exception e) {
			return new AsyncResult<EMailSendResponse>(e);
		}
	}

	@Override
	public void deliverResult(AsyncResult<EMailSendResponse> data) {
		mResult = data;
		super.deliverResult(data);
	}
}
