/*
 * Title row keyed by id, holding language, title, answer and order as strings filled from JSON
 * param1 to param5. The id column is read into the field idIcon, and ChatScreen looks titles up by
 * an alert's decrypted level.
 */
package com.meldetec.orm.dao;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Title {

    @JsonProperty(value = "param1", required = false)
    @DatabaseField(columnName = "id", id = true)
    Long idIcon;

    @JsonProperty(value = "param2", required = false)
    @DatabaseField(columnName = "language")
    public String language;

    @JsonProperty(value = "param3", required = false)
    @DatabaseField(columnName = "title")
    public String title;

    @JsonProperty(value = "param4", required = false)
    @DatabaseField(columnName = "answer")
    public String answer;

    @JsonProperty(value = "param5", required = false)
    @DatabaseField(columnName = "order")
    public String order;

}
