/*
 * Covers the My account screen reached from the More tab. One test reads the loaded profile, edits
 * every text field, pick list and the photo, and saves. It reopens the screen to check each change
 * came back, then logs in over HTTPS with the new password. The other sets one invalid value at a
 * time. It expects that value's own error dialog while the screen stays open, then dismisses it
 * and restores the valid value.
 */
package com.meldetec.ui.more_options.user_profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.utils.Enums;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.HttpsConnection;
import com.meldetec.web_service.ServiceRequest;
import com.meldetec.web_service.WebServices;
import com.meldetec.web_service.request.LoginRequest;
import com.meldetec.web_service.response.BasicResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import library.customview.R;

@RunWith(RobolectricTestRunner.class)
public class UserProfileScreenTest extends BackendTest {

    /**
     * Set by myAccount(String) and read by myAccount(TabsScreen), so the String overload must run
     * first in each test.
     */
    private Device device;

    @Test
    public void loadsTheProfileAndAChangeSavedComesBackChanged() throws Exception {
        UserProfileScreen profile = myAccount("90000003Z");
        // form() gives nine fields each followed by "|", then the address, empty at first, so the
        // loaded string ends in "|".
        assertEquals("Ana|Ruiz|ana@example.org|90000003Z|600111222|(+34)|DNI|English|Own|", form(profile));

        type(profile, R.id.name, "Beatriz");
        type(profile, R.id.secondName, "Gómez Díaz");
        type(profile, R.id.email_address, "bea@example.org");
        type(profile, R.id.password, "nueva5678");
        type(profile, R.id.remember_password, "nueva5678");
        type(profile, R.id.dir, "Calle Mayor 1, Madrid");
        type(profile, R.id.comment, "Sordera");
        type(profile, R.id.other_info, "Alergia a la penicilina");
        ((CheckBox) profile.findViewById(R.id.discapacidad)).setChecked(true);
        // Items are chosen by the text shown for the screen's language, and later expectations use
        // the same getText lookups.
        pick(profile, R.id.spinnerLanguage, Enums.Languages.SPANISH.getText(profile));
        pick(profile, R.id.spinnerTitularidad, Enums.Titularidad.EMPRESA.getText(profile));
        pick(profile, R.id.grupoSanguineo, Enums.BloodType.A_NEGATIVE.getText(profile));
        // a photo taken with the camera
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers a camera activity for ACTION_IMAGE_CAPTURE with the shadow package manager, so
        // that intent resolves in this test.
        shadowOf(profile.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Item 0 of pictureType is the camera choice. Its result carries a 48 x 32 bitmap in
        // "data".
        pick(profile, R.id.adjunto, profile.getResources().getStringArray(R.array.pictureType)[0]);
        Intent capture = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888)));
        // a gallery picture from a provider that gives no file path (decoding it gives none, as on a phone) leaves that photo
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        pick(profile, R.id.adjunto, profile.getResources().getStringArray(R.array.pictureType)[1]);
        Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
        // Item 1 is the gallery choice, expected to open on the external images URI.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.photos/1")));

        Device.run(1000);
        profile.findViewById(R.id.send).performClick();
        // The save answers asynchronously, so the success message is polled for up to 10000 ms.
        assertTrue(Device.runUntil(() -> message().equals(profile.getString(R.string.User_Modificado_Correctamente)), 10000));

        Device.run(1000);
        // The success dialog is dismissed before going back, and the profile is reopened through
        // the same More item.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button).performClick();
        TabsScreen tabs = (TabsScreen) device.back();
        UserProfileScreen reloaded = myAccount(tabs);
        // Document, phone, country code and document type were not edited, so they come back as
        // first loaded.
        assertEquals("Beatriz|Gómez Díaz|bea@example.org|90000003Z|600111222|(+34)|DNI|"
                + Enums.Languages.SPANISH.getText(reloaded) + "|" + Enums.Titularidad.EMPRESA.getText(reloaded)
                + "|Calle Mayor 1, Madrid", form(reloaded));
        // These three fields are not part of form(), so they are compared on their own.
        assertEquals("Sordera|Alergia a la penicilina|" + Enums.BloodType.A_NEGATIVE.getText(reloaded),
                text(reloaded, R.id.comment) + "|" + text(reloaded, R.id.other_info) + "|" + text(reloaded, R.id.grupoSanguineo));
        assertTrue(((CheckBox) reloaded.findViewById(R.id.discapacidad)).isChecked());
        ImageView photo = (ImageView) reloaded.findViewById(R.id.image);
        // Width 48 is the camera bitmap's, so the gallery result left the photo unchanged.
        assertEquals(48, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        // the new password opens the session
        LoginRequest login = new LoginRequest();
        login.enrollment = Encrypt.ecryptAES(com.meldetec.utils.Preferences.getInstance(reloaded).getEnrollment());
        login.idDocument = Encrypt.ecryptAES("90000003Z");
        login.password = Encrypt.ecryptMD5("nueva5678");
        login.codCountry = Encrypt.ecryptAES("+34");
        login.phone = Encrypt.ecryptAES(Citizen.PHONE);
        BasicResponse answer = new HttpsConnection<ServiceRequest>().executeHttps(login, reloaded, WebServices.Service.LOGIN);
        assertTrue(answer.isResponseOk());
    }

    @Test
    public void eachInvalidFieldShowsItsErrorUntilDismissed() throws Exception {
        UserProfileScreen profile = myAccount("90000004S");
        // Each row holds a field id, a bad value and its expected error string. Rows run in order,
        // and each row restores its field, so only one field is invalid at a time. For example,
        // the second name " " expects the ApellidosLabel text.
        Object[][] checks = {
                {R.id.name, "", R.string.Rellenar_Nombre},
                {R.id.name, "Ana2", R.string.Cadena_Invalida},
                {R.id.secondName, " ", R.string.ApellidosLabel},
                {R.id.secondName, "Ruiz#", R.string.newuser_alert2a_string},
                {R.id.password, "corta", R.string.Longitud_Password_Incorrecta},
                {R.id.remember_password, "otra1234", R.string.Password_No_Coincide},
                {R.id.email_address, "ana@", R.string.Rellenar_Correo}};
        for (Object[] check : checks) {
            int field = (Integer) check[0];
            // Keeps the field's current valid text to put back after the error.
            String valid = text(profile, field);
            type(profile, field, (String) check[1]);
            Device.run(1000);
            profile.findViewById(R.id.send).performClick();
            Device.run(3000);
            Dialog error = ShadowDialog.getLatestDialog();
            // The bad value opens the failure message, naming the row that failed.
            assertTrue(check[1] + " shows its error", error.isShowing());
            assertEquals(profile.getString((Integer) check[2]), message());
            // A validation error must leave the screen open.
            assertFalse(profile.isFinishing());
            error.findViewById(R.id.dialog_button).performClick();
            assertFalse(error.isShowing());
            type(profile, field, valid);
        }
    }

    /** Enrols the citizen, opens the More tab and its My account item. */
    private UserProfileScreen myAccount(String document) throws Exception {
        // Enrols a fresh phone with this document, starts the tabs screen and opens More before
        // the item is tapped.
        device = Citizen.phone(backend, document);
        TabsScreen tabs = Citizen.start(device, null);
        Device.run(1000);
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).getTabWidget()
                .getChildTabViewAt(TabsScreen.LabelTabs.MORE.ordinal()).performClick();
        return myAccount(tabs);
    }

    /** Taps the My account item of the More tab. */
    private UserProfileScreen myAccount(TabsScreen tabs) {
        Device.run(1000);
        ((GridView) tabs.findViewById(R.id.gvItems)).getChildAt(0).performClick();
        // Waits up to 5000 ms for the started profile screen.
        UserProfileScreen profile = (UserProfileScreen) device.follow(5000);
        // Polls until the name field has text, taken as the profile having loaded.
        assertTrue(Device.runUntil(() -> !"".equals(text(profile, R.id.name)), 10000));
        return profile;
    }

    private static String form(Activity profile) {
        StringBuilder form = new StringBuilder();
        for (int id : new int[] {R.id.name, R.id.secondName, R.id.email_address, R.id.id_document, R.id.phone,
                R.id.spinnerCountryCode, R.id.spinnerDocumentType, R.id.spinnerLanguage, R.id.spinnerTitularidad}) {
            form.append(text(profile, id)).append('|');
        }
        return form.append(text(profile, R.id.dir)).toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Taps the button and, in the list it opens, the item with this text. */
    private static void pick(Activity activity, int button, String item) {
        Device.run(1000);
        activity.findViewById(button).performClick();
        // The button opens a dialog with a list. Rows are built from its adapter and matched by
        // exact text.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text);
            if (row.getText().toString().equals(item)) {
                Device.run(1000);
                ((android.view.View) row.getParent()).performClick();
                Device.run(100);
                return;
            }
        }
        // Fails the test when no row shows the wanted text.
        throw new AssertionError("no " + item);
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives "" when there is no dialog, it is hidden, or it lacks a message view, so pollers
        // can compare without null checks.
        TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.message);
        return message == null ? "" : message.getText().toString();
    }
}
