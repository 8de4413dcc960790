/*
 * Loads bundled FAQ and help JSON text from the app's assets. A Spanish file is chosen when the
 * default locale's language is "es", and an English one for every other language. Both public
 * methods delegate to readLocalFile, which returns the whole asset as a UTF-8 string, or an empty
 * string on failure.
 */
package com.meldetec.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class StaticData {

	private static final String 					TAG_CLASS 		= StaticData.class.getSimpleName();
	
	
	public static String getFaqContent(Context context){
		String ret = "";
        
        // Only the language is compared, so every Spanish-speaking region gets the Spanish file.
        if(Locale.getDefault().getLanguage().equals("es")){
        	ret = readLocalFile(context, "faq/faq_es.json");
        }
        else{
        	ret = readLocalFile(context, "faq/faq_en.json");
        }
        return ret;
	}
	
	public static String getHelpContent(Context context, Enums.HelpType type) {
		
		String ret = "";
        
        if(Locale.getDefault().getLanguage().equals("es")){
        	switch (type) {
				case REGISTER:
					ret = readLocalFile(context, "help/help_es.json");
					break;
				case VALIDATE_PHONE:
					ret = readLocalFile(context, "help/help_validate_es.json");
					break;
				case ADD_PHONE:
					ret = readLocalFile(context, "help/help_new_phone_es.json");
					break;

				// Help types other than the three listed fall back to the registration help.
				default:
					ret = readLocalFile(context, "help/help_es.json");
					break;
			}
           
        }
        else{
        	switch (type) {
				case REGISTER:
					ret = readLocalFile(context, "help/help_en.json");
					break;
				case VALIDATE_PHONE:
					ret = readLocalFile(context, "help/help_validate_en.json");
					break;
				case ADD_PHONE:
					ret = readLocalFile(context, "help/help_new_phone_en.json");
					break;

				default:
					ret = readLocalFile(context, "help/help_en.json");
					break;
			}
        }
        return ret;
	}
	
	private static String readLocalFile(Context context, String path) {
		String itemsJson = "";
		try {
			InputStream stream = context.getAssets().open(path);

			// Sizes the buffer from available(), fills it with one read call and then decodes it
			// as UTF-8.
			int size = stream.available();
			byte[] buffer = new byte[size];
			stream.read(buffer);
			stream.close();
			itemsJson = new String(buffer, "UTF-8");

		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return itemsJson;
	}
}
