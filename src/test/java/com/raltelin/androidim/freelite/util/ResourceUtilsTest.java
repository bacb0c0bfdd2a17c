/*
 * Checks fixed cases against ResourceUtils, Base64 and MD5Digest: account and contact names per
 * numeric service code, refusal of blank fields with a toast, and RC4, Base64 and MD5 against
 * known outputs.
 */
package com.raltelin.androidim.freelite.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the account and contact screens, the provider, the licence and the MSN/file-transfer code rest on. */
@RunWith(RobolectricTestRunner.class)
public class ResourceUtilsTest {

	@Test
	public void accountAndContactNamesFollowTheirServicesRules() {
		// every service: no spaces, one '@' with text on both sides
		for (String bad : new String[] { "", "al ice", "@host.com", "alice@", "a@b@host.com" }) {
			// Each bad name fails both as an account under code 1 and as a contact under code 5.
			assertFalse(bad, ResourceUtils.validateAccountNameJID(bad, 1));
			assertFalse(bad, ResourceUtils.validateContactNameJID(bad, 5));
		}
		// accounts: only MSN needs its domain, and one with a dot after the '@'
		assertTrue(ResourceUtils.validateAccountNameJID("alice", 4));
		assertTrue(ResourceUtils.validateAccountNameJID("alice@jabber.org", 4));
		// Under code 2 a name needs a domain, and the domain needs a dot with text before it; code
		// 4 accepts a bare name.
		assertFalse(ResourceUtils.validateAccountNameJID("erin", 2));
		assertFalse(ResourceUtils.validateAccountNameJID("erin@hotmail", 2));
		assertFalse(ResourceUtils.validateAccountNameJID("erin@.com", 2));
		assertTrue(ResourceUtils.validateAccountNameJID("erin@hotmail.com", 2));
		// contacts: MSN, GTalk and Jabber need the domain, Yahoo and AIM don't
		for (int service : new int[] { 2, 3, 4 }) {
			assertFalse(ResourceUtils.validateContactNameJID("bob", service));
			assertTrue(ResourceUtils.validateContactNameJID("bob@host.org", service));
		}
		assertTrue(ResourceUtils.validateContactNameJID("bob", 1));
	}

	@Test
	public void aBlankFieldIsRefusedWithItsMessage() {
		// Null, empty and whitespace-only input are all refused alike.
		for (String blank : new String[] { null, "", "   " }) {
			// The reset ensures the toast read next comes from this call.
			ShadowToast.reset();
			assertFalse(ResourceUtils.validateFieldAgainstBlankEntry(RuntimeEnvironment.getApplication(), "enter a name", blank));
			assertEquals("enter a name", ShadowToast.getTextOfLatestToast());
		}
		ShadowToast.reset();
		// Surrounding spaces do not make an entry blank, and success shows no toast.
		assertTrue(ResourceUtils.validateFieldAgainstBlankEntry(RuntimeEnvironment.getApplication(), "enter a name", " a "));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void rc4Base64AndMd5GiveTheKnownValues() {
		byte[] cipher = ResourceUtils.rc4Encode("Plaintext".getBytes(), "Key".getBytes());
		assertEquals("bbf316e8d940af0ad3", MD5Digest.toHex(cipher));
		// RC4 XORs a keystream, so encoding again with the same key restores the plaintext.
		assertEquals("Plaintext", new String(ResourceUtils.rc4Encode(cipher, "Key".getBytes())));

		// The five bytes fill one full group and one two-byte group, giving eight characters with
		// a single '=' pad.
		assertEquals("Zm9vYmE=", new String(Base64.encode("fooba".getBytes())));
		// The newline inside the input is skipped when decoding.
		assertEquals("fooba", new String(Base64.decode("Zm9v\nYmE=".getBytes())));
		assertArrayEquals(cipher, Base64.decode(Base64.encode(cipher)));

		MD5Digest md5 = new MD5Digest();
		byte[] data = "xabcx".getBytes();
		// Offset 1 and length 3 digest only "abc", whose MD5 is the expected hex.
		md5.update(data, 1, 3);
		byte[] digest = new byte[16];
		assertEquals(16, md5.doFinal(digest, 0));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Digest.toHex(digest));
	}
}
