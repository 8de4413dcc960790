package com.meldetec.utils;

import android.content.Context;

/**
 * Fixed value lists of the app. The codes are the values exchanged with the web service; the texts
 * are shown in Spanish on Spanish devices and in English otherwise.
 */
public final class Enums {

	private Enums() {
	}

	/**
	 * @return true when the texts are to be shown in Spanish
	 */
	private static boolean isSpanish(Context context) {
		return "es".equals(context.getResources().getConfiguration().locale.getLanguage());
	}

	/**
	 * Language of the device, as Utils.getLangage gives it, with the numeric code the web service
	 * uses for it.
	 */
	public enum LanguageCode {
		SPAIN(1, "es"),
		ENGLISH(2, "en"),
		CATALAN(3, "ca"),
		GALLEGO(4, "gl"),
		EUSKERA(5, "eu");

		public final int code;
		public final String isoCode;

		LanguageCode(int code, String isoCode) {
			this.code = code;
			this.isoCode = isoCode;
		}
	}

	/**
	 * Languages a user can choose. Each has the code of the LanguageCode of the same ISO code.
	 */
	public enum Languages {
		NO_VALUE(null, "", ""),
		SPANISH(LanguageCode.SPAIN, "Español", "Spanish"),
		ENGLISH(LanguageCode.ENGLISH, "Inglés", "English"),
		CATALAN(LanguageCode.CATALAN, "Catalán", "Catalan"),
		GALLEGO(LanguageCode.GALLEGO, "Gallego", "Galician"),
		EUSKERA(LanguageCode.EUSKERA, "Euskera", "Basque");

		public final String code;
		public final String isoCode;
		private final String mTextEs;
		private final String mTextEn;

		Languages(LanguageCode language, String textEs, String textEn) {
			this.code = language == null ? "" : String.valueOf(language.code);
			this.isoCode = language == null ? "" : language.isoCode;
			this.mTextEs = textEs;
			this.mTextEn = textEn;
		}

		public String getText(Context context) {
			return isSpanish(context) ? mTextEs : mTextEn;
		}

		/**
		 * @return the language shown with this text, or NO_VALUE
		 */
		public static Languages from(Context context, String text) {
			for (Languages item : values()) {
				if (item != NO_VALUE && item.getText(context).equals(text)) {
					return item;
				}
			}
			return NO_VALUE;
		}

		/**
		 * @return the language with this code, or NO_VALUE
		 */
		public static Languages fromByID(String code) {
			for (Languages item : values()) {
				if (item.code.equals(code)) {
					return item;
				}
			}
			return NO_VALUE;
		}

		/**
		 * @return the language with this ISO 639-1 code, or NO_VALUE
		 */
		public static Languages fromIsoCode(String isoCode) {
			for (Languages item : values()) {
				if (item.isoCode.equals(isoCode)) {
					return item;
				}
			}
			return NO_VALUE;
		}
	}

	/**
	 * Countries of a phone: id for the web service, code the dialling prefix. The text is
	 * "(prefix) name"; screens show only its "(prefix)" part.
	 */
	public enum CountryCode {
		NO_VALUE("", "", "", ""),
		SPAIN("1", "+34", "España", "Spain"),
		ANDORRA("2", "+376", "Andorra", "Andorra"),
		PORTUGAL("3", "+351", "Portugal", "Portugal"),
		FRANCE("4", "+33", "Francia", "France"),
		UNITED_KINGDOM("5", "+44", "Reino Unido", "United Kingdom"),
		GERMANY("6", "+49", "Alemania", "Germany");

		public final String id;
		public final String code;
		private final String mTextEs;
		private final String mTextEn;

		CountryCode(String id, String code, String textEs, String textEn) {
			this.id = id;
			this.code = code;
			this.mTextEs = textEs;
			this.mTextEn = textEn;
		}

		public String getText(Context context) {
			if (this == NO_VALUE) {
				return "";
			}
			return "(" + code + ") " + (isSpanish(context) ? mTextEs : mTextEn);
		}

		/**
		 * @param text the whole text or only its "(prefix)" part
		 * @return the country shown with this text, or NO_VALUE
		 */
		public static CountryCode from(Context context, String text) {
			for (CountryCode item : values()) {
				if (item != NO_VALUE
						&& (item.getText(context).equals(text) || ("(" + item.code + ")").equals(text))) {
					return item;
				}
			}
			return NO_VALUE;
		}

		/**
		 * @return the country with this id, or NO_VALUE
		 */
		public static CountryCode fromByID(String id) {
			for (CountryCode item : values()) {
				if (item.id.equals(id)) {
					return item;
				}
			}
			return NO_VALUE;
		}

		/**
		 * @param code the dialling prefix, such as "+34"
		 * @return the country with this prefix, or NO_VALUE
		 */
		public static CountryCode fromByCode(String code) {
			for (CountryCode item : values()) {
				if (item.code.equals(code)) {
					return item;
				}
			}
			return NO_VALUE;
		}
	}

	/**
	 * Kinds of identity document.
	 */
	public enum DocumentType {
		NO_VALUE("", "", ""),
		DNI("1", "DNI", "DNI"),
		NIE("2", "NIE", "NIE"),
		PASSPORT("3", "Pasaporte", "Passport");

		public final String code;
		private final String mTextEs;
		private final String mTextEn;

		DocumentType(String code, String textEs, String textEn) {
			this.code = code;
			this.mTextEs = textEs;
			this.mTextEn = textEn;
		}

		public String getText(Context context) {
			return isSpanish(context) ? mTextEs : mTextEn;
		}

		/**
		 * @return the document type shown with this text, or NO_VALUE
		 */
		public static DocumentType from(Context context, String text) {
			for (DocumentType item : values()) {
				if (item != NO_VALUE && item.getText(context).equals(text)) {
					return item;
				}
			}
			return NO_VALUE;
		}

		/**
		 * @return the document type with this code, or NO_VALUE
		 */
		public static DocumentType fromByID(String code) {
			for (DocumentType item : values()) {
				if (item.code.equals(code)) {
					return item;
				}
			}
			return NO_VALUE;
		}
	}

	/**
	 * Who holds the phone line.
	 */
	public enum Titularidad {
		NO_VALUE("", "", ""),
		PROPIO("1", "Propio", "Own"),
		EMPRESA("2", "Empresa", "Company");

		public final String code;
		private final String mTextEs;
		private final String mTextEn;

		Titularidad(String code, String textEs, String textEn) {
			this.code = code;
			this.mTextEs = textEs;
			this.mTextEn = textEn;
		}

		public String getText(Context context) {
			return isSpanish(context) ? mTextEs : mTextEn;
		}

		/**
		 * @return the holder shown with this text, or NO_VALUE
		 */
		public static Titularidad from(Context context, String text) {
			for (Titularidad item : values()) {
				if (item != NO_VALUE && item.getText(context).equals(text)) {
					return item;
				}
			}
			return NO_VALUE;
		}

		/**
		 * @return the holder with this code, or NO_VALUE
		 */
		public static Titularidad fromByID(String code) {
			for (Titularidad item : values()) {
				if (item.code.equals(code)) {
					return item;
				}
			}
			return NO_VALUE;
		}
	}

	/**
	 * Blood groups. NO_VALUE has an empty text.
	 */
	public enum BloodType {
		NO_VALUE("", "", ""),
		A_POSITIVE("1", "A+", "A+"),
		A_NEGATIVE("2", "A-", "A-"),
		B_POSITIVE("3", "B+", "B+"),
		B_NEGATIVE("4", "B-", "B-"),
		AB_POSITIVE("5", "AB+", "AB+"),
		AB_NEGATIVE("6", "AB-", "AB-"),
		O_POSITIVE("7", "0+", "O+"),
		O_NEGATIVE("8", "0-", "O-");

		public final String code;
		private final String mTextEs;
		private final String mTextEn;

		BloodType(String code, String textEs, String textEn) {
			this.code = code;
			this.mTextEs = textEs;
			this.mTextEn = textEn;
		}

		public String getText(Context context) {
			return isSpanish(context) ? mTextEs : mTextEn;
		}

		/**
		 * @return the blood group shown with this text, or NO_VALUE
		 */
		public static BloodType from(Context context, String text) {
			for (BloodType item : values()) {
				if (item != NO_VALUE && item.getText(context).equals(text)) {
					return item;
				}
			}
			return NO_VALUE;
		}

		/**
		 * @return the blood group with this code, or NO_VALUE
		 */
		public static BloodType fromByID(String code) {
			for (BloodType item : values()) {
				if (item.code.equals(code)) {
					return item;
				}
			}
			return NO_VALUE;
		}
	}

	/**
	 * Help contents, sent to the help screen by id.
	 */
	public enum HelpType {
		REGISTER(0),
		VALIDATE_PHONE(1),
		ADD_PHONE(2);

		public final int id;

		HelpType(int id) {
			this.id = id;
		}
	}

	/**
	 * States of an alert, by the number the web service gives; an alert only moves to a higher
	 * one. The colour is "#RRGGBB".
	 */
	public enum AlertStatus {
		SENT(1, "#E67E22", "Enviada", "Sent"),
		RECEIVED(2, "#2980B9", "Recibida", "Received"),
		IN_PROGRESS(3, "#27AE60", "En curso", "In progress"),
		CLOSED(4, "#7F8C8D", "Cerrada", "Closed");

		public final int id;
		public final String color;
		private final String mTextEs;
		private final String mTextEn;

		AlertStatus(int id, String color, String textEs, String textEn) {
			this.id = id;
			this.color = color;
			this.mTextEs = textEs;
			this.mTextEn = textEn;
		}

		public String toString(Context context) {
			return isSpanish(context) ? mTextEs : mTextEn;
		}

		/**
		 * @return the state with this number; an unknown number gives SENT, never null
		 */
		public static AlertStatus fromId(int id) {
			for (AlertStatus item : values()) {
				if (item.id == id) {
					return item;
				}
			}
			return SENT;
		}
	}
}
