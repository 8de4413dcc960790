/*
 * Row of the alert table, stored through ORMLite and filled from JSON. The optional keys param1 to
 * param5 map onto id, icon, level, father level and alert code in that order, and a missing key
 * leaves its field null.
 */
package com.meldetec.orm.dao;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Alert {

    @JsonProperty(value = "param1", required = false)
    @DatabaseField(columnName = "id", id = true)
    public Long id;

    @JsonProperty(value = "param2", required = false)
    @DatabaseField(columnName = "icon")
    public Long idIcon;

    @JsonProperty(value = "param3", required = false)
    @DatabaseField(columnName = "level")
    public Long level;

    @JsonProperty(value = "param4", required = false)
    @DatabaseField(columnName = "father_level")
    public Long fatherLevel;

    @JsonProperty(value = "param5", required = false)
    @DatabaseField(columnName = "alert_code")
    public Long alertCode;

}
