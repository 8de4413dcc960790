package com.meldetec.orm;

import com.meldetec.orm.dao.AlertMessage;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A callable to call from a callBatchTasks method of the dao of AlertMessage table.
 */
public final class AlertMessageCallable implements Callable<Object> {
    /**
     * The manager is kept so call() can use its daoAlertMessage field, which must be set before
     * the batch runs.
     */
    final DBManager dbManager;
    final List alertMessageList;
    final String idioma;

    public AlertMessageCallable(DBManager dbManager, List alertMessageList, String idioma) {
        this.dbManager = dbManager;
        this.alertMessageList = alertMessageList;
        this.idioma =idioma;
    }

    @Override
    public final Object call() throws Exception {
        // Insert new or existing alert messages, "1" being the default language.
        Iterator iterator = alertMessageList.iterator();

        while (iterator.hasNext()) {
            AlertMessage alert_message = (AlertMessage)iterator.next();
            // A null language falls back to "1". Each message object passed in is modified.
            if (idioma==null)
                alert_message.language = "1";
            else
                alert_message.language = idioma;
            // createOrUpdate matches on the id, so a message already stored is overwritten with
            // this language.
            dbManager.daoAlertMessage.createOrUpdate(alert_message);
        }
        return null;
    }
}
