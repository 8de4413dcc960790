/*
 * Question and answer pair that Jackson fills from the optional JSON keys question and answer.
 */
package com.meldetec.basic.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class _Faq
{
    @JsonProperty( value = "question", required = false )
    public String question;
    @JsonProperty( value = "answer", required = false )
    public String answer;
}
