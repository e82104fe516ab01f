/*
 * Tests the folder chooser and the labels screen against a main activity started by start. The
 * chooser test builds a temporary tree and walks it through list clicks. It checks that Select's
 * folder reaches FileFolder via onActivityResult and is read back by a new main activity. The
 * labels test edits fields and checks that back copies them into texts and storage.
 */
package selmeno.apps.comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class ScreensTest extends AppCase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	String row(ListView list, int position) {
		// Reads the text entry of the row map that FileDialog.row builds.
		return (String) ((java.util.Map<?, ?>) list.getAdapter().getItem(position)).get("text");
	}

	@Test
	public void folderChooserPicksAFolderThatTheSettingsKeep() throws Exception {
		File root = folder.getRoot();
		File photos = folder.newFolder("photos");
		File gone = folder.newFolder("zgone");
		folder.newFile("notes.txt");
		start();
		// Set after start so the chooser opens in root rather than wherever start left FileFolder.
		ComicsCameraActivity.FileFolder = root.getPath();

		FileDialog dialog = Robolectric.buildActivity(FileDialog.class).setup().get();
		ListView list = dialog.getListView();
		// Three rows: .., photos and zgone; notes.txt is a file and is left out.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("..", row(list, 0));
		assertEquals("photos", row(list, 1));

		// A folder that can't be read shows the alert and the list stays.
		gone.delete();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Position 2 is zgone, now deleted, so canRead fails.
		list.performItemClick(null, 2, 2);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(((TextView) dialog.findViewById(R.id.path)).getText().toString().endsWith(root.getPath()));

		list.performItemClick(null, 1, 1);
		assertTrue(((TextView) dialog.findViewById(R.id.path)).getText().toString().endsWith(photos.getPath()));
		dialog.findViewById(R.id.fdButtonSelect).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(dialog).getResultCode());
		assertEquals(photos.getPath(), FileDialog.fileName);

		// Request code 100 with RESULT_OK copies FileDialog.fileName into FileFolder.
		main.onActivityResult(100, Activity.RESULT_OK, null);
		assertEquals(photos.getPath(), ComicsCameraActivity.FileFolder);
		ComicsCameraActivity.FileFolder = "";
		// A fresh main activity restores the folder from what was stored, after FileFolder was
		// cleared.
		Robolectric.buildActivity(ComicsCameraActivity.class).setup();
		assertEquals(photos.getPath(), ComicsCameraActivity.FileFolder);
	}

	@Test
	public void quitEndsTheChooserWithoutAFolder() {
		start();
		FileDialog dialog = Robolectric.buildActivity(FileDialog.class).setup().get();
		dialog.findViewById(R.id.fdButtonQuit).performClick();
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(dialog).getResultCode());
		main.onActivityResult(100, Activity.RESULT_CANCELED, null);
		// RESULT_CANCELED leaves FileFolder as resetStatics set it.
		assertEquals("", ComicsCameraActivity.FileFolder);
	}

	@Test
	public void labelsScreenEditsTheTexts() {
		start();
		LabelsActivity labels = Robolectric.buildActivity(LabelsActivity.class).setup().get();
		assertEquals("Welcome", ((EditText) labels.findViewById(R.id.editLHeader)).getText().toString());
		assertEquals("BOOM!!!", ((EditText) labels.findViewById(R.id.editBig)).getText().toString());
		((EditText) labels.findViewById(R.id.editrBalloon3)).setText("See you");
		((EditText) labels.findViewById(R.id.editBig)).setText("POW");

		// Cleared so the check below shows that back set it.
		ViewRenderer.initBang = false;
		back(labels);
		assertTrue(labels.isFinishing());
		assertEquals("See you", main.texts[7]);
		// Unlike in the text editor test, the value is stored by the time back returns.
		assertEquals("POW", stored("texts9"));
		assertTrue(ViewRenderer.initBang);
	}
}
