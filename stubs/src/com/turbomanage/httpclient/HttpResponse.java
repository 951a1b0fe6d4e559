// Stand-in for basic-http-client's HttpResponse (turbomanage), written anew: the status and body
// of a completed request.
package com.turbomanage.httpclient;

import java.nio.charset.StandardCharsets;

public class HttpResponse {

	private final String mUrl;
	private final int mStatus;
	private final byte[] mBody;

	public HttpResponse(String url, int status, byte[] body) {
		mUrl = url;
		mStatus = status;
		mBody = body;
	}

	public String getUrl() {
		return mUrl;
	}

	public int getStatus() {
		return mStatus;
	}

	public byte[] getBody() {
		return mBody;
	}

	public String getBodyAsString() {
		return mBody == null ? null : new String(mBody, StandardCharsets.UTF_8);
	}
}
