/*
 * Icon row keyed by id whose icon_data column holds a string; ChatScreen decodes that string as
 * base64 into a bitmap.
 */
package com.meldetec.orm.dao;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Icon {

    @JsonProperty(value = "param1", required = false)
    @DatabaseField(columnName = "id", id = true)
    public Long id;

    @JsonProperty(value = "param2", required = false)
    @DatabaseField(columnName = "icon_data")
    public String data;

}
