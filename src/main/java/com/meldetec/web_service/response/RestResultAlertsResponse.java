package com.meldetec.web_service.response;

import com.meldetec.orm.dao.Alert;
import com.meldetec.orm.dao.AlertMessage;
import com.meldetec.orm.dao.Title;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The Class implements the fields used for the ALERTS RESULT Response.
 */
@SuppressWarnings ("CanBeFinal")
public class RestResultAlertsResponse extends BasicResponse {

    /**
     * Param3. {@link List<AlertMessage> alertType}.
     */
    @JsonProperty(value = "param3", required = false)
    public List<AlertMessage> alertType;

    /**
     * Param4. {@link List<Title> textLevels}.
     */
    @JsonProperty(value = "param4", required = false)
    public List<Title> textLevels;

    /**
     * Param5. {@link List<Alert> treeAlerts}.
     */
    @JsonProperty(value = "param5", required = false)
    public List<Alert> treeAlerts;

    /**
     * Param6. {@link String language}.
     */
    @JsonProperty(value = "param6", required = false)
    public String language;

    /**
     * Param7. {@link String date}.
     */
    @JsonProperty(value = "param7", required = false)
    public String date;
}
