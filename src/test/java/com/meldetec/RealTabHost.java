package com.meldetec;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost and TabSpec run (robolectric.properties): Robolectric's ShadowTabHost
 * and ShadowTabSpec keep the tabs out of the TabWidget, whose tabs TabsScreen enables and disables.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
