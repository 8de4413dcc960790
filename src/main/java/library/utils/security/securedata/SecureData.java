package library.utils.security.securedata;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps objects in private storage, serialized and encrypted with AES under a key derived from the
 * password given to init. A value is stored as "&lt;class name&gt;0&lt;1 if Serializable&gt;@&lt;data&gt;",
 * the data being the encrypted bytes, or their Base64 when noEncryption is set.
 */
public final class SecureData {

	/** Turns objects into bytes and back */
	public static Encoder encoder;
	/** When true the bytes are stored in Base64 without encryption */
	public static boolean noEncryption = false;
	/** Encrypts the bytes with the key of init */
	public static Encryption encryption;
	/** Where the values are kept */
	public static Storage storage;

	/**
	 * Told when SecureData is ready to use.
	 */
	public interface Callback {
		void onSuccess();
	}

	private SecureData() {
	}

	/**
	 * Prepares the storage and the key, then calls the callback.
	 *
	 * @param context a context
	 * @param password the password the key is derived from; every caller must give the same one
	 * @param callback told once SecureData is ready
	 */
	public static void init(Context context, String password, Callback callback) {
		storage = new Storage(context.getApplicationContext());
		encoder = new Encoder();
		encryption = new Encryption(password);
		callback.onSuccess();
	}

	/**
	 * Reads back a stored object.
	 *
	 * @param key the key it was stored under
	 * @return the object, or null when there is none or it can't be read
	 */
	public static Object get(String key) {
		String stored = storage.get(key);
		int separator = stored == null ? -1 : stored.indexOf('@');
		// Only Serializable values can be read back
		if (separator < 1 || stored.charAt(separator - 1) != '1') {
			return null;
		}
		String data = stored.substring(separator + 1);
		byte[] bytes;
		if (noEncryption) {
			try {
				bytes = Base64.decode(data, Base64.DEFAULT);
			} catch (IllegalArgumentException e) {
				return null;
			}
		} else {
			bytes = encryption.decrypt(data);
		}
		return encoder.decode(bytes);
	}

	/**
	 * Deletes a stored object.
	 *
	 * @param key the key it was stored under
	 */
	public static void remove(String key) {
		storage.remove(key);
	}

	/**
	 * Java serialization of the stored objects.
	 */
	public static final class Encoder {

		/**
		 * @return the serialized object, or null when it is not Serializable
		 */
		public byte[] encode(Object value) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream output = new ObjectOutputStream(bytes);
				output.writeObject(value);
				output.close();
				return bytes.toByteArray();
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * @return the object, or null for null or bytes that are not a serialized object
		 */
		public Object decode(byte[] data) {
			if (data == null) {
				return null;
			}
			try {
				ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(data));
				try {
					return input.readObject();
				} finally {
					input.close();
				}
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * AES/CBC with a 256-bit key, the SHA-256 of the password, and a random IV written before the
	 * encrypted bytes.
	 */
	public static final class Encryption {

		private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
		private static final int IV_LENGTH = 16;

		private final SecretKeySpec mKey;

		Encryption(String password) {
			try {
				mKey = new SecretKeySpec(MessageDigest.getInstance("SHA-256")
						.digest(password.getBytes(StandardCharsets.UTF_8)), "AES");
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * @return IV and encrypted bytes in Base64, or null when the data is null or can't be
		 * encrypted
		 */
		public String encrypt(byte[] data) {
			if (data == null) {
				return null;
			}
			try {
				byte[] iv = new byte[IV_LENGTH];
				new SecureRandom().nextBytes(iv);
				Cipher cipher = Cipher.getInstance(TRANSFORMATION);
				cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
				byte[] encrypted = cipher.doFinal(data);
				byte[] result = new byte[IV_LENGTH + encrypted.length];
				System.arraycopy(iv, 0, result, 0, IV_LENGTH);
				System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
				return Base64.encodeToString(result, Base64.NO_WRAP);
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * @return the plain bytes, or null when the text can't be decrypted with this key
		 */
		public byte[] decrypt(String data) {
			if (data == null) {
				return null;
			}
			try {
				byte[] bytes = Base64.decode(data, Base64.DEFAULT);
				Cipher cipher = Cipher.getInstance(TRANSFORMATION);
				cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(bytes, 0, IV_LENGTH));
				return cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Private SharedPreferences file holding the stored texts.
	 */
	public static final class Storage {

		private final SharedPreferences mPreferences;

		Storage(Context context) {
			mPreferences = context.getSharedPreferences("SecureData", Context.MODE_PRIVATE);
		}

		public void put(String key, String value) {
			mPreferences.edit().putString(key, value).commit();
		}

		public String get(String key) {
			return mPreferences.getString(key, null);
		}

		public void remove(String key) {
			mPreferences.edit().remove(key).commit();
		}
	}
}
