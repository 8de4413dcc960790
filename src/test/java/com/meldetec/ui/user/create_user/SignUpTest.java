/*
 * Runs the whole sign-up against the test backend: the splash screen, both forms and the
 * phone-validation screen, up to TabsScreen. It then checks what was stored: preferences, session
 * and the citizen profile, photo included. A second test starts on the second form with _UserData
 * filled by hand and expects a document already signed up to be refused. galleryPicture writes a
 * real PNG into MediaStore, so the form can load it through a content URI.
 */
package com.meldetec.ui.user.create_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.User;
import com.meldetec.app.R;
import com.meldetec.basic.Session;
import com.meldetec.basic.pojo._UserData;
import com.meldetec.ui.SplashScreen;
import com.meldetec.ui.WelcomeScreen;
import com.meldetec.ui.common.BaseActivity;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.ui.user.ValidatePhoneScreen;
import com.meldetec.utils.Preferences;
import com.meldetec.utils.Utils;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.HttpsConnection;
import com.meldetec.web_service.ServiceRequest;
import com.meldetec.web_service.WebServices;
import com.meldetec.web_service.request.BasicRequest;
import com.meldetec.web_service.response.DataUserResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/** A new user signs up from the first start and reaches the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends BackendTest {

    @Test
    public void newUserSignsUpWithAGalleryPhotoAndTheCodeFromTheSms() throws Exception {
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        device.open(SplashScreen.class, new Intent());
        // On a first start the splash screen leads to WelcomeScreen within 20000 ms.
        Activity welcome = device.follow(20000);
        assertTrue(welcome instanceof WelcomeScreen);

        User.tap(welcome, R.id.new_user_button);
        Activity p1 = device.follow(2000);
        Device.appBroadcastsOnly(NewUserP1Screen.class);
        User.type(p1, R.id.id_document_edittext, "00000623W");
        User.type(p1, R.id.password_edittext, "clave123");
        User.type(p1, R.id.remember_password_edittext, "clave123");
        User.type(p1, R.id.phone_edittext, "612000623");
        User.type(p1, R.id.phone_remember_edittext, "612000623");
        User.tap(p1, R.id.next_button);

        BaseActivity p2 = (BaseActivity) device.follow(2000);
        User.type(p2, R.id.name, "Ana");
        User.type(p2, R.id.second_name, "Pérez Gil");
        User.type(p2, R.id.email, "ana@example.com");
        ((CheckBox) p2.findViewById(R.id.checkbox_term)).setChecked(true);
        User.tap(p2, R.id.language);
        // Language is the item at position 1; the profile check below expects it stored as "2".
        User.pick(p2, 1);
        // The gallery holds a green 60x40 picture; the user picks it.
        User.tap(p2, R.id.camera);
        // Position 1 of the photo chooser is the gallery, as the ACTION_PICK and URI assertions
        // below show.
        User.pick(p2, 1);
        Intent pick = shadowOf(p2).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // a picture whose file the phone can't give leaves no photo (decoding it gives none, as on a phone); the user picks again
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        shadowOf(p2).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.photos/1")));
        // The second pick supplies the 60x40 green picture whose size and color are checked in the
        // profile.
        shadowOf(p2).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryPicture(60, 40, Color.GREEN)));
        User.tap(p2, R.id.button_send);

        // After sending, ValidatePhoneScreen must open within 10000 ms, once the backend has
        // answered.
        BaseActivity validate = (BaseActivity) device.follow(10000);
        assertTrue(validate instanceof ValidatePhoneScreen);
        // Delivering the backend's SMS fills in the code, since Access is tapped below without
        // anything being typed.
        User.sms(backend.lastSms());
        // Every CODE_RECEIVED broadcast must be addressed to the app's own package; if none was
        // sent, the loop checks nothing.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (sent.getAction().equals("com.meldetec.action.CODE_RECEIVED")) {
                assertEquals(validate.getPackageName(), sent.getPackage());
            }
        }
        User.tap(validate, R.id.mAccess);
        assertTrue(device.follow(10000) instanceof TabsScreen);

        // Reads the raw shared preferences by key: the enrollment, the phone in plain text, the
        // +34 country code left unchanged on the first form, and the device's SIM serial.
        SharedPreferences saved = Preferences.getInstance(p1).mSettings;
        String enrollment = saved.getString("com.alercops.preferences.ENROLLMENT", "");
        assertTrue(enrollment.length() > 0);
        assertEquals("612000623", saved.getString("com.alercops.preferences.PHONE", null));
        assertEquals("+34", saved.getString("com.alercops.preferences.COUNTRY_CODE", null));
        assertEquals(Device.SIM_SERIAL, saved.getString("com.alercops.preferences.SIM_SERIAL_NUMBER", null));
        // A citizen who has just signed up starts with no alerts in the session.
        assertTrue(Session.getInstance(p1).getMyAlertList().isEmpty());

        // The backend holds the citizen with the photo
        BasicRequest request = new BasicRequest();
        // The profile is requested with the saved enrollment, AES-encrypted.
        request.enrollment = Encrypt.ecryptAES(enrollment);
        DataUserResponse profile = (DataUserResponse) new HttpsConnection<ServiceRequest>()
                .executeHttps(request, p1, WebServices.Service.GET_PROFILE);
        assertEquals("Ana", profile.citizen.getName());
        assertEquals("2", profile.citizen.getSimLanguage());
        // The photo comes back as base64 and is decoded so its size and color can be compared with
        // the picture picked.
        Bitmap photo = Utils.base64ToBitmap(p1, profile.citizen.getPhoto(), false);
        assertEquals(60, photo.getWidth());
        assertEquals(40, photo.getHeight());
        int pixel = photo.getPixel(30, 20);
        // The center pixel is checked within margins rather than as exact green, so small color
        // shifts from re-encoding still pass.
        assertTrue(Color.green(pixel) > 240 && Color.red(pixel) < 16 && Color.blue(pixel) < 16);
    }

    @Test
    public void aDocumentAlreadySignedUpIsRefused() throws Exception {
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        Device.fonts();
        Citizen.signUp(backend, "00000631X", "clave123", "612000631", false);
        // _UserData is set as the first form would leave it: the document signed up above, with a
        // different password and phone, so only the document clashes.
        _UserData.getInstance().documentID = Encrypt.ecryptAES("00000631X");
        _UserData.getInstance().password = Encrypt.ecryptMD5("clave321");
        _UserData.getInstance().phone = Encrypt.ecryptAES("612000632");
        BaseActivity p2 = device.open(NewUserP2Screen.class, new Intent());
        User.type(p2, R.id.name, "Ana");
        User.type(p2, R.id.second_name, "Pérez");
        User.type(p2, R.id.email, "ana@example.com");
        ((CheckBox) p2.findViewById(R.id.checkbox_term)).setChecked(true);
        User.tap(p2, R.id.button_send);
        assertEquals("0104 - A citizen with this document already exists", User.message(p2, 10000));
        // The refusal keeps the user on the form, with no next screen started.
        assertNull(shadowOf(p2).getNextStartedActivity());
    }

    /** A picture in the phone's gallery (MediaStore), as a camera app leaves it. */
    static Uri galleryPicture(int width, int height, int color) throws Exception {
        // Inserting a row gives a content URI, and the DATA column of that row then gives the file
        // path behind it.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File file;
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            // With no row the path is empty, so the File has no parent and
            // getParentFile().mkdirs() below throws NullPointerException.
            file = new File(cursor.moveToFirst() ? cursor.getString(0) : "");
        }
        file.getParentFile().mkdirs();
        // The PNG is written at that path so that opening the URI decodes to a real
        // width-by-height bitmap filled with the color; PNG ignores the quality value 100.
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            picture.eraseColor(color);
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return uri;
    }
}
