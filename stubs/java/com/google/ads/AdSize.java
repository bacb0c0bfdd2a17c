// Stand-in for the ads library's AdSize (com.google.ads): only the banner size the screens use.
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();
}
