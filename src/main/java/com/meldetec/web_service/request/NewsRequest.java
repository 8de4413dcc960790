package com.meldetec.web_service.request;

import com.meldetec.web_service.ServiceRequest;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Class implements the fields used for the NEWS queries.
 */
public final class NewsRequest extends ServiceRequest {

    /**
     * Param1. {@link String newsId}.
     */
    @JsonProperty(value = "param1", required = false)
    public String newsId;

    /**
     * Param2. {@link String language}.
     */
    @JsonProperty(value = "param2", required = false)
    public String language;

    /**
     * Param10. {@link String ssoo}.
     */
    @JsonProperty(value = "param10", required = false)
    public String ssoo;
}
