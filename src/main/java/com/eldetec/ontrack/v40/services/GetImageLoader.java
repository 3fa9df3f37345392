package com.eldetec.ontrack.v40.services;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.eldetec.ontrack.v40.factory.AsyncResult;
import com.torvifen.lib.net.RestClient;

/**
 * Downloads an image in the background. Delivers its bytes, or the exception that stopped it; a
 * delivered result is kept and delivered again on a later start.
 */
public class GetImageLoader extends AsyncTaskLoader<AsyncResult<byte[]>> {
	private final String mUrl;
	private AsyncResult<byte[]> mResult;

	public GetImageLoader(Context context, String url) {
		super(context);
		mUrl = url;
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
	public AsyncResult<byte[]> loadInBackground() {
		try {
			return new AsyncResult<byte[]>(new Services(getContext(), new RestClient()).getImage(mUrl));
		} catch (Exception e) {
			return new AsyncResult<byte[]>(e);
		}
	}

	@Override
	public void deliverResult(AsyncResult<byte[]> data) {
		mResult = data;
		super.deliverResult(data);
	}
}
