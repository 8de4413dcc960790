package com.meldetec.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.meldetec.app.R;
import com.meldetec.widgets.ProgressWheel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void opensWithItsLayoutAndTheWheelSpinning() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertNotNull(splash.findViewById(R.id.splash_screen_layout));
        ProgressWheel wheel = (ProgressWheel) splash.findViewById(R.id.progress_wheel);
        assertTrue(wheel.isSpinning);
    }
}
