/*
 * Base type that bounds HttpsConnection's request parameter and holds the log tag used while
 * serializing.
 */
package com.meldetec.web_service;

public class ServiceRequest {

    static final String TAG_CLASS = ServiceRequest.class.getSimpleName();

}
