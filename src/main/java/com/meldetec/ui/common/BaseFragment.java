/*
 * Keeps the hosting Activity from onAttach and gives subclasses a recursive font setter, plus
 * lifecycle logging.
 */
package com.meldetec.ui.common;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldetec.basic.Session;
import com.meldetec.utils.CustomTypeface;
import com.meldetec.utils.Logger;

public class BaseFragment extends Fragment {
    private static final String TAG_CLASS = BaseFragment.class.getSimpleName();
    private Activity mActivity;
    public View mRootView;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    /**
     * Applies the custom typeface to every TextView under view. On a NullPointerException it
     * restarts the application through mActivity, so it must be called only after onAttach has
     * stored that activity.
     */
    public final void setFontFamily(View view) {
        try {
            if (view instanceof TextView) {
                CustomTypeface.getInstance().setFont(view);
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    setFontFamily(viewGroup.getChildAt(i));
                }
            }
        } catch (NullPointerException e) {
            Session.getInstance(this.mActivity).restartApplication();
        }
    }

    public void onDetach() {
        Logger.print(TAG_CLASS, "onDetach");
        super.onDetach();
    }

    public void onDestroy() {
        Logger.print(TAG_CLASS, "onDestroy");
        super.onDestroy();
    }
}
