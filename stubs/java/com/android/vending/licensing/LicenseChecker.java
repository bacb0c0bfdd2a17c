// Stand-in for the market licensing library's LicenseChecker: no licence server is reached and
// every check is refused through the callback's dontAllow().
package com.android.vending.licensing;

public class LicenseChecker {

	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow();
	}

	public synchronized void onDestroy() {
	}
}
