/*
 * Builds each first-run screen with Robolectric, clicks its help control and checks that the
 * started intent targets HelpScreen. It then builds HelpScreen from that intent and compares the
 * title of the first entry in its help_content. The device is readied with no backend, and fonts
 * are loaded before any screen is built.
 */
package com.meldetec.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import com.meldetec.Device;
import com.meldetec.R;
import com.meldetec.ui.unused.LoginScreen;
import com.meldetec.ui.unused.NewUserP3Screen;
import com.meldetec.ui.user.ValidatePhoneScreen;
import com.meldetec.ui.user.create_user.NewUserP1Screen;
import com.meldetec.ui.user.create_user.NewUserP2Screen;
import com.meldetec.widgets.ExpandibleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Help from each first-run screen opens HelpScreen with the help that screen asks for (ValidatePhoneScreen
 * validating: HelpScreenTest).
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunHelpTest {

    /**
     * Expected first titles: ADD for ValidatePhoneScreen opened with VALIDATE_SCREEN false, and
     * REGISTER for every other call here.
     */
    private static final String REGISTER = "Why register?", ADD = "Add this phone";

    @Test
    public void eachScreenOpensItsHelp() throws Exception {
        Device.newProcess();
        Device.ready(null);
        Device.fonts();
        assertHelp(WelcomeScreen.class, null, R.id.help_button, REGISTER);
        assertHelp(NewUserP1Screen.class, null, R.id.help_button, REGISTER);
        assertHelp(NewUserP2Screen.class, null, R.id.help, REGISTER);
        // false selects the add-phone mode; the validating mode, true, is covered in
        // HelpScreenTest.
        assertHelp(ValidatePhoneScreen.class, false, R.id.mHelp1, ADD);
        // LoginScreen has two help layouts, and both are expected to lead to the same help.
        assertHelp(LoginScreen.class, null, R.id.ac_act_1_help1_layout, REGISTER);
        assertHelp(LoginScreen.class, null, R.id.ac_act_1_help2_layout, REGISTER);
        assertHelp(NewUserP3Screen.class, null, R.id.help, REGISTER);
    }

    /**
     * A null validate leaves the extra out, so the screen falls back to whatever default it reads.
     */
    private static void assertHelp(Class<? extends Activity> cls, Boolean validate, int help, String firstTitle) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (validate != null) {
            intent.putExtra("com.meldetec.intent.extra.VALIDATE_SCREEN", validate.booleanValue());
        }
        Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
        // The one-second wait before the click matches the click-guard wait used for
        // WelcomeScreen.
        Device.run(1000);
        screen.findViewById(help).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The screen's simple name is the assertion message, so a failure names the screen that
        // went wrong.
        assertEquals(cls.getSimpleName(), HelpScreen.class.getName(), next.getComponent().getClassName());
        HelpScreen helpScreen = Robolectric.buildActivity(HelpScreen.class, next).setup().get();
        LinearLayout content = (LinearLayout) helpScreen.findViewById(R.id.help_content);
        // Only child 0 is checked; it must be an ExpandibleView, or the cast fails.
        assertEquals(cls.getSimpleName(), firstTitle, ((ExpandibleView) content.getChildAt(0)).mIconText.getText().toString());
    }
}
