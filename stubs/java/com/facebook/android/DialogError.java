// Stand-in for the Facebook SDK's DialogError: the sign-in dialog could not be shown or completed.
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
