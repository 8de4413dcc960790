/*
 * Loads the fonts, builds WelcomeScreen and clicks its three buttons in turn, checking the intent
 * each one starts. The new-user button goes to NewUserP1Screen. The add-phone and validate-phone
 * buttons both go to ValidatePhoneScreen and differ only in the VALIDATE_SCREEN extra, false for
 * one and true for the other.
 */
package com.meldetec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.meldetec.app.R;
import com.meldetec.ui.user.ValidatePhoneScreen;
import com.meldetec.ui.user.create_user.NewUserP1Screen;
import com.meldetec.utils.CustomTypeface;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenTest {

    /**
     * The same extra key is written by FirstRunHelpTest and HelpScreenTest.
     */
    private static final String VALIDATE_SCREEN = "com.meldetec.intent.extra.VALIDATE_SCREEN";

    @Test
    public void eachButtonOpensItsScreen() {
        // SplashScreen loads the fonts before any other screen opens; BaseActivity needs them.
        CustomTypeface.getInstance(RuntimeEnvironment.getApplication());
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();

        Intent newUser = click(welcome, R.id.new_user_button);
        assertEquals(NewUserP1Screen.class.getName(), newUser.getComponent().getClassName());

        Intent addPhone = click(welcome, R.id.add_phone_button);
        assertEquals(ValidatePhoneScreen.class.getName(), addPhone.getComponent().getClassName());
        // The default passed is true, so a missing extra fails the check; the extra must be
        // present and false.
        assertFalse(addPhone.getBooleanExtra(VALIDATE_SCREEN, true));

        Intent validate = click(welcome, R.id.validate_phone_button);
        assertEquals(ValidatePhoneScreen.class.getName(), validate.getComponent().getClassName());
        // The default passed is false, so the extra must be present and true.
        assertTrue(validate.getBooleanExtra(VALIDATE_SCREEN, false));
    }

    /** Lets the click guard (Constant.CLICK_TIME) pass, clicks, and returns the screen started. */
    private static Intent click(WelcomeScreen welcome, int buttonId) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        welcome.findViewById(buttonId).performClick();
        // Takes the intent off the screen's queue; if the click started nothing, this returns null
        // and the caller's getComponent throws.
        return shadowOf(welcome).getNextStartedActivity();
    }
}
