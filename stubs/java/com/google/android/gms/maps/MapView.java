/*
 * Stand-in for Google Play services (maps: the map view), written for this project. The map
 * renderer lives in the services host app and can't be had here: this view is a plain placeholder,
 * a solid panel with the word "Mapa", and its GoogleMap draws nothing.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MapView extends FrameLayout {

	private GoogleMap mMap;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xCF, 0xD8, 0xDC));
		TextView label = new TextView(context);
		label.setText("Mapa");
		label.setTextColor(Color.rgb(0x37, 0x47, 0x4F));
		addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	/** Creates the map; getMap returns null before this and after onDestroy. */
	public void onCreate(Bundle savedInstanceState) {
		if (mMap == null) {
			mMap = new GoogleMap(getContext());
		}
	}

	/** The placeholder has nothing to start. */
	public void onResume() {
	}

	/** The placeholder has nothing to stop. */
	public void onPause() {
	}

	public void onDestroy() {
		mMap = null;
	}

	public GoogleMap getMap() {
		return mMap;
	}
}
