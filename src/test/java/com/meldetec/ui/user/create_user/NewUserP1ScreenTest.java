package com.meldetec.ui.user.create_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.meldetec.app.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewUserP1ScreenTest {

    private NewUserP1Screen fillAndSend(String idDocument) {
        NewUserP1Screen screen = Robolectric.buildActivity(NewUserP1Screen.class).setup().get();
        ((EditText) screen.findViewById(R.id.id_document_edittext)).setText(idDocument);
        ((EditText) screen.findViewById(R.id.password_edittext)).setText("clave123");
        ((EditText) screen.findViewById(R.id.remember_password_edittext)).setText("clave123");
        ((EditText) screen.findViewById(R.id.phone_edittext)).setText("612345678");
        ((EditText) screen.findViewById(R.id.phone_remember_edittext)).setText("612345678");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.next_button).performClick();
        return screen;
    }

    @Test
    public void refusesADniWithAWrongControlLetter() {
        NewUserP1Screen screen = fillAndSend("12345678A");
        TextView message = (TextView) screen.mAlertDialog.mDialog.findViewById(R.id.message);
        assertEquals(screen.getString(R.string.alertDialog_id_hv_incorrect_text), message.getText().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void acceptsADniWithTheRightControlLetter() {
        NewUserP1Screen screen = fillAndSend("12345678Z");
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(NewUserP2Screen.class.getName(), next.getComponent().getClassName());
    }
}
