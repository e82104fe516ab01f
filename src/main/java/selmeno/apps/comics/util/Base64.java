/*
 * Encodes a string's bytes in the platform default charset and decodes with the same NO_WRAP flag,
 * so the output of encode is accepted by decode.
 */
package selmeno.apps.comics.util;

/**
 * Base64 of strings, without line breaks, through android.util.Base64.
 */
public class Base64 {
	public static String encode(String s) {
		return android.util.Base64.encodeToString(s.getBytes(), android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
