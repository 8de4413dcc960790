package com.meldetec.web_service.response;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Class implements the fields used for the CHECK LOGIN Response.
 */
public class CheckLoginResponse extends BasicResponse {

    /**
     * Param3. {@link String idDocumento}.
     */
    @JsonProperty(value = "param3", required = false)
    public String idDocumento;
}
