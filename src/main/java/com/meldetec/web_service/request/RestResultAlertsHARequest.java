package com.meldetec.web_service.request;

import com.meldetec.web_service.ServiceRequest;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Class implements the fields used for the RESULT ALERTS HA queries.
 */
public final class RestResultAlertsHARequest extends ServiceRequest {

    /**
     * Param1. {@link String language}.
     */
    @JsonProperty(value = "param1", required = false)
    public String language;

    /**
     * Param2. {@link String codAlarm}.
     */
    @JsonProperty(value = "param2", required = false)
    public String codAlarm;

    /**
     * Param3. {@link String errorPos}.
     */
    @JsonProperty(value = "param3", required = false)
    public String errorPos;

    /**
     * Param4. {@link String enrollment}.
     */
    @JsonProperty(value = "param4", required = false)
    public String enrollment;

    /**
     * Param5. {@link String latitude}.
     */
    @JsonProperty(value = "param5", required = false)
    public String latitude;

    /**
     * Param6. {@link String longitude}.
     */
    @JsonProperty(value = "param6", required = false)
    public String longitude;

    /**
     * Param7. {@link String level0}.
     */
    @JsonProperty(value = "param7", required = false)
    public String level0;

    /**
     * Param8. {@link String level1}.
     */
    @JsonProperty(value = "param8", required = false)
    public String level1;

    /**
     * Param9. {@link String level2}.
     */
    @JsonProperty(value = "param9", required = false)
    public String level2;

    /**
     * Param10. {@link String level3}.
     */
    @JsonProperty(value = "param10", required = false)
    public String level3;

    /**
     * Param11. {@link String address}.
     */
    @JsonProperty(value = "param11", required = false)
    public String address;
}
