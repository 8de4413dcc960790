package com.meldetec.web_service.request;

import com.meldetec.web_service.ServiceRequest;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Class implements the fields used for the BASIC queries.
 */
public final class BasicRequest extends ServiceRequest {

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
     * Param8. {@link String date}.
     */
    @JsonProperty(value = "param8", required = false)
    public String date;
}
