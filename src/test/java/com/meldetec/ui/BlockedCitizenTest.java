/*
 * Checks that a citizen whom the backend marks as blocked sees a dialog whose message starts with
 * "0126", and that its button starts a screen that depends on where the dialog appears:
 * WelcomeScreen from the splash, and LoginScreen from the tabs and from sign-up. Before each test
 * the device is pointed at the local backend and DOCUMENT is enrolled. The blockedDialog helper
 * lets runUntil poll for that dialog. The click helper waits, clicks a button in the latest
 * dialog, then waits again. The next helper takes the next started intent off the application.
 */
package com.meldetec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.R;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.ui.unused.LoginScreen;
import com.meldetec.ui.user.create_user.NewUserP1Screen;
import com.meldetec.widgets.AlertDialog.AlertType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A blocked citizen gets the BLOCK_USER dialog, whose button leaves for the screen each caller names. */
@RunWith(RobolectricTestRunner.class)
public class BlockedCitizenTest extends BackendTest {

    /**
     * Enrolled in start; each test then blocks it through backend.block.
     */
    private static final String DOCUMENT = "87654321X";

    private Device device;

    @Before
    public void start() throws Exception {
        Device.newProcess();
        device = Device.ready("https://localhost:" + backend.port());
        Citizen.enrol(backend, DOCUMENT);
    }

    @Test
    public void atStartTheSplashGoesToWelcome() {
        // The block is set before the splash opens, so the splash's startup checks meet it.
        backend.block(DOCUMENT, true);
        device.open(SplashScreen.class, null);
        // runUntil polls for up to 20000 ms, and assertTrue fails if the dialog never shows.
        assertTrue(Device.runUntil(() -> blockedDialog() != null, 20000));
        click(R.id.dialog_button);
        // No wait for the 3 s minimum.
        assertEquals(WelcomeScreen.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void inTabsAndInSignUpTheScreenGoesToLogin() {
        SplashScreen splash = device.open(SplashScreen.class, null);
        Device.runUntil(() -> splash.mLogin, 20000);
        // Lets the splash's minimum pass so that follow can return the screen it opened.
        Device.run(5000);
        Activity tabs = device.follow(1000);
        assertEquals(TabsScreen.class, tabs.getClass());
        // The block comes only after the tabs are open, so the next request the tabs make is the
        // one refused.
        backend.block(DOCUMENT, true);
        // Call 112 and confirm: CREATE_ALERT_CALL is refused.
        Device.run(1000);
        tabs.findViewById(R.id.call_112_button).performClick();
        click(R.id.ok);
        assertTrue(Device.runUntil(() -> blockedDialog() != null, 20000));
        click(R.id.dialog_button);
        assertEquals(LoginScreen.class.getName(), next().getComponent().getClassName());
        // Leaving for login also finishes the tabs.
        assertTrue(tabs.isFinishing());

        // Opened over the tabs, which stay started: with no screen started the app exits.
        NewUserP1Screen signUp = Robolectric.buildActivity(NewUserP1Screen.class).setup().get();
        // Shown directly with the BLOCK_USER type and a message in the same "0126" form, with no
        // server call, so only the button's target is under test.
        signUp.mAlertDialog.show(null, "0126 - Citizen blocked", AlertType.BLOCK_USER);
        click(R.id.dialog_button);
        assertEquals(LoginScreen.class.getName(), next().getComponent().getClassName());
        assertTrue(signUp.isFinishing());
    }

    /** The dialog on screen when it tells of the block. */
    private static Dialog blockedDialog() {
        // Returns null unless the latest dialog exists, is showing, has a message view and its
        // text starts with "0126". This keeps runUntil from stopping on another dialog, such as
        // the call confirmation.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.message);
        return dialog != null && dialog.isShowing() && message != null
                && message.getText().toString().startsWith("0126") ? dialog : null;
    }

    private static void click(int button) {
        // One second of app time before the click and 300 ms after it let pending work and the
        // click's handlers run.
        Device.run(1000);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Device.run(300);
    }

    private static android.content.Intent next() {
        // Each call removes the intent it returns, so successive asserts see successive starts.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
