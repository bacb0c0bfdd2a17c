/*
 * Checks that carol can send a file from her chat or conference screen: the file is picked in the
 * file browser, uploaded to the file-transfer server, and its link shows up as a message at dave.
 * Before each test a FileTransferServer is started, carol and dave are signed in, a 3000-byte file
 * is written to external storage, and the reported free memory is set just high enough for that
 * file. sendFile walks the browser dialog to the file, and received polls dave's rows until the
 * expected count is reached. Teardown stops the server and restores the purchase flag inside the
 * callback given to Host.stopService.
 */
package com.raltelin.androidim.freelite.ui;

import static com.raltelin.androidim.freelite.Host.last;
import static com.raltelin.androidim.freelite.Host.next;
import static com.raltelin.androidim.freelite.ui.ConferenceJobsTest.CAROL;
import static com.raltelin.androidim.freelite.ui.ConferenceJobsTest.DAVE;
import static com.raltelin.androidim.freelite.ui.ConferenceJobsTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltelin.androidim.freelite.Host;
import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.stubs.filetransfer.FileTransferServer;
import com.raltelin.androidim.freelite.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * File transfer from carol's chat and conference screens: the file is picked in the file browser,
 * uploaded to the file-transfer server and its link arrives at dave as a message.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferJobsTest {

	/**
	 * Holds the static Config.isPurchased as it was before the test, so any change made while the
	 * test runs does not carry over to later tests.
	 */
	private boolean purchased;

	private FileTransferServer server;

	private Activity accounts;

	private File file;

	/**
	 * The file's size sets the memory limit: 25 × 3000 = 75000 bytes free is just enough, and the
	 * refusal test uses 74999.
	 */
	private byte[] data = new byte[3000];

	@Before
	public void signIn() throws Exception {
		purchased = Config.isPurchased;
		server = FileTransferServer.start();
		accounts = ConferenceJobsTest.signInCarolAndDave();
		Arrays.fill(data, (byte) 'x');
		// The space in the name shows up unchanged in the chat's "Sending photo 1.jpg" label.
		file = new File(Environment.getExternalStorageDirectory(), "photo 1.jpg");
		Files.write(file.toPath(), data);
		// just enough: a file may take a 25th of the free memory
		memory(25L * data.length);
	}

	@After
	public void signOut() throws Exception {
		Host.stopService(() -> {
			server.stop();
			Config.isPurchased = purchased;
		});
	}

	/** The memory the phone says is free. */
	private static void memory(long argBytes) {
		// The MemoryInfo is handed to the shadow ActivityManager, so app code that asks the
		// activity service for memory info gets this availMem.
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.availMem = argBytes;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
	}

	/** Carol's chat with dave, opened from the contacts list. */
	private MessageActivity chat() {
		ContactsListActivity contacts = Host.contacts(accounts);
		// Tapping dave's row starts the chat, and next returns that started MessageActivity.
		Host.tap((ListView) contacts.findViewById(R.id.contactlistview), DAVE);
		return next(contacts, MessageActivity.class);
	}

	/** The screen's send-file item, the browser source, then through the folders from the top to the file. */
	private void sendFile(Activity argScreen) {
		argScreen.onOptionsItemSelected(new RoboMenuItem(R.id.send_file));
		// The send-file item opens a chooser dialog first; its browser button opens the file
		// browser as the newest dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_browser).performClick();
		Dialog browser = ShadowDialog.getLatestDialog();
		// Home resets the browser to the top folder, so the walk below always starts from there.
		browser.findViewById(R.id.btn_home).performClick();
		ListView list = find(browser.getWindow().getDecorView(), FileBrowserListView.class);
		LinkedList<File> steps = new LinkedList<File>();
		// Collects the path from the top down, stopping before the root, whose parent is null; for
		// /a/b/photo 1.jpg the steps are /a, /a/b and /a/b/photo 1.jpg.
		for (File step = file; step.getParentFile() != null; step = step.getParentFile())
			steps.addFirst(step);
		for (File step : steps) {
			// The adapter is read again on each step, because clicking a folder replaces the
			// entries the list shows.
			ListAdapter adapter = list.getAdapter();
			int i = 0;
			while (!step.equals(adapter.getItem(i)))
				i++;
			list.performItemClick(adapter.getView(i, null, list), i, i);
		}
	}

	/** The link dave has received as the newest message of the kind, once there are that many. */
	private static String received(Uri argMessages, int argCount) throws Exception {
		// Waits for the exact count of rows for user dave from contact carol that carol sent, so
		// an earlier message cannot satisfy a later call.
		Host.waitFor("message " + argCount + " at dave", 20,
				() -> Host.count(argMessages, "userid=? and contactjid=? and isbyuser=0", DAVE, CAROL) == argCount);
		return last(argMessages, "messagebody", "userid=? and contactjid=? and isbyuser=0", DAVE, CAROL);
	}

	@Test
	public void fileFromTheChatArrivesAsLinkAndOnceStoredIsNotUploadedAgain() throws Exception {
		MessageActivity chat = chat();
		sendFile(chat);
		// The label is checked right after the pick, before the upload has finished.
		assertEquals("Sending photo 1.jpg", ((TextView) chat.findViewById(R.id.filename)).getText().toString());
		String link = received(DataProvider.Message.CONTENT_URI, 1);
		assertArrayEquals(data, FileTransferServer.fetch(link));
		// Carol's own outgoing row must hold the same link that dave received.
		assertEquals(link, last(DataProvider.Message.CONTENT_URI, "messagebody", "userid=? and isbyuser=1", CAROL));
		assertEquals("File sent", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, chat.findViewById(R.id.progressbar_inflated).getVisibility());
		// the server knows the file by its size, checksum and name, and answers its link at once
		sendFile(chat);
		// A second send of the same file must bring back the identical link.
		assertEquals(link, received(DataProvider.Message.CONTENT_URI, 2));
	}

	@Test
	public void aPhotoThatComesBackWithoutItsFileSendsNothing() throws Exception {
		// Storage is reported as mounted so the camera choice goes ahead and starts the capture
		// intent.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MessageActivity chat = chat();
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.send_file));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera).performClick();
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// An OK result with an empty Intent gives the screen no photo file to send.
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// A null progress bar means the upload view was never inflated, so no send started.
		assertNull(chat.findViewById(R.id.progressbar_inflated));
	}

	@Test
	public void fileFromTheConferenceArrivesAsConferenceMessage() throws Exception {
		// join returns the conference screens with carol's first.
		ConferenceActivity carols = ConferenceJobsTest.join(accounts)[0];
		sendFile(carols);
		assertArrayEquals(data, FileTransferServer.fetch(received(DataProvider.ConferenceMessage.CONTENT_URI, 1)));
	}

	@Test
	public void fileOverA25thOfTheFreeMemoryIsRefused() throws Exception {
		// One byte under the limit: 74999 is less than 25 × 3000.
		memory(25L * data.length - 1);
		MessageActivity chat = chat();
		sendFile(chat);
		Host.waitFor("the refusal", 20, () -> "Not enough memory to send the file".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.INVISIBLE, chat.findViewById(R.id.progressbar_inflated).getVisibility());
		// Carol has no message row at all, so nothing went out, not even a partial send.
		assertNull(last(DataProvider.Message.CONTENT_URI, "messagebody", "userid=?", CAROL));
	}
}
