// Stand-in for the Facebook SDK's FacebookError: an error answered by the (absent) Facebook service.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
