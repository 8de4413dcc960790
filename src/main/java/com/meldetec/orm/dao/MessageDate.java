/*
 * Stores one last_date string per id, through ORMLite columns only, without JSON mapping.
 */
package com.meldetec.orm.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class MessageDate {

    @DatabaseField(columnName = "id", id = true)
    public Long id;

    @DatabaseField(columnName = "last_date")
    public String lastDate;

}
