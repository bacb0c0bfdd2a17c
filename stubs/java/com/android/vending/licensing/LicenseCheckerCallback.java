// Stand-in for the market licensing library's LicenseCheckerCallback: the answers a licence check can give.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

	public void allow();

	public void dontAllow();

	public void applicationError(ApplicationErrorCode errorCode);

	public enum ApplicationErrorCode {
		NOT_MARKET_MANAGED
	}
}
