package com.meldetec;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Android's own TabHost, in place of Robolectric's shadow, which puts the tab views in the TabHost
 * itself, where TabsScreen does not find them, instead of in its TabWidget. Registered for every
 * test in robolectric.properties: Robolectric keeps the shadow it first picked for a subclass such
 * as FragmentTabHost, so the tests can't mix the two.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Android's own TabSpec, which the TabHost reads. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
