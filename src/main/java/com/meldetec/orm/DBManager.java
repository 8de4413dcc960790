package com.meldetec.orm;

import android.graphics.Bitmap;

import com.meldetec.app.MeldeTec;
import com.meldetec.basic.pojo._Tree;
import com.meldetec.orm.dao.Alert;
import com.meldetec.orm.dao.AlertMessage;
import com.meldetec.orm.dao.Icon;
import com.meldetec.orm.dao.MessageDate;
import com.meldetec.orm.dao.News;
import com.meldetec.orm.dao.Title;
import com.meldetec.utils.Logger;
import com.meldetec.utils.Utils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * This class has methods to handle the database of application.
 */
public final class DBManager {

    /**
     * Created lazily by get(). The constructor is private, so all access goes through it.
     */
    private static DBManager instance = null;

    // Reference to the DAOs to handle the database.
    public Dao daoAlert;
    public Dao daoTitle;
    public Dao daoIcon;
    public Dao daoAlertMessage;
    public Dao daoNews;
    /**
     * The Callable classes in this package read the public DAO fields directly. The matching
     * getter must have run before such a batch is executed.
     */
    private Dao daoMessageDate;

    // DBHelper object that access directly to the database.
    public static DBHelper dBHelper = null;

    private DBManager() {
        if (dBHelper == null) {
            dBHelper = OpenHelperManager.getHelper(MeldeTec.getContext(), DBHelper.class);
        }
    }
    
    /**
     * Used to get a static instance of the DBManager.
     * @return instance of DBManager.
     */
    public static DBManager get(){
        if (instance == null){
            instance = new DBManager();
        }
        // dBHelper is public and static, so it can be null even when the instance already exists.
        // That is why it is checked on every call.
        if (dBHelper == null) {
            dBHelper = OpenHelperManager.getHelper(MeldeTec.getContext(), DBHelper.class);
        }
        return instance;
    }

    /**
     * Used to check if the database has titles in the given language.
     * @return true if there are titles with that language in Title table. False in otherwise.
     */
    public final boolean checkDBLanguage(int language) {
	boolean empty;
	try {
	    daoTitle = dBHelper.getTitleDao();
	    // Despite the variable name, true here means at least one title in this language exists. A
	    // missing helper or a query error gives false.
	    empty = !daoTitle.queryForEq("language", language).isEmpty();
	} catch (SQLException | NullPointerException e){
	    empty = false;
	}
	return empty;
    }

    /**
     * Used to clear only Alert and Title tables.
     */
    public static void deleteDBTree() {
	try {
            if (dBHelper != null) {
                // This is static and does nothing until get() has obtained the helper.
                TableUtils.clearTable(dBHelper.getConnectionSource(), Alert.class);
                TableUtils.clearTable(dBHelper.getConnectionSource(), Title.class);
            }
	} catch (SQLException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Used to clear only AlertMessage table.
     */
    public static void deleteAlertMessageDB() {
	try {
            if (dBHelper != null) {
                TableUtils.clearTable(dBHelper.getConnectionSource(), AlertMessage.class);
            }
	} catch (SQLException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Gets all the titles of the database.
     * @return list of titles
     */
    public final List<Title> getAllTitles(){
        // Any exception returns null. An empty table returns an empty list.
        List<Title> lista = null;
        try {
            daoTitle = dBHelper.getTitleDao();
            lista = daoTitle.queryForAll();
        } catch (Exception e){
        }

        return lista;
    }

    /**
     * Gets a list of _Tree (non-DB) objects given a list of Alert (DB) objects.
     * @param alertList List of Alert (DB) objects to convert
     * @return List of _Tree (non-DB) objects
     */
    private List<_Tree> getTreeListOfAlerts(List<Alert> alertList) {
	List<_Tree> treeList = new ArrayList<_Tree>();
	for (Alert alert : alertList) {
	    _Tree tree = getTreeOfAlert(alert);
	    // An alert that cannot be read (getTreeOfAlert gives null) is left out of the list.
	    if (tree != null)
		treeList.add(tree);
	}
	return treeList;
    }

    /**
     * Gets a _Tree (non-DB) object given an Alert (DB) object.
     * @param alert Alert (DB) object to convert
     * @return _Tree (non-DB) object
     */
    private _Tree getTreeOfAlert(Alert alert) {
	try {
	    // Expects daoIcon and daoTitle to be set by the caller. The title is matched on the icon
	    // id, so an alert's icon and title share one id.
	    Icon icon = (Icon) daoIcon.queryForId(alert.idIcon);
	    List<Title> itTitle = daoTitle.queryForEq("id", alert.idIcon);
	    Title title = null;
	    // Only the first matching title is used, whatever its language.
	    if (itTitle.size() > 0)
		title = (Title) itTitle.get(0);

	    // A missing alert, icon or title (NullPointerException) or an SQLException gives null.
	    Bitmap icono = Utils.base64ToBitmap(MeldeTec.getContext(),icon.data);

	    _Tree arbol = new _Tree();
	    arbol.idTree = alert.id.intValue();
	    arbol.level = alert.level.intValue();
	    // A null code or father level is stored as 0.
	    arbol.alertCode = (alert.alertCode == null) ? 0 : alert.alertCode;
	    arbol.idIconText = icon.id.intValue();
	    arbol.idFather = (alert.fatherLevel == null) ? 0 : alert.fatherLevel.intValue();

	    arbol.icon = icono;
	    arbol.title =  title.title;
	    arbol.answer = title.answer;
	    // The stored order is text and must parse as an int, e.g. "3" gives 3.
	    arbol.order = Integer.parseInt(title.order);
	    return arbol;
	} catch (SQLException | NullPointerException e) {
	    return null;
	}
    }

    /**
     * Gets a list of _Trees (non-DB) objects given a father level ID (DB).
     * @param fatherId Level ID (DB) of the father
     * @return list of _Trees (non-DB)
     */
    public final List<_Tree> getTreeListByFatherDB(int fatherId) {
	try {
	    // getTreeOfAlert reads the icon and title DAO fields, so they are loaded first.
	    daoAlert = dBHelper.getAlertDao();
	    daoTitle = dBHelper.getTitleDao();
	    daoIcon = dBHelper.getIconDao();
	    List<Alert> alertList = daoAlert.queryForEq(
		    "father_level", fatherId);
	    return getTreeListOfAlerts(alertList);
	} catch (SQLException e) {
	    return null;
	}
    }

    /**
     * Gets a list of _Trees (non-DB) objects given a level ID (DB).
     * @param levelId Level ID (DB) of the Tree
     * @return list of _Trees (non-DB)
     */
    public final List<_Tree> getTreeListByLevelDB(int levelId) {
        List<_Tree> treeList = null;
	try {
	    daoAlert = dBHelper.getAlertDao();
	    daoTitle = dBHelper.getTitleDao();
	    daoIcon = dBHelper.getIconDao();
	    List<Alert> alertList = daoAlert.queryForEq("level", levelId);
	    treeList = getTreeListOfAlerts(alertList);
	} catch (Exception e) {
	}

	// Unlike getTreeListByFatherDB, any exception here gives null, not just SQLException.
	return treeList;
    }

    /**
     * Used to check if the database is empty. Only checks Alert table.
     * @return true if there is no data in Alert table. False in otherwise.
     */
    public final boolean isEmptyTreeTables() {
	boolean empty;
	try {
	    daoAlert = dBHelper.getAlertDao();
	    // Reads every row just to test emptiness. On error it reports not empty.
	    empty = daoAlert.queryForAll().isEmpty();
	} catch (SQLException | NullPointerException e) {
	    empty = false;
	}
	return empty;
    }

    /**
     * Used to check if the database is empty.
     * @return true if there is no data in News table. False in otherwise.
     */
    public final boolean isEmptyNewsTables() {
        boolean empty;
        try {
            daoNews = dBHelper.getNewsDao();
            empty = daoNews.queryForAll().isEmpty();
        } catch (SQLException | NullPointerException e) {
            empty = false;
        }
        return empty;
    }

    /**
     * Used to check if the database is empty.
     * @return true if there is no data in Icon table. False in otherwise.
     */
    public final boolean isEmptyTableIcons() {
	boolean empty;
	try {
	    daoIcon = dBHelper.getIconDao();
	    empty = daoIcon.queryForAll().isEmpty();
	} catch (SQLException | NullPointerException e) {
	    empty = false;
	}
	return empty;
    }

    /**
     * Used to clear only Icon table.
     */
    public static void deleteIconTable() {
	try {
            if (dBHelper != null){
                TableUtils.clearTable(dBHelper.getConnectionSource(), Icon.class);
            }
	} catch (SQLException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Gets the Icon with the given ID (DB).
     * @param id Icon ID (DB)
     * @return Icon (DB) object
     */
    public final Icon getIconById(int id) {
	try {
	    daoIcon = dBHelper.getIconDao();
	    Icon icon = (Icon) daoIcon.queryForId(id);
	    return icon;
	} catch (SQLException e) {
	    return null;
	}
    }

    /**
     * Gets the Title with the given ID (DB).
     * @param id Title ID (DB)
     * @return Title (DB) object
     */
    public final Title getTitleById(int id) {
	try {
            daoTitle = dBHelper.getTitleDao();
            Title title = (Title) daoTitle.queryForId(id);
            return title;
	} catch (SQLException e) {
            return null;
	}
    }

    /**
     * Gets the MessageDate with the given ID (DB).
     * @param id MessageDate ID (DB)
     * @return MessageDate (DB) object
     */
    public final MessageDate getMessageDateById(String id){
        try {
            daoMessageDate = dBHelper.getMessageDateDao();
            MessageDate messageDate = (MessageDate) daoMessageDate.queryForId(id);
            return messageDate;
        } catch (SQLException e){
            return null;
        }
    }

    /**
     * Gets the Alert with the given Alert Code (DB).
     * @param alert_code Alert Code (DB)
     * @return Alert (DB) object
     */
    public final Alert getAlertByAlertCode(String alert_code) {
	try {
	    daoAlert = dBHelper.getAlertDao();
	    List<Alert> itLista = daoAlert.queryForEq("alert_code", alert_code);
	    // No match throws IndexOutOfBoundsException, which is turned into null. With several
	    // matches the first one wins.
	    Alert alert = (Alert) itLista.get(0);
	    return alert;
	} catch (SQLException | IndexOutOfBoundsException | NullPointerException e) {
	    return null;
	}
    }

    /**
     * Gets the Tree (non-DB) object with the given ID (DB).
     * @param id Alert ID (DB)
     * @return _Tree (non-DB) object
     */
    public final _Tree getTreeById(int id) {
	try {
	    daoAlert = dBHelper.getAlertDao();
	    daoTitle = dBHelper.getTitleDao();
	    daoIcon = dBHelper.getIconDao();
	    Alert alerta = (Alert) daoAlert.queryForId(id);
	    _Tree arbol = getTreeOfAlert(alerta);
	    return arbol;
	} catch (SQLException e) {
	    return null;
	}
    }

    /**
     * Gets the AlertMessage with the given alert code.
     * @param arbolEnviado Alert code of the AlertMessage
     * @return AlertMessage object.
     */
    public final AlertMessage getAlertMessageDB(long arbolEnviado) {
	try {
            daoAlertMessage = dBHelper.getAlertMessageDao();
            List<AlertMessage> lista;
            lista = daoAlertMessage.queryForEq("alert_code", arbolEnviado);
            // Gives the first row with this code, or null when none exists.
            return (lista.size() > 0) ? (AlertMessage) lista.get(0) : null;
	} catch (SQLException e) {
	    return null;
	}
    }

    /**
     * Gets all the News stored previously from the database.
     * @return list of News.
     */
    public final List<News> getAllNewsDB(){
        List<News> itemsRecibidos;
        try {
            daoNews = dBHelper.getNewsDao();
            itemsRecibidos = daoNews.queryForAll();
        } catch (SQLException e) {
            return null;
        }
        return itemsRecibidos;
    }

    /**
     * Inserts a list of News, marked as not read. News that cannot be created are skipped.
     * @param newsList List of News that will be inserted.
     */
    public final void insertNewsList(final List<News> newsList){
	if (newsList!=null) {
	    try {
		daoNews = dBHelper.getNewsDao();
		// All creates run in one batch. A failed create is logged and skipped, so the rest of the
		// list is still inserted.
		daoNews.callBatchTasks(new Callable<Object>() {
		    @Override
		    public final Object call() throws Exception {
			for (News tren : newsList) {
			    // Changes the caller's objects: every news item is stored as unread.
			    tren.read = 0;
					try {
						daoNews.create(tren);
					} catch (SQLException e){
						Logger.print("LOL",e.toString());
					}
			}
			return null;
		    }
		});
	    } catch (Exception e){
		Logger.print("LOL",e.toString());
	    }
	}
    }

    /**
     * Inserts or updates the alert messages of the given language in one batch.
     */
    public final void insertListAlertMessages(List alertMessageList, String language) {
	try {
	    daoAlertMessage = dBHelper.getAlertMessageDao();
	    daoAlertMessage.callBatchTasks(new AlertMessageCallable(this, alertMessageList, language));
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Inserts or updates the titles of the given language in one batch.
     */
    public final void insertListTitles(List titleList, String language) {
	try {
	    daoTitle = dBHelper.getTitleDao();
	    daoTitle.callBatchTasks(new TitleCallable(this, titleList, language));
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Inserts or updates the alerts of the tree in one batch.
     */
    public final void insertListAlerts(List alertList) {
	try {
	    daoAlert = dBHelper.getAlertDao();
	    daoAlert.callBatchTasks(new AlertCallable(this, alertList));
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Inserts or updates the icons in one batch.
     */
    public final void insertListIcons(List iconList) {
	try {
	    daoIcon = dBHelper.getIconDao();
	    daoIcon.callBatchTasks(new IconCallable(this, iconList));
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Inserts the MessageDate with the given id inside the database. By default, the value of
     * the lastDate attribute will be null until you insert/update it with the setDate method.
     * @param id ID (DB) of the MessageDate that will be inserted.
     */
    public final void insertMessageDate(String id){
        try {
            daoMessageDate = dBHelper.getMessageDateDao();
            MessageDate messageDate = new MessageDate();
            // The id must parse as a long, e.g. "42" gives 42. A non-numeric id throws
            // NumberFormatException, which is not caught here.
            messageDate.id = Long.parseLong(id);
            messageDate.lastDate = null;
            daoMessageDate.create(messageDate);
        } catch (SQLException e){
        }
    }


    /**
     * Inserts the date of the MessageDate with the given id.
     * @param id ID (DB) of the MessageDate that will be update.
     * @param date Date that will be attched to the MessageDate.
     */
    public final void setDate(String id, String date){
        try {
            daoMessageDate = dBHelper.getMessageDateDao();
            // Expects the row created by insertMessageDate. Without it the update fails.
            MessageDate messageDate = (MessageDate) daoMessageDate.queryForId(id);
            messageDate.lastDate = date;
            daoMessageDate.update(messageDate);
        } catch (SQLException e){

        }
    }
}
