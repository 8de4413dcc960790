package com.meldetec.web_service.response;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Class implements the fields used for the ENROLLMENT RESULT Response.
 */
public class EnrollmentResponse extends BasicResponse {

    /**
     * Param4. {@link String enrollment}.
     */
    @JsonProperty(value = "param4", required = false)
    public String enrollment;
}
