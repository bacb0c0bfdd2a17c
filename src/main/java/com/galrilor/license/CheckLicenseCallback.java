package com.galrilor.license;

/**
 * Callback for the license checking code.
 * <p>
 * Implement this interface if you would like to get notified of the outcome of license
 * checking.
 * <ul>
 * <li>Call one of the {@link LicenseManager#checkLicense(android.app.Activity, CheckLicenseCallback)} or
 * {@link LicenseManager#checkLicense(android.app.Activity, boolean, CheckLicenseCallback)}
 * methods on your {@link LicenseManager} instance, passing in a CheckLicenseCallback instance.  In
 * this case, when the result of the license check arrives, you will be notified
 * via your own instance.  You can then take the appropriate action, either by gracefully exiting,
 * granting functionality or by graying out features, etc.
 * </ul>
 */
public interface CheckLicenseCallback {
    /**
     * Called with the result of a license check.
     * 
     * @param pMethod the license check result
     */
    void licenseResult(int pMethod);

    /**
     * Called if an error occurred during licensing verification. The enclosed {@link LicenseException}
     * provides additional information about what exactly was the problem.
     * 
     * @param pMethod the license check result
     * @param pLicenseException the exception that cause this {@link #licenseError(int, LicenseException)} call.
     */
    void licenseError(final int pMethod, final LicenseException pLicenseException);
}
