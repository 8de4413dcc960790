/*
 * Under the Spanish locale qualifier, opens ValidatePhoneScreen in validating mode and clicks its
 * help. It then builds HelpScreen from the started intent and checks that it lists exactly four
 * entries with the expected Spanish titles, in order.
 */
package com.meldetec.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import com.meldetec.app.R;
import com.meldetec.ui.user.ValidatePhoneScreen;
import com.meldetec.utils.CustomTypeface;
import com.meldetec.widgets.ExpandibleView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The help of ValidatePhoneScreen, on a phone set to Spanish. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class HelpScreenTest {

    @Before
    public void loadFonts() {
        // SplashScreen loads the fonts before any other screen opens; BaseActivity needs them.
        CustomTypeface.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void helpOpenedFromValidatePhoneShowsTheValidateHelp() {
        Intent validate = new Intent(RuntimeEnvironment.getApplication(), ValidatePhoneScreen.class)
                .putExtra("com.meldetec.intent.extra.VALIDATE_SCREEN", true);
        ValidatePhoneScreen screen = Robolectric.buildActivity(ValidatePhoneScreen.class, validate).setup().get();
        // Advances the main looper one second before the click, the same wait WelcomeScreenTest
        // uses for the click guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.mHelp1).performClick();
        Intent help = shadowOf(screen).getNextStartedActivity();

        HelpScreen helpScreen = Robolectric.buildActivity(HelpScreen.class, help).setup().get();
        assertTitles((LinearLayout) helpScreen.findViewById(R.id.help_content),
                "Validar el teléfono", "Código SMS", "No recibo el SMS", "He olvidado la contraseña");
    }

    private static void assertTitles(LinearLayout content, String... titles) {
        // The count is checked first, so a missing or extra entry fails before any title is
        // compared.
        assertEquals(titles.length, content.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            // Each child must be an ExpandibleView, or the cast fails; the titles are compared by
            // position.
            assertEquals(titles[i], ((ExpandibleView) content.getChildAt(i)).mIconText.getText().toString());
        }
    }
}
