/*
 * Title and text pair that Jackson fills from the optional JSON keys title and text.
 */
package com.meldetec.basic.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class _Help
{
    @JsonProperty( value = "title", required = false )
    public String title;
    @JsonProperty( value = "text", required = false )
    public String text;
}
