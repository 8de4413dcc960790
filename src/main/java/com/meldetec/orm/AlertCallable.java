package com.meldetec.orm;

import com.meldetec.orm.dao.Alert;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A callable to call from a callBatchTasks method of the dao of Alert table.
 */
public final class AlertCallable implements Callable<Object> {
    /**
     * The manager is kept so call() can use its daoAlert field, which must be set before the batch
     * runs.
     */
    final DBManager dbManager;
    final List alertList;

    public AlertCallable(DBManager dbManager, List alertList) {
        this.dbManager = dbManager;
        this.alertList = alertList;
    }

    @Override
    public final Object call() throws Exception {
        // Insert new or existing alerts
        Iterator iterator = alertList.iterator();
        while (iterator.hasNext()) {
                Alert alert = (Alert)iterator.next();
                // Existing ids are updated and new ones inserted, so repeated batches do not
                // duplicate alerts.
                dbManager.daoAlert.createOrUpdate(alert);
        }
        return null;
    }
}
