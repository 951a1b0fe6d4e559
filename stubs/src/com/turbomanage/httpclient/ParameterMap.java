// Stand-in for basic-http-client's ParameterMap (turbomanage), written anew: the query parameters
// of a request, in insertion order.
package com.turbomanage.httpclient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class ParameterMap extends LinkedHashMap<String, String> {

	/** The parameters as a URL-encoded query string, without the leading '?'. */
	public String urlEncode() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				if (entry.getValue() != null) {
					sb.append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
