package com.raltelin.androidim.freelite.protocol.msn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.raltelin.androidim.freelite.stubs.msn.MsnServer;

import java.util.Random;

import org.junit.Test;

/**
 * The MSNP11 answer MSNSession sends with QRY, against the stand-in server's own computation of
 * it from the algorithm.
 */
public class ChallengeResponseTest {
	private static final String ID = "PRODUCT_ID_PLACEHOLDER", KEY = "PRODUCT_KEY_PLACEHOLDER";

	/** Challenges of 18 to 25 digits give every padding of challenge and id, from 8 zeros to 1. */
	@Test
	public void answerIsTheOneTheServerChecks() throws Exception {
		Random random = new Random(11);
		for (int length = 18; length <= 25; length++) {
			StringBuilder challenge = new StringBuilder();
			for (int i = 0; i < length; i++) {
				challenge.append(random.nextInt(10));
			}
			String answer = MSNSession.createChallengeResponse(challenge.toString(), KEY, ID);
			assertTrue(answer, answer.matches("[0-9a-f]{32}"));
			assertEquals(MsnServer.challengeAnswer(challenge.toString(), ID, KEY), answer);
		}
	}

	@Test
	public void answerDependsOnTheProductKey() throws Exception {
		assertNotEquals(MsnServer.challengeAnswer("22210219642164014968", ID, KEY),
				MSNSession.createChallengeResponse("22210219642164014968", KEY + "X", ID));
	}
}
