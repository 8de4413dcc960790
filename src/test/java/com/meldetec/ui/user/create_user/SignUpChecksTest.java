/*
 * Checks the local validation of both sign-up forms, with no backend. Each case refills a form
 * with valid values, breaks one field and taps the send button. It then expects that field's own
 * dialog and no next screen. check carries that sequence, fillP1 and fillP2 hold the valid values,
 * and start prepares a device with no backend address. The second test also registers a camera app
 * and checks that a captured picture lands in the form's image view.
 */
package com.meldetec.ui.user.create_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.meldetec.Device;
import com.meldetec.User;
import com.meldetec.app.R;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each wrong field of the sign-up forms stops the user with its own dialog. */
@RunWith(RobolectricTestRunner.class)
public class SignUpChecksTest {

    @Test
    public void eachWrongFieldOfTheFirstFormHasItsDialog() throws Exception {
        Device device = start();
        NewUserP1Screen p1 = device.open(NewUserP1Screen.class, new Intent());
        // Each call rebuilds a valid form first, so the dialog can only come from the field broken
        // in its lambda; here that is the document.
        check(p1, R.id.next_button, this::fillP1, s -> User.type(s, R.id.id_document_edittext, "12345678A"),
                R.string.alertDialog_id_hv_incorrect_text);
        check(p1, R.id.next_button, this::fillP1, s -> {
            // Switches the document type to the item at position 2 before typing the value; the
            // passport dialog is expected for it.
            User.tap(s, R.id.type_id_document_spinner);
            User.pick(p1, 2);
            User.type(s, R.id.id_document_edittext, "AB 12345");
        }, R.string.alertDialog_idPassport_incorrect_text);
        check(p1, R.id.next_button, this::fillP1, s -> User.type(s, R.id.password_edittext, "clavesola"),
                R.string.alertDialog_password_incorrect_text);
        // clave124 no longer matches the clave123 that fillP1 typed as the password, which brings
        // up the repeat-password dialog.
        check(p1, R.id.next_button, this::fillP1, s -> User.type(s, R.id.remember_password_edittext, "clave124"),
                R.string.alertDialog_remember_password_incorrect_text);
        // The phone now starts with 5 instead of 6, and the mobile-number dialog is expected.
        check(p1, R.id.next_button, this::fillP1, s -> User.type(s, R.id.phone_edittext, "512345678"),
                R.string.alertDialog_valid_mobile_incorrect_text);
        // The repeated phone differs from 612345678 in its last digit, so the repeat-phone dialog
        // is expected.
        check(p1, R.id.next_button, this::fillP1, s -> User.type(s, R.id.phone_remember_edittext, "612345679"),
                R.string.alertDialog_remember_valid_mobile_incorrect_text);
        check(p1, R.id.next_button, this::fillP1, s -> {
            // Picking position 2 in the repeated country-code spinner is expected to bring up the
            // country-code dialog.
            User.tap(s, R.id.country_code_spinner_predefined_remember);
            User.pick(p1, 2);
        }, R.string.alertDialog_country_code_failt_text);
    }

    @Test
    public void eachWrongFieldOfTheSecondFormHasItsDialogAndTheCameraGivesThePhoto() throws Exception {
        Device device = start();
        NewUserP2Screen p2 = device.open(NewUserP2Screen.class, new Intent());
        // Unticking the terms box alone is enough to stop the send.
        check(p2, R.id.button_send, this::fillP2, s -> ((CheckBox) s.findViewById(R.id.checkbox_term)).setChecked(false),
                R.string.newuser_alert5_string);
        // A name of one space gets a different dialog from Ana3, which holds a digit.
        check(p2, R.id.button_send, this::fillP2, s -> User.type(s, R.id.name, " "), R.string.newuser_alert1_string);
        check(p2, R.id.button_send, this::fillP2, s -> User.type(s, R.id.name, "Ana3"), R.string.newuser_alert2_string);
        // The second-name cases follow the name ones with their own messages: first empty, then
        // holding an underscore.
        check(p2, R.id.button_send, this::fillP2, s -> User.type(s, R.id.second_name, ""), R.string.newuser_alert1a_string);
        check(p2, R.id.button_send, this::fillP2, s -> User.type(s, R.id.second_name, "Gil_"), R.string.newuser_alert2a_string);
        // ana@example has no part after a dot in the domain, and the email dialog is expected.
        check(p2, R.id.button_send, this::fillP2, s -> User.type(s, R.id.email, "ana@example"), R.string.newuser_alert3_string);

        // The phone has a camera app; its picture comes back to the form
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        // Registering an activity for ACTION_IMAGE_CAPTURE lets the package manager resolve a
        // camera; the package and class names are only labels.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        User.tap(p2, R.id.image);
        // Position 0 of the image chooser is the camera option, as the action asserted on the
        // started intent shows.
        User.pick(p2, 0);
        Intent capture = shadowOf(p2).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap picture = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        // The result carries the bitmap under the "data" extra, the way a capture intent without
        // an output URI returns its picture.
        shadowOf(p2).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        ImageView image = (ImageView) p2.findViewById(R.id.image);
        // Comparing by identity, not just by size, shows the view holds the exact bitmap that was
        // returned.
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap() == picture);
    }

    private static Device start() throws Exception {
        Device.newProcess();
        // No backend address is given, because every case is expected to stop at a local dialog.
        Device device = Device.ready(null);
        Device.fonts();
        return device;
    }

    /**
     * Valid values for each text field of the first form, with the password and phone each typed
     * twice, identically.
     */
    private void fillP1(Activity p1) {
        User.type(p1, R.id.id_document_edittext, "12345678Z");
        User.type(p1, R.id.password_edittext, "clave123");
        User.type(p1, R.id.remember_password_edittext, "clave123");
        User.type(p1, R.id.phone_edittext, "612345678");
        User.type(p1, R.id.phone_remember_edittext, "612345678");
    }

    /**
     * Valid second-form values, including a two-word second name and a ticked terms box.
     */
    private void fillP2(Activity p2) {
        User.type(p2, R.id.name, "Ana");
        User.type(p2, R.id.second_name, "Pérez Gil");
        User.type(p2, R.id.email, "ana@example.com");
        ((CheckBox) p2.findViewById(R.id.checkbox_term)).setChecked(true);
    }

    /** Fills the form right, breaks one field, sends: its dialog shows and no screen opens. */
    private static <T extends com.meldetec.ui.common.BaseActivity> void check(T screen, int send, Consumer<Activity> fill,
            Consumer<T> breakField, int message) {
        // fill runs before breakField, so the broken field is the only one that differs from a
        // valid form.
        fill.accept(screen);
        breakField.accept(screen);
        User.tap(screen, send);
        assertEquals(screen.getString(message), User.message(screen, 1000));
        // No started activity shows that the send stopped at the dialog.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Dismissing the dialog before the next case means the next User.message call reads that
        // case's own dialog.
        screen.mAlertDialog.dismiss();
    }
}
