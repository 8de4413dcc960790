package com.meldetec.web_service.response;

import com.meldetec.orm.dao.Icon;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The Class implements the fields used for the ICON LIST Response.
 */
@SuppressWarnings ("CanBeFinal")
public class IconListResponse extends BasicResponse {

    /**
     * Param3. {@link List<Icon> iconList}.
     */
    @JsonProperty(value = "param3", required = false)
    public List<Icon> iconList;

    /**
     * Param4. {@link String date}.
     */
    @JsonProperty(value = "param4", required = false)
    public String date;
}
