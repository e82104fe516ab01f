/*
 * Checked, so every caller of Base64.decode must handle malformed input.
 */
package selmeno.apps.comics.util;

/**
 * Thrown when a string is not valid Base64.
 */
public class Base64DecoderException extends Exception {
	public Base64DecoderException(String s) {
		super(s);
	}
}
