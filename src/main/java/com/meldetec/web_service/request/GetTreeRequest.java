package com.meldetec.web_service.request;

import com.meldetec.web_service.ServiceRequest;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Class implements the fields used for the GET TREE queries.
 */
public final class GetTreeRequest extends ServiceRequest {

    /**
     * Param1. {@link String language}.
     */
    @JsonProperty(value = "param1", required = false)
    public String language;
}
