package com.meldetec.web_service.response;

import com.meldetec.web_service.response.basic_response.RestAlertsBean;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The Class implements the fields used for the ALERTS RESULT Response.
 */
@SuppressWarnings ("CanBeFinal")
public class RestResAltBean extends BasicResponse {

    /**
     * Param3. {@link List<RestAlertsBean> alerts}.
     */
    @JsonProperty(value = "param3", required = false)
    public List<RestAlertsBean> alerts;

    /**
     * Param5. {@link String phone}.
     */
    @JsonProperty(value = "param5", required = false)
    public String phone;
}
