/*
 * Tests ArchiveWriter.exportArchive under Robolectric. Messages go in through the DataProvider
 * content resolver or as a hand-built MatrixCursor, and an Intent carries the view level and day.
 * waitForText then polls the expected file under the external-storage archive until it holds the
 * exact text. The expected paths show the layout root/Jabber/account/contact/date.txt, with one
 * line per message of the form "time - sender - body".
 */
package com.raltelin.androidim.freelite.util;

import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Environment;

import com.raltelin.androidim.freelite.Host;
import com.raltelin.androidim.freelite.db.DataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** How the archive export names its files and writes its lines. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveWriterTest {

	private static final String ERIN = "erin@jabber.org", ONEIL = "o'neil@jabber.org";

	/**
	 * Every expected path is built under this folder; the last test looks in its parent for a file
	 * that escaped it.
	 */
	private final File root = new File(Environment.getExternalStorageDirectory(), "mundumsgr/archive");

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * The tests use level 0 with a null day for a full export, and level 2 with one day for a
	 * single day's export.
	 */
	private static Intent level(int argLevel, String argDay) {
		return new Intent().putExtra("viewLevel", argLevel).putExtra("day", argDay);
	}

	/**
	 * Each row is stored as ERIN's account talking with ONEIL under service code 4. When argByUser
	 * is true ERIN is the sender, otherwise ONEIL, as the expected lines show.
	 */
	private void message(boolean argByUser, String argBody, String argTime) {
		ContentValues values = new ContentValues();
		values.put("userservice", 4);
		values.put("userid", ERIN);
		values.put("contactjid", ONEIL);
		values.put("isbyuser", argByUser);
		values.put("messagebody", argBody);
		values.put("time", argTime);
		resolver.insert(DataProvider.Message.CONTENT_URI, values);
	}

	private static void waitForText(File argFile, String argText) throws Exception {
		// The whole text must match, not a prefix, so a leftover or repeated line fails. Polling
		// covers a file that is not written yet or is only partly written.
		Host.waitFor(argFile + " holding " + argText, 5,
				() -> argFile.exists() && argText.equals(new String(Files.readAllBytes(argFile.toPath()), "UTF-8")));
	}

	/**
	 * Builds the rows directly, bypassing the provider. Every row is by the user at 10:00:00, so
	 * only the bodies differ.
	 */
	private static MatrixCursor chat(String argBuddy, String... argBodies) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "userservice", "userid", "contactjid", "isbyuser", "time", "messagebody" });
		for (String body : argBodies)
			cursor.addRow(new Object[] { 4, ERIN, argBuddy, 1, "2024-05-01 10:00:00", body });
		return cursor;
	}

	/** A full export writes one file per day of each contact, a line per message naming who wrote it. */
	@Test
	public void fullExportWritesEachDayToItsOwnFile() throws Exception {
		message(true, "hi", "2024-05-01 10:00:00");
		message(false, "hello", "2024-05-01 10:01:00");
		message(true, "again", "2024-05-02 09:00:00");
		message(false, "bye", "2024-05-03 18:00:00");
		// The cursor selects only the row with _id 1, yet all four messages are expected. A
		// level-0 export must therefore fetch the rest through the resolver it is passed.
		new ArchiveWriter().exportArchive(resolver.query(DataProvider.Message.CONTENT_URI, null, "_id=1", null, null), level(0, null), resolver);
		File contact = new File(root, "Jabber/" + ERIN + "/" + ONEIL);
		// The two messages of 2024-05-01 share one file in time order.
		waitForText(new File(contact, "2024-05-01.txt"), "10:00:00 - " + ERIN + " - hi\n10:01:00 - " + ONEIL + " - hello\n");
		waitForText(new File(contact, "2024-05-02.txt"), "09:00:00 - " + ERIN + " - again\n");
		waitForText(new File(contact, "2024-05-03.txt"), "18:00:00 - " + ONEIL + " - bye\n");
	}

	/** Exporting a day again replaces its file, and a contact name climbing out of the archive writes nothing. */
	@Test
	public void exportReplacesTheDayAndStaysInsideTheArchive() throws Exception {
		File day = new File(root, "Jabber/" + ERIN + "/" + ONEIL + "/2024-05-01.txt");
		new ArchiveWriter().exportArchive(chat(ONEIL, "first"), level(2, "2024-05-01"), resolver);
		waitForText(day, "10:00:00 - " + ERIN + " - first\n");
		// Only "second" and "third" are expected afterwards, so the earlier file is replaced
		// rather than appended to.
		new ArchiveWriter().exportArchive(chat(ONEIL, "second", "third"), level(2, "2024-05-01"), resolver);
		waitForText(day, "10:00:00 - " + ERIN + " - second\n10:00:00 - " + ERIN + " - third\n");
		// From root/Jabber/ERIN, the contact "../../../out" climbs to root's parent, so an
		// unchecked path would create mundumsgr/out.
		new ArchiveWriter().exportArchive(chat("../../../out", "leak"), level(2, "2024-05-01"), resolver);
		assertFalse(new File(root.getParentFile(), "out").exists());
	}
}
