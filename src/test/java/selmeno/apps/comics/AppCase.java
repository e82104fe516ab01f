/*
 * Base for the Robolectric tests. resetStatics puts the app's static settings back before each
 * test, and start creates the activity and runs surface creation, sizing and one frame. The
 * helpers then tap, press back, read bitmaps and read stored settings. Every GL call goes through
 * a proxy to GLStandIn's GL10, which also records the texture names that were bound when something
 * was drawn.
 */
package selmeno.apps.comics;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

/**
 * Starts the main screen as the app does and plays the GL thread's part with the GL stand-in,
 * noting the texture bound at each draw call.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppCase {
	ComicsCameraActivity main;
	final Set<Integer> drawn = new HashSet<Integer>();
	/**
	 * Last texture name passed to glBindTexture; args[1] is the texture, since args[0] is the
	 * target.
	 */
	int bound;
	final GL10 stand = GLStandIn.create();
	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
			(proxy, method, args) -> {
				if (method.getName().equals("glBindTexture")) bound = (Integer) args[1];
				// drawn collects the texture bound at each draw, so isDrawn can tell which
				// pictures appeared since frame last cleared it.
				if (method.getName().equals("glDrawArrays")) drawn.add(bound);
				return method.invoke(stand, args);
			});

	/** The app's statics outlive an activity; each test starts from the app's own values. */
	@Before
	public void resetStatics() {
		ComicsCameraActivity.counter = 0;
		ComicsCameraActivity.FileFolder = "";
		ComicsCameraActivity.useEdge = 1;
		ComicsCameraActivity.usePoster = 0;
		ComicsCameraActivity.useHalf = 1;
		ComicsCameraActivity.useMax = true;
		CamLayer.isPreviewRunning = false;
		ViewRenderer.fromFile = false;
		ViewRenderer.initStill = 0;
		ViewRenderer.initDBSave = false;
	}

	@After
	public void stopRefresh() {
		// Interrupting the refresh thread keeps it from running on into the next test.
		if (main != null && main.viewRenderer.myRefreshThread != null) main.viewRenderer.myRefreshThread.interrupt();
	}

	ComicsCameraActivity start() {
		main = Robolectric.buildActivity(ComicsCameraActivity.class).setup().get();
		main.viewRenderer.onSurfaceCreated(gl, null);
		main.viewRenderer.onSurfaceChanged(gl, 1280, 720);
		frame();
		return main;
	}

	void frame() {
		// Cleared first so that drawn holds only this frame's textures.
		drawn.clear();
		main.viewRenderer.onDrawFrame(gl);
	}

	boolean isDrawn(String desc) {
		int index = main.GameBitmapNames.indexOf("main/" + desc);
		// The picture must be loaded: an unknown desc gives index -1 and the array access throws.
		return drawn.contains(main.textures[index]);
	}

	Square square(String desc) {
		return Square.getButtonByName(main.mainRenderer.Squares, desc);
	}

	Bitmap bitmap(String desc) {
		return main.GameBitmaps.get(main.GameBitmapNames.indexOf("main/" + desc));
	}

	void touch(int action, float x, float y) {
		// Times and meta state are 0; the event goes straight to the renderer's onTouchEvent, not
		// through the view tree.
		main.viewRenderer.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	void back(Activity activity) {
		// Both halves of the key press are sent, so handlers on either down or up see it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Taps the middle of the square as it is drawn (the view is 1280x720, as the layout). */
	void tap(String desc) {
		float[] b = square(desc).bounds();
		touch(MotionEvent.ACTION_DOWN, (b[0] + b[2]) / 2, (b[1] + b[3]) / 2);
		touch(MotionEvent.ACTION_UP, (b[0] + b[2]) / 2, (b[1] + b[3]) / 2);
	}

	static int count(Bitmap bitmap, int x0, int y0, int x1, int y1, java.util.function.IntPredicate pixel) {
		// Counts the pixels that pixel accepts in the half-open box x0 <= x < x1, y0 <= y < y1;
		// for example 0, 0, 10, 10 tests 100 pixels.
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (pixel.test(bitmap.getPixel(x, y))) n++;
		return n;
	}

	/** A setting as the app stored it. */
	String stored(String param) {
		DBAdapter db = new DBAdapter(main).open();
		String value = db.getValue(param);
		db.close();
		return value;
	}

	/** Waits up to three seconds for the refresh thread to store the setting. */
	void awaitStored(String param, String value) throws InterruptedException {
		// Polls every 100 ms, at most 30 times, then asserts so that a timeout fails with both
		// values shown.
		for (int i = 0; i < 30 && !value.equals(stored(param)); i++)
			Thread.sleep(100);
		org.junit.Assert.assertEquals(value, stored(param));
	}
}
