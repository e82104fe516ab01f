/*
 * Checks what the comic camera's renderer draws and how its squares answer touches: the GL texture
 * names, the text and balloon bitmaps, which squares are drawn in each state, and hit testing
 * through Square.getButton. Each test begins with start() from AppCase, then reads state off main,
 * its mainRenderer's Squares list and the rendered bitmaps. After a tap or drag changes state, the
 * tests call frame() before checking a bitmap or a drawn flag. Moves and resizes are also checked
 * in the stored settings, under 1-based keys such as itemx1.
 */
package selmeno.apps.comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;

import org.junit.Test;

import java.util.HashSet;

public class SquareTest extends AppCase {
	/**
	 * A pixel counts as ink when its alpha is above zero, so any drawn colour passes; it is used
	 * where the text colour is not fixed.
	 */
	static boolean opaque(int pixel) {
		return Color.alpha(pixel) > 0;
	}

	@Test
	public void framesLoadEveryTextureAndDrawTheTexts() {
		start();
		// Collecting the names in a set catches reuse: 32 textures with fewer than 32 distinct
		// names would mean two textures share one GL name.
		assertEquals(32, main.textures.length);
		HashSet<Integer> names = new HashSet<Integer>();
		for (int texture : main.textures) names.add(texture);
		assertEquals(32, names.size());

		// Text pixels where the placeholders are plain: red and black on the header's light
		// ground, black on the footer's, the yellow-to-red text in the bang, the watermark on blank.
		assertTrue(count(bitmap("toplabel"), 0, 0, 512, 128, p -> p == Color.RED) > 100);
		assertTrue(count(bitmap("footer"), 0, 0, 1024, 128, p -> p == Color.BLACK) > 100);
		// Red above 200 with blue below 50 accepts every shade from yellow to red, since both have
		// strong red and little blue.
		assertTrue(count(bitmap("bang"), 0, 200, 512, 300, p -> Color.red(p) > 200 && Color.blue(p) < 50) > 100);
		assertTrue(count(bitmap("olabel"), 0, 0, 256, 256, SquareTest::opaque) > 100);
		assertTrue(count(bitmap("g_balloon1"), 0, 0, 512, 512, SquareTest::opaque) > 1000);

		// Squares are drawn or skipped by state: no balloon, bang or slider before one is chosen,
		// PLAY but not the hidden L.
		assertTrue(isDrawn("m_play"));
		assertTrue(isDrawn("edge"));
		assertFalse(isDrawn("m_ld") || isDrawn("m_l"));
		assertFalse(isDrawn("g_balloon1"));
		assertFalse(isDrawn("bang"));
		assertFalse(isDrawn("track"));
	}

	@Test
	public void balloonShownDraggedAndResized() throws InterruptedException {
		start();
		// The menu button for balloon 1 brings up m_l, and tapping m_l sets showBalloon[0], so
		// index 0 is balloon 1.
		tap("b_baloon1");
		assertTrue(square("m_l").isShown());
		tap("m_l");
		assertTrue(main.showBalloon[0]);
		frame();
		assertTrue(isDrawn("g_balloon1"));

		// The drag goes from (400,175) to (450,225), so both the shift and itemy[0] end at 50; the
		// move at (430,200) lies in between, and only the total counts.
		touch(MotionEvent.ACTION_DOWN, 400, 175);
		touch(MotionEvent.ACTION_MOVE, 430, 200);
		touch(MotionEvent.ACTION_UP, 450, 225);
		assertEquals(50, square("g_balloon1").shiftx);
		assertEquals(50, main.itemy[0]);
		awaitStored("itemx1", "50");

		// The slider's knob stands at the balloon's size (100) on its track; 50 down gives 150,
		// the smallest scale.
		Bitmap before = bitmap("g_balloon1");
		touch(MotionEvent.ACTION_DOWN, 110, 330);
		touch(MotionEvent.ACTION_MOVE, 110, 380);
		touch(MotionEvent.ACTION_UP, 110, 380);
		// Scale 50 for size 150 follows the rule in StartTest, scale = 200 - (300 - size): 200 -
		// 150 = 50.
		assertEquals(50, square("g_balloon1").scale);
		assertEquals(150, main.itemsize[0]);
		frame();
		// The bitmap is compared by reference, so this checks that frame() built a new bitmap
		// object, not that its pixels changed.
		assertNotSame(before, bitmap("g_balloon1"));
		awaitStored("itemsize1", "150");
	}

	@Test
	public void bangShownAndStarToggled() {
		start();
		tap("b_bang");
		// The bang takes the seventh slot, index 6, in the same arrays as the balloons.
		assertTrue(main.showBalloon[6]);
		frame();
		assertTrue(isDrawn("bang"));
		// The star shows above the text.
		assertTrue(count(bitmap("bang"), 0, 0, 512, 150, SquareTest::opaque) > 1000);

		// The star is shown after start, so one tap on m_star turns it off.
		tap("m_star");
		assertFalse(main.showStar);
		frame();
		// No opaque pixel is left in that band, so the star was the only thing drawn above the
		// text.
		assertEquals(0, count(bitmap("bang"), 0, 0, 512, 150, SquareTest::opaque));
	}

	@Test
	public void onlyTheTopShownEnabledButtonIsHit() {
		start();
		// m_r and m_star share PLAY's place, hidden.
		assertEquals("m_play", Square.getButton(main.mainRenderer.Squares, 1170, 510));
		// A hidden balloon is a disabled button.
		assertEquals("", Square.getButton(main.mainRenderer.Squares, 700, 225));
		main.showBalloon[3] = true;
		main.showBalloon[6] = true;
		// setBalloons is called so that the squares take up the new flags before the hit tests.
		main.mainRenderer.setBalloons();
		// Balloon 4 and the bang overlap there: the bang is drawn later, on top.
		assertEquals("bang", Square.getButton(main.mainRenderer.Squares, 700, 225));
		// At y 120 only balloon 4 covers the point, so the later-drawn bang does not win there.
		assertEquals("g_balloon4", Square.getButton(main.mainRenderer.Squares, 700, 120));
		// Shifted and scaled, a square is hit where it is drawn.
		square("g_balloon4").shiftx = -400;
		square("g_balloon4").scale = 50;
		assertEquals("g_balloon4", Square.getButton(main.mainRenderer.Squares, 300, 175));
		assertEquals("", Square.getButton(main.mainRenderer.Squares, 240, 175));
		// Touches are in the view's pixels.
		ComicsCameraActivity.Width = 640;
		ComicsCameraActivity.Height = 360;
		assertEquals("m_play", Square.getButton(main.mainRenderer.Squares, 585, 255));
		// So are area points, mapped by way of the layout to the 320x240 area bitmap.
		main.viewRenderer.tempAreaBitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		// The view point (315,185) at 640x360 lands at (160,120), the centre of the 320x240 area
		// bitmap.
		main.mainRenderer.EnablePoint(315, 185, true, true);
		RectF point = new RectF();
		// The first path in _graphics is the one this point added, and its bounds' top-left is
		// where it was placed.
		main.mainRenderer._graphics.get(0).computeBounds(point, true);
		assertEquals(160, point.left, 0.01);
		assertEquals(120, point.top, 0.01);
	}
}
