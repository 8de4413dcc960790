package com.meldetec.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Random;

/**
 * Device, validation, image and number helpers shared by the screens.
 */
public final class Utils {

	private static final String TAG_CLASS = Utils.class.getSimpleName();

	/** Serial number of the SIM card the user registered with, saved by ValidatePhoneScreen */
	private static final String SIM_SERIAL_NUMBER = "com.alercops.preferences.SIM_SERIAL_NUMBER";

	/** Control letters of the DNI and NIE, indexed by the number modulo 23 */
	private static final String NIF_LETTERS = "TRWAGMYFPDXBNJZSQVHLCKE";

	private static final Random RANDOM = new Random();

	private Utils() {
	}

	/******************************
	 *********** Device ***********
	 ******************************/

	/**
	 * Language of the device.
	 *
	 * @return the language of the device locale; ENGLISH for a language the app doesn't have
	 */
	public static Enums.LanguageCode getLangage() {
		String language = Locale.getDefault().getLanguage();
		for (Enums.LanguageCode item : Enums.LanguageCode.values()) {
			if (item.isoCode.equals(language)) {
				return item;
			}
		}
		return Enums.LanguageCode.ENGLISH;
	}

	/**
	 * @return the version name of the app, or "" when it can't be read
	 */
	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * @return true when a SIM card is ready in the first slot, or only in the second one
	 */
	public static boolean isSimCardReady(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getSimState() == TelephonyManager.SIM_STATE_READY || isSimOnlyInSlotSecondary(context);
	}

	/**
	 * @return true when the second slot holds a ready SIM card and the first one doesn't
	 */
	public static boolean isSimOnlyInSlotSecondary(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return false;
		}
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getSimState(0) != TelephonyManager.SIM_STATE_READY
				&& manager.getSimState(1) == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * @return the serial number of the SIM card, or null when it is unknown or not allowed
	 */
	public static String getSimSerialNumber(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return manager.getSimSerialNumber();
		} catch (SecurityException e) {
			Logger.print(Logger.Type.ERROR, TAG_CLASS, "getSimSerialNumber: " + e.toString());
			return null;
		}
	}

	/**
	 * @return the serial number of the SIM card in the second slot, or null when it is unknown or
	 * not allowed
	 */
	public static String getSimSerialNumberOnlySecondary(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			return null;
		}
		try {
			SubscriptionInfo info = SubscriptionManager.from(context).getActiveSubscriptionInfoForSimSlotIndex(1);
			return info == null ? null : info.getIccId();
		} catch (SecurityException e) {
			Logger.print(Logger.Type.ERROR, TAG_CLASS, "getSimSerialNumberOnlySecondary: " + e.toString());
			return null;
		}
	}

	/**
	 * Tells whether the SIM card is another one than the one the user registered with.
	 *
	 * @return true when a serial number was saved and the current SIM card has another one; false
	 * when none was saved
	 */
	public static boolean simChanged(Context context) {
		String saved = Preferences.getInstance(context).mSettings.getString(SIM_SERIAL_NUMBER, null);
		if (saved == null || "".equals(saved)) {
			return false;
		}
		String current = isSimOnlyInSlotSecondary(context)
				? getSimSerialNumberOnlySecondary(context) : getSimSerialNumber(context);
		return !saved.equals(current);
	}

	/**
	 * @return the phone number of the SIM card, or null when it is unknown or not allowed
	 */
	public static String getPhoneNumber(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return manager.getLine1Number();
		} catch (SecurityException e) {
			Logger.print(Logger.Type.ERROR, TAG_CLASS, "getPhoneNumber: " + e.toString());
			return null;
		}
	}

	/******************************
	 ********* Validators *********
	 ******************************/

	/**
	 * @return true for an e-mail address of the form name@domain.tld
	 */
	public static boolean checkEmail(String email) {
		return email != null && email.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
	}

	/**
	 * @return true for a password of 6 to 16 characters without spaces, with at least one letter
	 * and one digit
	 */
	public static boolean checkPassword(String password) {
		return password != null && password.matches("(?=.*[A-Za-z])(?=.*[0-9])\\S{6,16}");
	}

	/**
	 * @return true for a Spanish mobile number: nine digits starting with 6 or 7
	 */
	public static boolean checkPhoneNumber(String phone) {
		return phone != null && phone.matches("[67][0-9]{8}");
	}

	/**
	 * Checks a DNI (eight digits and a letter) or a NIE (X, Y or Z, seven digits and a letter):
	 * the letter must be the control letter of the number, X, Y and Z counting as 0, 1 and 2.
	 *
	 * @return true for a valid DNI or NIE
	 */
	public static boolean isNifNie(String document) {
		if (document == null) {
			return false;
		}
		String id = document.trim().toUpperCase(Locale.ROOT);
		if (!id.matches("[XYZ0-9][0-9]{7}[A-Z]")) {
			return false;
		}
		int first = "XYZ".indexOf(id.charAt(0));
		String number = (first >= 0 ? String.valueOf(first) : id.substring(0, 1)) + id.substring(1, 8);
		return NIF_LETTERS.charAt(Integer.parseInt(number) % 23) == id.charAt(8);
	}

	/**
	 * @return true when the name is NOT valid: empty, or holding other characters than letters,
	 * spaces, apostrophes, dots and hyphens
	 */
	public static boolean checkName(String name) {
		return name == null || !name.matches("\\p{L}[\\p{L} '.-]*");
	}

	/******************************
	 *********** Images ***********
	 ******************************/

	/**
	 * Decodes an image in Base64, as an icon: scaled from medium density to the screen's density.
	 *
	 * @return the image, or null when the text is not an image in Base64
	 */
	public static Bitmap base64ToBitmap(Context context, String data) {
		return base64ToBitmap(context, data, true);
	}

	/**
	 * Decodes an image in Base64.
	 *
	 * @param scaled true to scale it from medium density to the screen's density, false to keep
	 * its size (photos)
	 * @return the image, or null when the text is not an image in Base64
	 */
	public static Bitmap base64ToBitmap(Context context, String data, boolean scaled) {
		if (data == null || "".equals(data)) {
			return null;
		}
		try {
			byte[] bytes = Base64.decode(data, Base64.DEFAULT);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = scaled;
			options.inDensity = DisplayMetrics.DENSITY_MEDIUM;
			options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		} catch (IllegalArgumentException e) {
			Logger.print(Logger.Type.ERROR, TAG_CLASS, "base64ToBitmap: " + e.toString());
			return null;
		}
	}

	/**
	 * @return the image as JPEG in Base64
	 */
	public static String bitmapToBase64(Bitmap bitmap) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	/******************************
	 ********** Numbers ***********
	 ******************************/

	/**
	 * @return the value rounded to five decimals (about a metre for a coordinate)
	 */
	public static double round(double value) {
		return Math.round(value * 100000d) / 100000d;
	}

	/**
	 * @return the integer part of the value
	 */
	public static int enterPart(float value) {
		return (int) value;
	}

	/**
	 * @return a random value between the two bounds, in either order
	 */
	public static double randDouble(double min, double max) {
		return min + RANDOM.nextDouble() * (max - min);
	}

	/**
	 * @return a random integer from min to max, both included
	 */
	public static int randInt(int min, int max) {
		return min + RANDOM.nextInt(max - min + 1);
	}

	/******************************
	 *********** Texts ************
	 ******************************/

	/**
	 * Content of a tag in a text, such as "2" for tag "status" in "&lt;status&gt;2&lt;/status&gt;Hello".
	 *
	 * @return the text between &lt;tag&gt; and &lt;/tag&gt;, or null when the text has no such tag
	 */
	public static String extractTags(String tag, String text) {
		if (text == null) {
			return null;
		}
		String open = "<" + tag + ">";
		String close = "</" + tag + ">";
		int start = text.indexOf(open);
		int end = start < 0 ? -1 : text.indexOf(close, start + open.length());
		if (end < 0) {
			return null;
		}
		return text.substring(start + open.length(), end);
	}
}
