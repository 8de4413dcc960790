/*
 * Keeps one process-wide holder of two condensed fonts loaded from assets and applies the regular
 * or the bold one to a text view, following the view's current bold style. getInstance(Context)
 * must run first, because the no-argument getInstance returns null until then.
 */
package com.meldetec.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

public final class CustomTypeface {

    private final static String TAG_CLASS = CustomTypeface.class.getSimpleName();

    private static CustomTypeface mInstance = null;

    private Context mContext;

    private Typeface typefaceNormal;

    private Typeface typefaceBold;

    private CustomTypeface(Context context) {
        mContext = context;

        typefaceNormal = Typeface.createFromAsset(mContext.getAssets(), "fonts/RobotoCondensed-Regular.ttf");

        typefaceBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/RobotoCondensed-Bold.ttf");
    }

    public static CustomTypeface getInstance(Context ctx) {
        if (mInstance == null) {
            // Only the first call builds the holder, from the application context, and later calls
            // ignore their argument.
            mInstance = new CustomTypeface(ctx.getApplicationContext());
        }

        return mInstance;
    }

    public static CustomTypeface getInstance() {
        return mInstance;
    }

    /**
     * The view is cast to TextView, so any other non-null view throws ClassCastException.
     */
    public void setFont(View v) {
        if (v != null) {
            Typeface tf_normal = null;
            Typeface tf_bold = null;
            
            if (mContext != null) {
                tf_normal = typefaceNormal;
                tf_bold = typefaceBold;
            } else {
                tf_normal = Typeface.DEFAULT;
                tf_bold = Typeface.DEFAULT;
            }

            // A view with no typeface counts as NORMAL and gets the regular font.
            int style = Typeface.NORMAL;
            if (((TextView) v).getTypeface() != null) {
                style = ((TextView) v).getTypeface().getStyle();
            }
            // The bold file is set with NORMAL style so it is not emboldened
            // again. Italic and bold-italic get the regular font.
            if (style == Typeface.BOLD) {
                ((TextView) v).setTypeface(tf_bold, Typeface.NORMAL);
            } else {
                ((TextView) v).setTypeface(tf_normal);
            }
        }
    }
}
