/*
 * comicscamera.c - the app's comic filter (native part of ComicsCameraActivity.dofx).
 *
 * int dofx(in, width, height, size, raw, work, out, halfc, halfm, halfy, halfk,
 *          strength, edge, poster, half)
 *
 *  in       live frames: an NV21 camera frame of width x height.
 *           stills: size x size packed RGB, the same array as raw (width, height ignored).
 *  width, height  size of the NV21 frame.
 *  size     side of the square picture (256 live, 512 stills).
 *  raw      receives the frame as size x size packed RGB (3 bytes a pixel, rows from the
 *           top), scaled nearest neighbour; when it is the same array as in it is only read.
 *  work     scratch: one luminance byte a pixel (size*size bytes) for edge detection.
 *  out      receives the comic picture, size x size packed RGB.
 *  halfc, halfm, halfy  256x256 packed RGB halftone screens for cyan, magenta and yellow,
 *           tiled over the picture; a screen pixel's first (red) byte is the threshold.
 *  halfk    unused.
 *  strength the brightness step that counts as an edge: a pixel is outlined where the
 *           luminance change to its right neighbour plus the change to the pixel below
 *           exceeds 2 * strength (32 for the 16 the app passes).
 *  edge     1: black outlines, 0: none.
 *  poster   0: colours as they are; 1: 4 levels a channel; 2..7: posterised and tinted,
 *           the channels outside the tint halved: 2 red, 3 green, 4 blue, 5 blue-green,
 *           6 red-blue, 7 red-green.
 *  half     1: CMY halftone, each ink (255 - channel) above its screen value gives full
 *           ink, else none; 0: none.
 *
 * Returns the number of outlined pixels (callers ignore it).
 */
#include <jni.h>
#include <stdlib.h>

static unsigned char clamp(int v)
{
	return v < 0 ? 0 : v > 255 ? 255 : v;
}

/* NV21 (Y plane, then a V,U pair per 2x2 block) to size x size RGB, full-range BT.601. */
static void nv21_to_rgb(const unsigned char *in, int width, int height, int size,
			unsigned char *raw)
{
	const unsigned char *vu = in + width * height;
	for (int y = 0; y < size; y++) {
		int sy = y * height / size;
		for (int x = 0; x < size; x++) {
			int sx = x * width / size;
			int Y = in[sy * width + sx];
			const unsigned char *p = vu + (sy / 2) * width + (sx & ~1);
			int V = p[0] - 128, U = p[1] - 128;
			unsigned char *o = raw + (y * size + x) * 3;
			o[0] = clamp(Y + 359 * V / 256);
			o[1] = clamp(Y - (88 * U + 183 * V) / 256);
			o[2] = clamp(Y + 454 * U / 256);
		}
	}
}

/* Channels kept at full for each poster mode: bit 0 red, bit 1 green, bit 2 blue. */
static const int tint[8] = { 7, 7, 1, 2, 4, 6, 5, 3 };

JNIEXPORT jint JNICALL Java_selmeno_apps_comics_ComicsCameraActivity_dofx(JNIEnv *env,
	jobject thiz, jbyteArray in, jint width, jint height, jint size, jbyteArray raw,
	jbyteArray work, jbyteArray out, jbyteArray halfc, jbyteArray halfm, jbyteArray halfy,
	jbyteArray halfk, jint strength, jint edge, jint poster, jint half)
{
	jboolean same = (*env)->IsSameObject(env, in, raw);
	unsigned char *pin = (*env)->GetPrimitiveArrayCritical(env, in, NULL);
	unsigned char *praw = same ? pin : (*env)->GetPrimitiveArrayCritical(env, raw, NULL);
	unsigned char *lum = (*env)->GetPrimitiveArrayCritical(env, work, NULL);
	unsigned char *pout = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
	unsigned char *scr[3];
	scr[0] = (*env)->GetPrimitiveArrayCritical(env, halfc, NULL);
	scr[1] = (*env)->GetPrimitiveArrayCritical(env, halfm, NULL);
	scr[2] = (*env)->GetPrimitiveArrayCritical(env, halfy, NULL);
	int n = size * size, count = 0;

	if (!same)
		nv21_to_rgb(pin, width, height, size, praw);
	if (edge)
		for (int i = 0; i < n; i++)
			lum[i] = (77 * praw[i * 3] + 150 * praw[i * 3 + 1] + 29 * praw[i * 3 + 2]) >> 8;

	for (int y = 0; y < size; y++) {
		for (int x = 0; x < size; x++) {
			int i = y * size + x, t = ((y & 255) * 256 + (x & 255)) * 3;
			unsigned char *s = praw + i * 3, *d = pout + i * 3;
			for (int c = 0; c < 3; c++) {
				int v = s[c];
				if (poster) {
					v = (v >> 6) * 85;
					if (!(tint[poster] >> c & 1))
						v >>= 1;
				}
				if (half)
					v = 255 - v > scr[c][t] ? 0 : 255;
				d[c] = v;
			}
			if (edge) {
				int dx = x + 1 < size ? abs(lum[i + 1] - lum[i]) : 0;
				int dy = y + 1 < size ? abs(lum[i + size] - lum[i]) : 0;
				if (dx + dy > 2 * strength) {
					d[0] = d[1] = d[2] = 0;
					count++;
				}
			}
		}
	}

	(*env)->ReleasePrimitiveArrayCritical(env, halfy, scr[2], JNI_ABORT);
	(*env)->ReleasePrimitiveArrayCritical(env, halfm, scr[1], JNI_ABORT);
	(*env)->ReleasePrimitiveArrayCritical(env, halfc, scr[0], JNI_ABORT);
	(*env)->ReleasePrimitiveArrayCritical(env, out, pout, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, work, lum, 0);
	if (!same)
		(*env)->ReleasePrimitiveArrayCritical(env, raw, praw, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, in, pin, JNI_ABORT);
	return count;
}
