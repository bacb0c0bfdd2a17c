package com.raltelin.androidim.freelite.protocol.facebook;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * HTTP for FacebookSession. One client per session keeps the session's cookies between requests.
 */
public class FacebookUtils {

	public static HttpClient initialise() {
		return new DefaultHttpClient();
	}

	/**
	 * Returns the body of the page at argUrl, or null when the answer has none.
	 */
	public static String httpGet(HttpClient argClient, String argUrl) throws IOException {
		return execute(argClient, new HttpGet(argUrl));
	}

	/**
	 * Posts argParams form-encoded (UTF-8) to argUrl and returns the answer's body, or null when
	 * it has none.
	 */
	public static String httpPost(HttpClient argClient, String argUrl, List<NameValuePair> argParams) throws IOException {
		HttpPost post = new HttpPost(argUrl);
		post.setEntity(new UrlEncodedFormEntity(argParams, "UTF-8"));
		return execute(argClient, post);
	}

	private static String execute(HttpClient argClient, HttpUriRequest argRequest) throws IOException {
		HttpResponse response = argClient.execute(argRequest);
		HttpEntity entity = response.getEntity();
		return (entity == null) ? null : EntityUtils.toString(entity, "UTF-8");
	}
}
