/*
 * Brings up the main activity and drives the renderer on the test thread through surface creation,
 * a 1280x720 size and three frames. It then prints each square's drawn rectangle, visibility and
 * button state, the loaded texture names, the texts and whether the text editor is showing.
 */
package selmeno.apps.comics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import javax.microedition.khronos.opengles.GL10;

/**
 * Starts ComicsCameraActivity in Robolectric, plays the GL thread's part with the GL stand-in
 * and prints what came up. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() {
		ComicsCameraActivity main = Robolectric.buildActivity(ComicsCameraActivity.class).setup().get();
		GL10 gl = GLStandIn.create();
		main.viewRenderer.onSurfaceCreated(gl, null);
		// 1280x720 is the layout size, so layout units and view pixels coincide.
		main.viewRenderer.onSurfaceChanged(gl, 1280, 720);
		for (int i = 0; i < 3; i++)
			main.viewRenderer.onDrawFrame(gl);

		System.out.println("Comics Camera " + ComicsCameraActivity.app_ver + " started, registered: " + ComicsCameraActivity.isok);
		for (Square s : main.mainRenderer.Squares) {
			// bounds includes scale and drag offset, so the printed rectangle is the one drawn.
			float[] b = s.bounds();
			System.out.printf("square %-10s %5.0f,%3.0f - %4.0f,%3.0f scale %3d %s%s%n", s.desc, b[0], b[1], b[2], b[3],
					s.scale, s.isShown() ? "shown" : "hidden", s.isButton ? (s.disabled ? " button, disabled" : " button") : "");
		}
		System.out.println(main.textures.length + " textures: " + main.GameBitmapNames);
		for (int i = 0; i < main.texts.length; i++)
			System.out.println("text " + (i + 1) + ": " + main.texts[i]);
		System.out.println("text editor shown: " + (main.textsSV.getVisibility() == android.view.View.VISIBLE));
	}
}
