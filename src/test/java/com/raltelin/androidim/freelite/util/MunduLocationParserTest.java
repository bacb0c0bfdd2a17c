package com.raltelin.androidim.freelite.util;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.raltelin.androidim.freelite.protocol.ProtocolConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a location message reads: its type, and degrees as microdegrees in either form. */
@RunWith(RobolectricTestRunner.class)
public class MunduLocationParserTest {

	@After
	public void forgetFix() {
		MunduLocationLocator.location = null;
	}

	/** The locator writes decimal degrees and degrees, minutes, seconds in turn; both read back to the fix, south and west too. */
	@Test
	public void readsBothFormsTheLocatorWrites() throws Exception {
		Location fix = new Location("gps");
		fix.setLatitude(-33.8675);
		fix.setLongitude(151.2070);
		MunduLocationLocator.location = fix;
		MunduLocationParser parser = new MunduLocationParser();
		for (int form = 0; form < 2; form++) {
			parser.parse(MunduLocationLocator.getLocationMessage());
			assertEquals(MunduLocationParser.RESULT, parser.getType());
			assertEquals(-33867500, parser.getLatitude(), 1);
			assertEquals(151207000, parser.getLongitude(), 1);
		}
	}

	/** Seconds count as fractions of a degree and are cut, not rounded; a request after a result reads as a request. */
	@Test
	public void readsSecondsAndRequests() throws Exception {
		MunduLocationParser parser = new MunduLocationParser();
		parser.parse("<mundu ver='1.0' deviceid='2.0' type='result'><loc rc='1'><la d='19' m='7' s='37.124374'/>"
				+ "<lo d='72' m='52' s='31.116'/><alt></alt><info></info></loc></mundu>");
		assertEquals(19126978, parser.getLatitude());
		assertEquals(72875310, parser.getLongitude());
		parser.parse(ProtocolConstants.BUDDY_LOCATION);
		assertEquals(MunduLocationParser.GET, parser.getType());
	}
}
