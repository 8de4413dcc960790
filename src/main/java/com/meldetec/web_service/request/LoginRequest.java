package com.meldetec.web_service.request;

import com.meldetec.web_service.ServiceRequest;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Class implements the fields used for the LOGIN queries.
 */
public final class LoginRequest extends ServiceRequest {

    /**
     * Param1. {@link String language}.
     */
    @JsonProperty(value = "param1", required = false)
    public String language;

    /**
     * Param2. {@link String enrollment}.
     */
    @JsonProperty(value = "param2", required = false)
    public String enrollment;

    /**
     * Param3. {@link String idDocument}.
     */
    @JsonProperty(value = "param3", required = false)
    public String idDocument;

    /**
     * Param4. {@link String password}.
     */
    @JsonProperty(value = "param4", required = false)
    public String password;

    /**
     * Param5. {@link String codCountry}.
     */
    @JsonProperty(value = "param5", required = false)
    public String codCountry;

    /**
     * Param6. {@link String phone}.
     */
    @JsonProperty(value = "param6", required = false)
    public String phone;

    /**
     * Param7. {@link String randomNumber}.
     */
    @JsonProperty(value = "param7", required = false)
    public String randomNumber;
}
