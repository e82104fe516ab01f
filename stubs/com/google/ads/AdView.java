/*
 * Stand-in for the ad SDK's AdView, which no registry serves; ads are not rebuilt.
 * A plain View, with what the app calls of it.
 */
package com.google.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}
}
