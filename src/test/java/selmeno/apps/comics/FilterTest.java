/*
 * Feeds NV21 frames into the camera preview callback and into dofx directly. It then checks
 * sampled pixels of the filtered 256-wide live picture and the 512-wide still, and the counts dofx
 * returns. nv21 builds a two-level grey frame with a vertical step at the middle, and rgb reads
 * one packed pixel. Each assertion samples a point well to one side of the step or right on it.
 */
package selmeno.apps.comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.Arrays;

public class FilterTest extends AppCase {
	/** A grey NV21 frame: brightness left where x < w / 2, right elsewhere; no colour. */
	static byte[] nv21(int w, int h, int left, int right) {
		// w*h luma bytes, then w*h/2 chroma bytes; 640x480 gives 307200 plus 153600, which is
		// 460800.
		byte[] frame = new byte[w * h * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				frame[y * w + x] = (byte) (x < w / 2 ? left : right);
		return frame;
	}

	/** Red, green and blue of pixel x, y in a packed RGB picture size pixels wide. */
	static int[] rgb(byte[] picture, int size, int x, int y) {
		// Example: size 256, x 250, y 10 starts at (2560 + 250) * 3 = 8430; & 0xff turns the
		// signed bytes into 0 to 255.
		int i = (y * size + x) * 3;
		return new int[] {picture[i] & 0xff, picture[i + 1] & 0xff, picture[i + 2] & 0xff};
	}

	void play() {
		tap("m_play");
		frame();
	}

	@Test
	public void playRunsEachFrameThroughTheFilter() {
		start();
		play();
		assertTrue(CamLayer.isPreviewRunning);
		assertEquals(640, ComicsCameraActivity.CameraWidth);
		Shadows.shadowOf(main.mPreview.mCamera).invokePreviewCallback(nv21(640, 480, 30, 230));
		// The shown picture is the filtered buffer, while frameData keeps the unfiltered copy
		// checked below.
		assertSame(main.viewRenderer.frameData3, main.viewRenderer.outdata);
		byte[] out = main.viewRenderer.outdata.array();
		// Halftone over mid-grey screens: dark is full ink, bright none; the step is outlined.
		assertEquals(Arrays.toString(new int[] {0, 0, 0}), Arrays.toString(rgb(out, 256, 10, 10)));
		assertEquals(Arrays.toString(new int[] {255, 255, 255}), Arrays.toString(rgb(out, 256, 250, 10)));
		// With neutral chroma the unfiltered red equals the luma, 230.
		assertEquals(230, rgb(main.viewRenderer.frameData.array(), 256, 250, 10)[0]);
		frame();
	}

	@Test
	public void normalSizeKeepsAPictureSizeTheCameraTakes() {
		ComicsCameraActivity.useMax = false;
		Camera.Parameters parameters = Camera.open().getParameters();
		parameters.set("preview-size-values", "1024x768,640x480");
		parameters.setPictureSize(800, 600);
		try {
			start();
			play();
			assertTrue(CamLayer.isPreviewRunning);
			// With useMax false the largest listed preview width, 1024, becomes MaxWidth, and the
			// 800 picture width set before start is kept.
			assertEquals(1024, ComicsCameraActivity.MaxWidth);
			assertEquals(800, main.mPreview.mCamera.getParameters().getPictureSize().width);
		} finally {
			// Puts the preview size list back to 320x240,640x480 for the tests that follow.
			parameters.set("preview-size-values", "320x240,640x480");
		}
	}

	@Test
	public void pauseStopsTheCameraAndMakesTheStill() {
		start();
		play();
		Shadows.shadowOf(main.mPreview.mCamera).invokePreviewCallback(nv21(640, 480, 30, 230));
		// A second tap on m_play stops the preview; the next frame builds the still.
		tap("m_play");
		assertFalse(CamLayer.isPreviewRunning);
		assertFalse(Shadows.shadowOf(main.mPreview.mCamera).isPreviewing());
		frame();
		byte[] out = main.viewRenderer.out512.array();
		assertEquals(0, rgb(out, 512, 20, 20)[0]);
		assertEquals(255, rgb(out, 512, 500, 20)[0]);
		// Column 255 of 512 sits at the step, so it is outlined dark.
		assertEquals(0, rgb(out, 512, 255, 300)[0]);
	}

	@Test
	public void effectsRemakeTheStill() {
		start();
		play();
		Shadows.shadowOf(main.mPreview.mCamera).invokePreviewCallback(nv21(640, 480, 100, 200));
		tap("m_play");
		frame();
		byte[] out = main.viewRenderer.out512.array();
		assertEquals(0, rgb(out, 512, 20, 20)[0]);

		// useHalf starts at 1 from resetStatics, so this tap turns the halftone off and the raw
		// 100 shows.
		tap("half");
		frame();
		assertEquals(100, rgb(out, 512, 20, 20)[0]);
		// The edge between the halves is outlined until EDGE turns it off.
		assertEquals(0, rgb(out, 512, 255, 20)[0]);
		tap("edge");
		frame();
		assertEquals(100, rgb(out, 512, 255, 20)[0]);

		tap("poster");
		frame();
		assertEquals(Arrays.toString(new int[] {85, 85, 85}), Arrays.toString(rgb(out, 512, 20, 20)));
		tap("poster");
		frame();
		// 2 tints red: green and blue at half.
		assertEquals(Arrays.toString(new int[] {255, 127, 127}), Arrays.toString(rgb(out, 512, 500, 20)));
		// usePoster is 2 here; five taps bring it to 7, and the next tap wraps it to 0, where the
		// raw 200 returns.
		for (int i = 3; i <= 7; i++) tap("poster");
		assertEquals(7, ComicsCameraActivity.usePoster);
		tap("poster");
		assertEquals(0, ComicsCameraActivity.usePoster);
		frame();
		assertEquals(200, rgb(out, 512, 500, 20)[0]);
	}

	@Test
	public void filterConvertsColoursAndCountsOutlines() {
		start();
		ViewRenderer v = main.viewRenderer;
		// 2x2 NV21: one V,U pair for the four Y values.
		byte[] red = {76, 76, 76, 76, (byte) 255, 85};
		byte[] raw = new byte[12], out = new byte[12];
		// A uniform 2x2 frame has no outline, so the count is 0.
		assertEquals(0, main.dofx(red, 2, 2, 2, raw, new byte[4], out, v.halfc.array(), v.halfm.array(), v.halfy.array(), v.halfk.array(), 16, 1, 0, 0));
		int[] pixel = rgb(raw, 2, 1, 1);
		assertTrue(Arrays.toString(pixel), pixel[0] > 240 && pixel[1] < 15 && pixel[2] < 15);
		assertEquals(Arrays.toString(pixel), Arrays.toString(rgb(out, 2, 1, 1)));

		byte[] step = nv21(64, 64, 20, 220);
		byte[] work = new byte[64 * 64];
		raw = new byte[64 * 64 * 3];
		out = new byte[64 * 64 * 3];
		// The 64x64 step counts 64.
		assertEquals(64, main.dofx(step, 64, 64, 64, raw, work, out, v.halfc.array(), v.halfm.array(), v.halfy.array(), v.halfk.array(), 16, 1, 0, 0));
		// With the argument after 16 at 0, the same step counts 0.
		assertEquals(0, main.dofx(step, 64, 64, 64, raw, work, out, v.halfc.array(), v.halfm.array(), v.halfy.array(), v.halfk.array(), 16, 0, 0, 0));
		// A still: the picture is already RGB, in the same array.
		assertEquals(64, main.dofx(raw, 0, 0, 64, raw, work, out, v.halfc.array(), v.halfm.array(), v.halfy.array(), v.halfk.array(), 16, 1, 0, 0));
	}
}
