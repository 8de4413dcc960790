package com.meldetec.orm;

import com.meldetec.orm.dao.Icon;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A callable to call from a callBatchTasks method of the dao of Icon table.
 */
public final class IconCallable implements Callable<Object> {
    /**
     * The manager's daoIcon field must be set before this runs inside callBatchTasks.
     */
    final DBManager dbManager;
    final List iconList;

    public IconCallable(DBManager dbManager, List iconList) {
        this.dbManager = dbManager;
        this.iconList = iconList;
    }

    @Override
    public final Object call() throws Exception {
        // Insert new or existing icons.
        Iterator iterator = iconList.iterator();
        while (iterator.hasNext()) {
            Icon icon = (Icon) iterator.next();
            // An icon with an existing id is replaced, and a new id is inserted.
            dbManager.daoIcon.createOrUpdate(icon);
        }
        return null;
    }
}
