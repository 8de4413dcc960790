/*
 * Message text stored per id, with the alert code and language beside it. JSON fills only
 * alertCode (param1) and message (param2), so id and language are never read from a payload.
 */
package com.meldetec.orm.dao;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class AlertMessage {

    @DatabaseField(columnName = "id", id = true)
    Long id;

    @JsonProperty(value = "param1", required = false)
    @DatabaseField(columnName = "alert_code")
    Long alertCode;

    @JsonProperty(value = "param2", required = false)
    @DatabaseField(columnName = "message")
    public String message;

    @DatabaseField(columnName = "language")
    public String language;

}
