/*
 * Static helpers that turn Android resource metrics into dp-to-pixel conversions and small int
 * codes for the screen size and density buckets. The codes are the constants in the nested
 * ScreenSize and ScreenDensity holders. Their protected constructors keep them from being
 * instantiated outside the package or subclasses.
 */
package com.meldetec.utils;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public final class ScreenUtils {

	public static int dpToPx(Resources resources, float dp) {
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Scales dp by the display density and truncates toward zero: 3 dp at density 1.5 is 4.5
		// px and returns 4.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
		return px;
	}

	public static final class ScreenSize {
		public static final int LARGE  = 1;
		public static final int NORMAL = 2;
		public static final int SMALL  = 3;
		public static final int OTHER  = 4;

		protected ScreenSize() {}
	}

	public static int getScreenSize(Resources resources) {
		// Masks screenLayout down to its size bits and tests large, normal and small in turn;
		// xlarge and undefined sizes both fall to OTHER.
		int screenSize = ((resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) ? ScreenSize.LARGE : ((resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) ? ScreenSize.NORMAL : ((resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) ? ScreenSize.SMALL : ScreenSize.OTHER;
		return screenSize;
    }

    public static final class ScreenDensity {
        public static final int LOW = 1;
        public static final int MEDIUM = 2;
        public static final int HIGH = 3;
        public static final int XHIGH = 4;
        public static final int OTHER = 5;

        protected ScreenDensity() {

        }
    }

    public static int getScreenDesnsity(Resources resources) {
        int density = ScreenDensity.OTHER;
        // Only exact bucket dpi values match; intermediate densities such as tvdpi fall to OTHER.
        switch (resources.getDisplayMetrics().densityDpi) {

            case DisplayMetrics.DENSITY_LOW:
                density = ScreenDensity.LOW;
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                density = ScreenDensity.MEDIUM;
                break;

            case DisplayMetrics.DENSITY_HIGH:
                density = ScreenDensity.HIGH;
                break;

            // All three extra-high buckets share XHIGH, so callers cannot tell them apart.
            case DisplayMetrics.DENSITY_XHIGH:
            case DisplayMetrics.DENSITY_XXHIGH:
            case DisplayMetrics.DENSITY_XXXHIGH:
                density = ScreenDensity.XHIGH;
                break;

            default:
                density = ScreenDensity.OTHER;
                break;
        }

        return density;
    }
}
