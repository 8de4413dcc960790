package com.meldetec.web_service.response.basic_response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * <p>
 * This class is related to the response related with the push notification.
 * </p>
 */
public class RestPushNotification implements Serializable {

	/**
	 * Payload of one push notification. Every field may be null when a key is missing.
	 */
	public RestPushNotification() {
	}
	
	@JsonProperty(value="type",required=false)
	public String type;
	@JsonProperty(value="content",required=false)
	public String content;
	@JsonProperty(value="alert",required=false)
	public String alert;
	
	/**
	 * Unlike the fields around it, message has no explicit JSON name.
	 */
	public String message;
	
	@JsonProperty(value="id",required=false)
	public String id;
	
	public boolean severalAlert = false;
}
