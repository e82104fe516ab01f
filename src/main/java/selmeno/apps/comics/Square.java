/*
 * Each Square holds one layout rectangle with its visibility, zoom, drag offset and button
 * settings. bounds applies zoom and drag, InitSquare maps the result to GL coordinates, and draw
 * sends it as a four-corner strip. getButton runs the same bounds test for touches, so what is hit
 * is what is drawn. The static helpers keep GameBitmaps, GameBitmapNames and textures in step by
 * index: AddBitmapWithName appends a bitmap and its name, loadSquareTextures makes texture i from
 * bitmap i, and AssignTex finds a name's index to bind texture i.
 */
package selmeno.apps.comics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * A textured quad of the main screen, laid out on 1280x720 (origin top left, y down), and the
 * helpers that load and bind the textures kept in ComicsCameraActivity.main.
 */
public class Square {
	public static int memTotal;
	public static boolean useNPOT = false;

	String desc;
	int left, top, right, bottom;
	int type;
	boolean hidden;
	/**
	 * 1 hides the square and 2 shows it; 0 keeps what hidden says.
	 */
	int foutaction;
	/** Percent about the centre. */
	int scale = 100;
	/** Drag offset in layout units. */
	int shiftx = 0;
	int shifty = 0;

	boolean isButton = false;
	boolean disabled = false;
	String group = "";
	boolean drag = false;

	/**
	 * Twelve floats, four corners of x, y, z, held in a direct buffer in native order as GL reads
	 * it, and rewritten by InitSquare on every draw.
	 */
	private final FloatBuffer vertexBuffer = floatBuffer(new float[12]);

	Square(int left, int top, int right, int bottom, String desc, int type, boolean hidden, int foutaction) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.desc = desc;
		this.type = type;
		this.hidden = hidden;
		this.foutaction = foutaction;
	}

	public static void AddSquare(Context context, ArrayList<Square> list, int left, int top, int right, int bottom,
			String desc, int type, boolean hidden, int foutaction) {
		list.add(new Square(left, top, right, bottom, desc, type, hidden, foutaction));
	}

	/**
	 * 2 shows the square even when hidden is set; any value other than 0 and 2 hides it.
	 */
	boolean isShown() {
		return foutaction == 2 || (foutaction == 0 && !hidden);
	}

	/**
	 * The rect as drawn: scaled about its centre and shifted, as {left, top, right, bottom}.
	 */
	float[] bounds() {
		// Example: left 100, right 300, top 50, bottom 150, scale 50, shiftx 10 gives cx 210, cy
		// 100, hw 50, hh 25, so {160, 75, 260, 125}.
		float cx = (left + right) / 2.0f + shiftx;
		float cy = (top + bottom) / 2.0f + shifty;
		float hw = (right - left) / 2.0f * scale / 100.0f;
		float hh = (bottom - top) / 2.0f * scale / 100.0f;
		return new float[] {cx - hw, cy - hh, cx + hw, cy + hh};
	}

	/**
	 * Under the 45 degree perspective at depth ComicsCameraActivity.z the 720 layout rows span
	 * 2 * -z * tan(22.5) GL units, and the 1280 columns the same per unit, so the layout fills the view.
	 */
	public void InitSquare() {
		float u = (float) (-ComicsCameraActivity.z * Math.tan(Math.toRadians(22.5)) * 2 / 720);
		float[] b = bounds();
		// Layout x 640, y 360 lands on the view axis; x 0 becomes -640u and y 0 becomes +360u,
		// since GL y points up.
		float l = (b[0] - 640) * u, t = (360 - b[1]) * u, r = (b[2] - 640) * u, bt = (360 - b[3]) * u;
		// bottom left, bottom right, top left, top right: counter-clockwise as a strip
		vertexBuffer.put(new float[] {l, bt, 0, r, bt, 0, l, t, 0, r, t, 0}).position(0);
	}

	public void draw(GL10 gl) {
		if (!isShown()) return;
		// Recomputed on each draw so scale and shift changes show at once.
		InitSquare();
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	static FloatBuffer floatBuffer(float[] values) {
		FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(values);
		fb.position(0);
		return fb;
	}

	/**
	 * Texture coordinates in the order draw sends its corners; picture row 0 is at the top.
	 */
	public static FloatBuffer getTextureBuffer() {
		return floatBuffer(new float[] {0, 1, 1, 1, 0, 0, 1, 0});
	}

	public static void SetButton(ArrayList<Square> list, String desc, boolean disabled, String group, boolean drag) {
		for (Square s : list) {
			if (s.desc.equals(desc)) {
				s.isButton = true;
				s.disabled = disabled;
				s.group = group;
				s.drag = drag;
			}
		}
	}

	/**
	 * The desc of the topmost enabled, shown button under the view's touch point x, y, or "".
	 */
	public static String getButton(ArrayList<Square> list, float x, float y) {
		// Scales view pixels to layout units: x 640 on a 1920-wide view is 640 * 1280 / 1920,
		// about 427.
		float lx = x * 1280 / ComicsCameraActivity.Width;
		float ly = y * 720 / ComicsCameraActivity.Height;
		String res = "";
		for (Square s : list) {
			float[] b = s.bounds();
			// Edges count as inside, and a later square in the list overwrites an earlier match.
			if (s.isButton && !s.disabled && s.isShown() && lx >= b[0] && ly >= b[1] && lx <= b[2] && ly <= b[3])
				res = s.desc;
		}
		return res;
	}

	public static Square getButtonByName(ArrayList<Square> list, String desc) {
		for (Square s : list)
			if (s.desc.equals(desc)) return s;
		return null;
	}

	public static void CheckColor(GL10 gl, Square square, String downSquare) {
		// The square whose desc matches the pressed one is drawn at 70 percent colour, and all
		// others at full.
		if (square.desc.equals(downSquare)) gl.glColor4f(0.7f, 0.7f, 0.7f, 1.0f);
		else gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	}

	public static Bitmap getBitmapFromAsset(Context context, String path) {
		try {
			InputStream in = context.getAssets().open(path);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			myLog.e("Square", "No asset " + path);
			// The null is still added by AddBitmapWithName, which keeps names and bitmaps at the
			// same index.
			return null;
		}
	}

	/**
	 * Adds folder/file under the name folder/file-without-extension.
	 */
	public static void AddBitmap(Context context, String folder, String file) {
		// Example: folder main and file bang.png give the name main/bang; the file must contain a
		// dot or substring throws.
		AddBitmapWithName(context, folder, file, file.substring(0, file.lastIndexOf('.')));
	}

	public static void AddBitmapWithName(Context context, String folder, String file, String name) {
		ComicsCameraActivity.main.GameBitmaps.add(getBitmapFromAsset(context, folder + "/" + file));
		ComicsCameraActivity.main.GameBitmapNames.add(folder + "/" + name);
	}

	static void upload(GL10 gl, int texture, Bitmap bitmap) {
		// Binding first matters: the filters and texImage2D act on the texture currently bound.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	}

	public static int[] loadSquareTextures(GL10 gl, ArrayList<String> names, ArrayList<Bitmap> bitmaps) {
		int[] textures = new int[bitmaps.size()];
		gl.glGenTextures(textures.length, textures, 0);
		for (int i = 0; i < textures.length; i++)
			upload(gl, textures[i], bitmaps.get(i));
		return textures;
	}

	public static int GetTexIndex(ArrayList<String> names, String name) {
		return names.indexOf(name);
	}

	public static void replaceSquareTexture(GL10 gl, Bitmap bitmap, int index, int[] textures, ArrayList<Bitmap> bitmaps) {
		// set returns the old bitmap, which is recycled; the new one goes into the same texture
		// name, so AssignTex still finds it by index.
		bitmaps.set(index, bitmap).recycle();
		upload(gl, textures[index], bitmap);
	}

	/**
	 * Binds the texture of that name; a name never loaded binds nothing.
	 */
	public static void AssignTex(GL10 gl, String name) {
		int index = GetTexIndex(ComicsCameraActivity.main.GameBitmapNames, name);
		if (index >= 0) gl.glBindTexture(GL10.GL_TEXTURE_2D, ComicsCameraActivity.main.textures[index]);
	}
}
