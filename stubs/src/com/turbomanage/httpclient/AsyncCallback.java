// Stand-in for basic-http-client's AsyncCallback (turbomanage), written anew: told the response of
// an asynchronous request, or the error that ended it after all retries.
package com.turbomanage.httpclient;

public abstract class AsyncCallback {

	public abstract void onComplete(HttpResponse httpResponse);

	public void onError(Exception e) {
	}
}
