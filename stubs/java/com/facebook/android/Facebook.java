// Stand-in for the Facebook SDK's Facebook sign-in client: no Facebook service can be reached here,
// so nobody is ever signed in, authorize answers through the listener's onError, and request
// answers "not signed in".
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class Facebook {

	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		listener.onError(new DialogError("Facebook sign-in is not available"));
	}

	public String logout(Context context) throws IOException {
		return "true";
	}

	public String request(String graphPath) throws IOException {
		return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"not signed in\"}}";
	}

	public String getAccessToken() {
		return null;
	}

	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
