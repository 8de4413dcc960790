package com.meldetec.web_service.response;

import com.meldetec.orm.dao.News;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The Class implements the fields used for the NEWS LIST Response.
 */
@SuppressWarnings ("CanBeFinal")
public class NewsListResponse extends BasicResponse {

    /**
     * Param3. {@link List<News> newsList}.
     */
    @JsonProperty(value = "param3", required = false)
    public List<News> newsList;
}
