/*
 * Integer constants naming two selection modes, create and open.
 */
package selmeno.apps.comics;

public class SelectionMode {
	public final static  int MODE_CREATE = 0;
	public final static  int MODE_OPEN = 1;
}
