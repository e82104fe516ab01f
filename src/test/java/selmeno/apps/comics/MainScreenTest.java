/*
 * Drives the main screen end to end: the text editor, loading a picture through a picker result,
 * saving and scanning a comic, back, the watermark, and TakePicture's dated folders. Media answers
 * the app's MediaStore calls once it is created under MediaStore.AUTHORITY. Its static fields let
 * each test choose what a query returns and read what the app inserted.
 */
package selmeno.apps.comics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

public class MainScreenTest extends AppCase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The media provider: it holds one picture, the file at path under column (no row without a path), and takes what is added and scanned. */
	public static class Media extends ContentProvider {
		/**
		 * Static so the test can set them before the app queries the provider instance Robolectric
		 * made.
		 */
		static String path;
		static String column = MediaStore.Images.Media.DATA;
		static ContentValues added;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {column});
			// With path null the cursor has the column but no rows.
			if (path != null) cursor.addRow(new Object[] {path});
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			added = values;
			// The inserted values are kept for the test; the returned uri ends in /1.
			return Uri.withAppendedPath(uri, "1");
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// An empty Bundle answers every call.
			return new Bundle();
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void textEditorSavesAndRedrawsTheTexts() throws InterruptedException {
		start();
		tap("text");
		assertTrue(ComicsCameraActivity.isText);
		assertEquals(View.VISIBLE, main.textsSV.getVisibility());
		EditText header = (EditText) main.findViewById(R.id.editLHeader);
		assertEquals("Welcome", header.getText().toString());
		header.setText("Zap");
		((EditText) main.findViewById(R.id.editBig)).setText("POW");

		// Kept so the check after back can see the four label pictures replaced by new bitmaps.
		Bitmap[] before = {bitmap("toplabel"), bitmap("footer"), bitmap("g_balloon1"), bitmap("bang")};
		// With the editor open, back hides it and copies the fields into texts instead of
		// finishing.
		back(main);
		assertFalse(ComicsCameraActivity.isText);
		assertEquals(View.INVISIBLE, main.textsSV.getVisibility());
		assertFalse(main.isFinishing());
		assertEquals("Zap", main.texts[0]);
		frame();
		Bitmap[] after = {bitmap("toplabel"), bitmap("footer"), bitmap("g_balloon1"), bitmap("bang")};
		for (int i = 0; i < after.length; i++)
			assertNotSame(before[i], after[i]);
		// texts9 is the big text set through editBig above.
		awaitStored("texts9", "POW");
	}

	@Test
	public void textEditorWaitsForThePause() {
		start();
		tap("m_play");
		tap("text");
		// While the preview runs, the tap on text is ignored.
		assertFalse(ComicsCameraActivity.isText);
	}

	@Test
	public void loadedPictureBecomesTheStill() throws Exception {
		start();
		tap("m_load");
		ShadowActivity.IntentForResult pick = Shadows.shadowOf(main).getNextStartedActivityForResult();
		assertEquals(200, pick.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

		// A red left half and a blue right half, 100x50: stretched to 512x512.
		Bitmap picture = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		for (int y = 0; y < 50; y++)
			for (int x = 0; x < 50; x++) picture.setPixel(x, y, Color.RED);
		File file = folder.newFile("picture.png");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/1"));

		// A provider with no file path column, or no row, gives nothing to load.
		Media.path = file.getPath();
		Media.column = MediaStore.Images.Media.DISPLAY_NAME;
		Shadows.shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		Media.path = null;
		Media.column = MediaStore.Images.Media.DATA;
		Shadows.shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		// Neither result set fromFile, so the still is untouched.
		assertFalse(ViewRenderer.fromFile);

		Media.path = file.getPath();
		Shadows.shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		assertTrue(ViewRenderer.fromFile);
		frame();
		byte[] still = main.viewRenderer.out512.array();
		// Row 256, column 100 starts at byte (256 * 512 + 100) * 3 = 393516; column 100 of 512
		// maps to about 20 of 100, in the red half.
		assertArrayEquals(new byte[] {(byte) 255, 0, 0}, java.util.Arrays.copyOfRange(still, (256 * 512 + 100) * 3, (256 * 512 + 100) * 3 + 3));
		// Column 400 maps to about 78 of 100, in the blue half.
		assertArrayEquals(new byte[] {0, 0, (byte) 255}, java.util.Arrays.copyOfRange(still, (256 * 512 + 400) * 3, (256 * 512 + 400) * 3 + 3));
	}

	@Test
	public void saveWritesTheComicAndScansIt() throws InterruptedException {
		// The provider is created before start so it is in place for the save.
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		start();
		tap("m_save");
		frame();
		File[] saved = new File(Environment.getExternalStorageDirectory(), "ComicsCamera").listFiles();
		// Exactly one file means the save ran once for the single tap and frame.
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
		assertEquals(saved[0].getPath(), main.SCAN_PATH);
		assertEquals(saved[0].getAbsolutePath(), Media.added.getAsString(MediaStore.Images.ImageColumns.DATA));
		// The scan runs in the background, then opens the picture.
		Intent view = null;
		// Polls for the view intent up to three seconds, 100 ms apart.
		for (int i = 0; i < 30 && view == null; i++) {
			Thread.sleep(100);
			view = Shadows.shadowOf(main).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("file://" + saved[0].getPath(), view.getDataString());
	}

	@Test
	public void backStopsTheCameraAndCloses() {
		start();
		tap("m_play");
		assertTrue(CamLayer.isPreviewRunning);
		back(main);
		assertFalse(CamLayer.isPreviewRunning);
		assertTrue(main.isFinishing());
	}

	@Test
	public void unregisteredShowsTheWatermarkNotTheHeader() {
		start();
		frame();
		// isok stays false in a test run, which the watermark check depends on.
		assertFalse(ComicsCameraActivity.isok);
		assertTrue(isDrawn("olabel"));
		assertFalse(isDrawn("toplabel"));
	}

	@Test
	public void takePictureWritesIntoTheDatedFolder() throws Exception {
		start();
		byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
		// A plain file as FileFolder: this first call leaves no dated folder, as the single folder
		// found below shows.
		ComicsCameraActivity.FileFolder = folder.newFile("not a folder").getPath();
		main.TakePicture(jpeg, null);
		ComicsCameraActivity.FileFolder = folder.getRoot().getPath();
		main.TakePicture(jpeg, null);
		File[] days = folder.getRoot().listFiles(File::isDirectory);
		assertEquals(1, days.length);
		assertTrue(days[0].getName().matches("\\d\\d_\\d\\d_\\d\\d"));
		File[] photos = days[0].listFiles();
		assertEquals(1, photos.length);
		assertTrue(photos[0].getName().endsWith(".jpg"));
		// The bytes are written unchanged.
		assertArrayEquals(jpeg, java.nio.file.Files.readAllBytes(photos[0].toPath()));
	}
}
