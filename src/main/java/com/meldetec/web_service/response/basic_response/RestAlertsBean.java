/*
 * A JSON response item for one alert in an alert list, with two comparators that sort such items
 * by their id after decrypting it with Encrypt.decryptAES. Both comparators put the highest id
 * first, but they compare the decrypted ids in different ways.
 */
package com.meldetec.web_service.response.basic_response;

import com.meldetec.utils.security.Encrypt;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;

/**
 * <p>
 * This class is related to the response related with the listing of alerts.
 * </p>
 */
public final class RestAlertsBean {
    public RestAlertsBean() {
    }

    /**
     * Each field maps to a numbered param key, and every key is optional. No field uses param7.
     */
    @JsonProperty(value = "param1", required = false)
    public String idAlert;
    @JsonProperty(value = "param2", required = false)
    public String codAlarm;
    @JsonProperty(value = "param3", required = false)
    public String address;
    @JsonProperty(value = "param4", required = false)
    public String upDate;
    @JsonProperty(value = "param5", required = false)
    public String modifiedDate;
    @JsonProperty(value = "param6", required = false)
    public String state;
    @JsonProperty(value = "param8", required = false)
    public String chat;
    @JsonProperty(value = "param9", required = false)
    public String levelAlert;
    @JsonProperty(value = "param10", required = false)
    public String IdSeneca;

    /**
     * Sorts by the decrypted id as an integer, highest first. It returns 0 for the same object or
     * when either argument is not a RestAlertsBean. Integer.parseInt throws if the decrypted text
     * is not a decimal integer.
     */
    public static final Comparator COMPARE_REST_ALERTS_BEAN = new Comparator() {
	public final int compare(Object obj1, Object obj2) {
	    int i = 0;
	    if (obj1 != obj2) {
		if ((obj1 instanceof RestAlertsBean)
			&& (obj2 instanceof RestAlertsBean)) {
		    Integer restAlarm1 = Integer.parseInt(Encrypt
			    .decryptAES(((RestAlertsBean) obj1).idAlert));
		    Integer restAlarm2 = Integer.parseInt(Encrypt
			    .decryptAES(((RestAlertsBean) obj2).idAlert));
		    i = restAlarm2.compareTo(restAlarm1);
		}
	    }
	    return i;
	}
    };
    
    public static final Comparator COMPARE_REST_ALERTS_BEAN_2 = new Comparator() {
   	public final int compare(Object obj1, Object obj2) {
   	    RestAlertsBean restAlarm1 =(RestAlertsBean)obj1;
   	    RestAlertsBean restAlarm2 =(RestAlertsBean)obj2;
   	    // Compares the decrypted ids as strings, highest first, so the order is lexicographic: "9"
   	    // sorts before "10", the reverse of the integer comparator above.
   	    return Encrypt.decryptAES(restAlarm2.idAlert).compareTo(Encrypt.decryptAES(restAlarm1.idAlert));

   	}
       };
}
