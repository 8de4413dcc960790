/*
 * Opens the app's SQLite database through OrmLite and gives out one DAO per entity table, each
 * keyed by String. On first creation it builds the six entity tables, and an upgrade reruns that
 * same creation. Each getter builds its DAO on first use and caches it in a field. close() drops
 * every cached DAO, so the next getter call builds a fresh one.
 */
package com.meldetec.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.meldetec.orm.dao.Alert;
import com.meldetec.orm.dao.AlertMessage;
import com.meldetec.orm.dao.Icon;
import com.meldetec.orm.dao.MessageDate;
import com.meldetec.orm.dao.News;
import com.meldetec.orm.dao.Title;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * This class has methods to handle the database of application.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    // DAOs used to connect between java and tables of database.
    private Dao<Alert, String> alertDao;
    private Dao<AlertMessage, String> alertMessagesDao;
    private Dao<Icon, String> iconDao;
    private Dao<MessageDate, String> messageDateDao;
    private Dao<News, String> newsDao;
    private Dao<Title, String> titleDao;

    public DBHelper(Context context) {
	// The null argument selects the default cursor factory; raising the version number from 1 is
	// what makes onUpgrade run.
	super(context, "meldetec_ormlite.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
	// All six tables are created inside one try, so an SQLException on one table leaves the tables
	// after it uncreated.
	try {
	    TableUtils.createTable(connectionSource, Alert.class);
	    TableUtils.createTable(connectionSource, Icon.class);
	    TableUtils.createTable(connectionSource, Title.class);
	    TableUtils.createTable(connectionSource, AlertMessage.class);
	    TableUtils.createTable(connectionSource, MessageDate.class);
	    TableUtils.createTable(connectionSource, News.class);
	} catch (SQLException e) {
	    e.printStackTrace();
	}
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	// The old and new version numbers are not used, and no table is dropped before onCreate runs.
	onCreate(db, connectionSource);
    }

    @Override
    public void close() {
	super.close();

	// The DAOs are cleared after the helper closes, so the getters do not hand out DAOs cached
	// before the close.
	alertDao = null;
	iconDao = null;
	titleDao = null;
 	alertMessagesDao = null;
 	messageDateDao = null;
 	newsDao = null;
    }

    public final Dao<Alert, String> getAlertDao() throws SQLException{
	// A null field means first use or a call after close(); in both cases getDao builds the DAO
	// again.
	if(alertDao == null){
            alertDao = getDao(Alert.class);
	}
	return alertDao;
    }
    public final Dao<Icon, String> getIconDao() throws SQLException{
	if(iconDao == null){
            iconDao = getDao(Icon.class);
	}
	return iconDao;
    }
    public final Dao<Title, String> getTitleDao() throws SQLException{
	if(titleDao == null){
            titleDao = getDao(Title.class);
	}
	return titleDao;
    }
    public final Dao<AlertMessage, String> getAlertMessageDao() throws SQLException{
	if(alertMessagesDao == null){
            alertMessagesDao = getDao(AlertMessage.class);
	}
	return alertMessagesDao;
    }
    public final Dao<MessageDate, String> getMessageDateDao() throws SQLException{
	if(messageDateDao == null){
            messageDateDao = getDao(MessageDate.class);
	}
	return messageDateDao;
    }
    public final Dao<News, String> getNewsDao() throws SQLException{
	if(newsDao == null){
            newsDao = getDao(News.class);
	}
	return newsDao;
    }
}
