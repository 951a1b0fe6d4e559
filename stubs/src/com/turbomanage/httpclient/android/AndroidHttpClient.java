// Stand-in for basic-http-client's AndroidHttpClient (turbomanage), written anew: a GET on
// baseUrl + path + query through HttpURLConnection, run on its own thread, retried up to
// maxRetries times on IOException; the callback is told on the main thread.
package com.turbomanage.httpclient.android;

import android.os.Handler;
import android.os.Looper;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AndroidHttpClient {

	private static final int TIMEOUT_MILLIS = 10000;

	private final String mBaseUrl;
	private int mMaxRetries;

	public AndroidHttpClient(String baseUrl) {
		mBaseUrl = baseUrl;
	}

	public void setMaxRetries(int maxRetries) {
		mMaxRetries = maxRetries;
	}

	public ParameterMap newParams() {
		return new ParameterMap();
	}

	public void get(String path, ParameterMap params, final AsyncCallback callback) {
		String query = params == null ? "" : params.urlEncode();
		final String url = mBaseUrl + path + (query.length() > 0 ? "?" + query : "");
		new Thread(new Runnable() {
			@Override
			public void run() {
				IOException error = null;
				for (int attempt = 0; attempt <= mMaxRetries; attempt++) {
					try {
						deliver(callback, doGet(url), null);
						return;
					} catch (IOException e) {
						error = e;
					}
				}
				deliver(callback, null, error);
			}
		}, "AndroidHttpClient").start();
	}

	private static HttpResponse doGet(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			return new HttpResponse(url, status, body.toByteArray());
		} finally {
			connection.disconnect();
		}
	}

	private static void deliver(final AsyncCallback callback, final HttpResponse response, final Exception error) {
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (response != null) {
					callback.onComplete(response);
				} else {
					callback.onError(error);
				}
			}
		});
	}
}
