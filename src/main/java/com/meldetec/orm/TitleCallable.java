package com.meldetec.orm;

import com.meldetec.orm.dao.Title;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A callable to call from a callBatchTasks method of the dao of Title table.
 */
public final class TitleCallable implements Callable<Object> {
    /**
     * The manager is kept so call() can use its daoTitle field when the batch runs.
     */
    final DBManager dbManager;
    final List titleList;
    final String idioma;

    public TitleCallable(DBManager dbManager, List titleList, String idioma) {
        this.dbManager = dbManager;
        this.titleList = titleList;
        this.idioma = idioma;
    }

    @Override
    public final Object call() throws Exception {
        // Insert new or existing titles, "1" being the default language.
        Iterator iterator = titleList.iterator();
        while (iterator.hasNext()) {
            Title title = (Title)iterator.next();
            // A null language falls back to "1". Each title object passed in is modified.
            if (idioma==null)
                title.language = "1";
            else
                title.language = idioma;
            // createOrUpdate matches on the id, so running the same list again replaces rows
            // instead of duplicating them.
            dbManager.daoTitle.createOrUpdate(title);
        }
        return null;
    }
}
