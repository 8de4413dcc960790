package com.meldetec.web_service.request;

import com.meldetec.web_service.ServiceRequest;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Class implements the fields used for the REGISTER TOKEN queries.
 */
public final class RegisterTokenRequest extends ServiceRequest {

    /**
     * Param1. {@link String phone}.
     */
    @JsonProperty(value = "param1", required = false)
    public String phone;

    /**
     * Param2. {@link String countryCode}.
     */
    @JsonProperty(value = "param2", required = false)
    public String countryCode;

    /**
     * Param3. {@link String language}.
     */
    @JsonProperty(value = "param3", required = false)
    public String language;

    /**
     * Param4. {@link String token}.
     */
    @JsonProperty(value = "param4", required = false)
    public String token;

    /**
     * Param5. {@link String ssoo}.
     */
    @JsonProperty(value = "param5", required = false)
    public String ssoo;

    /**
     * Param6. {@link String version}.
     */
    @JsonProperty(value = "param6", required = false)
    public String version;

    /**
     * Param7. {@link String versionApp}.
     */
    @JsonProperty(value = "param7", required = false)
    public String versionApp;
}
