package com.raltelin.androidim.freelite.protocol.msn;

import static org.junit.Assert.assertEquals;

import com.raltelin.androidim.freelite.util.MunduAnalytics;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * How the notification connection's MSNPacketValidator and the switchboard's
 * MessagePacketValidator cut what one read brings into packets.
 */
public class PacketValidatorTest {
	private boolean devMode;

	/** MessagePacketValidator logs through android.util.Log, which has no host outside Robolectric. */
	@Before
	public void quiet() {
		devMode = MunduAnalytics.isDevMode;
		MunduAnalytics.isDevMode = false;
	}

	@After
	public void restore() {
		MunduAnalytics.isDevMode = devMode;
	}

	@Test
	public void commandsSplitOnCrlfAndAnUnfinishedOneWaits() {
		MSNPacketValidator validator = new MSNPacketValidator();
		assertEquals(Arrays.asList("VER 1 MSNP11 CVR0\r\n"), validator.validatePacket("VER 1 MSNP11 CVR0\r\nCVR 2 8.5"));
		assertEquals(Arrays.asList("CVR 2 8.5.1302\r\n"), validator.validatePacket(".1302\r\n"));
	}

	@Test
	public void ubxKeepsItsXmlPayloadEvenAcrossReads() {
		MSNPacketValidator validator = new MSNPacketValidator();
		assertEquals(Collections.emptyList(), validator.validatePacket("UBX bob@x.com 38\r\n"));
		assertEquals(Arrays.asList("UBX bob@x.com 38\r\n<Data><PSM>hi</PSM></Data>", "FLN a@x.com\r\n"),
				validator.validatePacket("<Data><PSM>hi</PSM></Data>\r\nFLN a@x.com\r\n"));
	}

	@Test
	public void linesOfThreeCharactersOrFewerAreDropped() {
		assertEquals(Arrays.asList("QNG 50\r\n"), new MSNPacketValidator().validatePacket("\r\nQNG 50\r\n\r\n"));
	}

	/** The last header field counts the payload's bytes; a MSG whose payload is unfinished waits whole. */
	@Test
	public void messagesAreCutByTheirByteLength() {
		String payload = "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nh\u00e9llo\r\nthere";
		String first = "MSG bob@x.com bob@x.com " + payload.getBytes().length + "\r\n" + payload;
		String second = "MSG ann@x.com ann@x.com 2\r\nok";
		MessagePacketValidator validator = new MessagePacketValidator();
		assertEquals(Arrays.asList(first), validator.validatePacket(first + second.substring(0, 28)));
		assertEquals(Arrays.asList(second), validator.validatePacket(second.substring(28)));
		// a header cut before its line end waits whole as well
		assertEquals(Collections.emptyList(), validator.validatePacket("MSG bob@x.com bob@x.com 1"));
		assertEquals(Arrays.asList("MSG bob@x.com bob@x.com 12\r\nhello there!"), validator.validatePacket("2\r\nhello there!"));
	}

	@Test
	public void otherSwitchboardLinesSplitOnCrlfAndAnUnfinishedOneWaits() {
		MessagePacketValidator validator = new MessagePacketValidator();
		assertEquals(Arrays.asList("JOI bob@x.com bob@x.com\r\n"), validator.validatePacket("JOI bob@x.com bob@x.com\r\nBYE al"));
		assertEquals(Arrays.asList("BYE alice@x.com\r\n"), validator.validatePacket("ice@x.com\r\n"));
		// a line whose CR and LF come in two reads stays one line
		assertEquals(Collections.emptyList(), validator.validatePacket("JOI carol@x.com carol@x.com\r"));
		assertEquals(Arrays.asList("JOI carol@x.com carol@x.com\r\n"), validator.validatePacket("\n"));
	}

	@Test
	public void aMessageAmongOtherCommandsInOneReadIsCutByItsLength() {
		String message = "MSG bob@x.com bob@x.com 12\r\nhello\r\nthere";
		assertEquals(Arrays.asList("JOI bob@x.com bob@x.com\r\n", message, "BYE bob@x.com\r\n"),
				new MessagePacketValidator().validatePacket("JOI bob@x.com bob@x.com\r\n" + message + "BYE bob@x.com\r\n"));
	}
}
