/*
 * Process-wide wrapper over a private SharedPreferences file holding enrollment, update date,
 * phone, SIM serial, country code and last news id. Setters only stage values in one shared
 * Editor. Nothing is written, or visible to the getters, until saveSettings commits, so callers
 * need to call it after a batch of setters.
 */
package com.meldetec.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

	private static final String 		TAG_CLASS 			= Preferences.class.getSimpleName();
	private static Preferences 			mPreferences 		= null;

	// Valor de las preferencias
	public SharedPreferences 			mSettings;
	/**
	 * A single editor is created up front and reused, so values staged by all callers accumulate
	 * until the next commit.
	 */
	public SharedPreferences.Editor 	mEditor;

	// Enrollment
	private final static String 		ENROLLMENT = "com.alercops.preferences.ENROLLMENT";

	// Fecha de la última actualización
	private final static String 		DATE_OF_UPDATE = "com.alercops.preferences.DATE_OF_UPDATE";

	private final static String 		PHONE = "com.alercops.preferences.PHONE";

	private final static String 		SIM_SERIAL_NUMBER = "com.alercops.preferences.SIM_SERIAL_NUMBER";

	private final static String 		COUNTRY_CODE = "com.alercops.preferences.COUNTRY_CODE";

	// Referencia a la última noticia
	private final static String 		LAST_ID_NEWS = "com.alercops.preferences.LAST_ID_NEWS";


	private Preferences(Context context) {
		mSettings 	= context.getSharedPreferences("MeldeTec_Preferences", Context.MODE_PRIVATE);
		mEditor 	= this.mSettings.edit();
	}

	/*******************************
	 *********** Instancia *********
	 *******************************/

	public static Preferences getInstance(Context context) {
		// Only the first context is used to open the file.
		if(mPreferences == null) {
			mPreferences = new Preferences(context);
		}
		return mPreferences;
	}

	public final void saveSettings() {
		// commit writes synchronously on the calling thread; its success flag is discarded here.
		this.mEditor.commit();
	}

	public final String getEnrollment() {
		// Returns an empty string when nothing has been saved.
		return this.mSettings.getString(ENROLLMENT, "");
	}

	public final void setEnrollment(String enrollment) {
		this.mEditor.putString(ENROLLMENT, enrollment);
	}

	public final String getDateOfUpdate() {
		return this.mSettings.getString(DATE_OF_UPDATE, "");
	}

	public final void setDateOfUpdate(String dateOfUpdate) {
		this.mEditor.putString(DATE_OF_UPDATE, dateOfUpdate);
	}

	/**
	 * Phone, SIM serial and country code have no getter in this class; they are only stored.
	 */
	public final void setPhone(String phone) {
		this.mEditor.putString(PHONE, phone);
	}

	public final void setSimSerialNumber(String serial) {
		this.mEditor.putString(SIM_SERIAL_NUMBER, serial);
	}

	public final void setConuntryCode(String code) {
		this.mEditor.putString(COUNTRY_CODE, code);
	}

	/**
	 * News
	 */

	public final void setLastNewsId(String idNews) {
		this.mEditor.putString(LAST_ID_NEWS, idNews);
	}

	public final String getLastNewsId() {
		// Unlike the other getters, this one defaults to null, so callers need a null check before
		// comparing ids.
		return this.mSettings.getString(LAST_ID_NEWS, null);
	}
}
