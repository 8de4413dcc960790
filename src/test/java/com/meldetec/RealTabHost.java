package com.meldetec;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * TabHost as Android runs it: Robolectric's own shadow keeps the tabs in a list and never adds
 * their indicators to the TabWidget, which TabsScreen enables and disables one by one. Set for
 * every test in robolectric.properties: a shadow set per test class clashes with the default one
 * in the other classes of the same run.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Its tab specs, which keep their indicator as Android's do. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
