/*
 * Builds each service's full URL by appending its relative path to a base address read from
 * preferences, using a built-in default when none is stored. Service lists the endpoints, each
 * with a numeric id and a path.
 */
package com.meldetec.web_service;

import com.meldetec.app.MeldeTec;
import com.meldetec.utils.Preferences;

public final class WebServices {

    // base de todas las urls: la del ajuste ADDRESS_SERVER si está guardado
    public static String getAdrress(Service service) {
        // The base address is read on every call, so a changed ADDRESS_SERVER setting applies to
        // the next request. No separator is added, so for GET_ICONS the result is the base
        // followed by "simTiposAlertaJSON/getIcons/", and the base must end with a slash.
        return Preferences.getInstance(MeldeTec.getContext()).mSettings.getString(
                "com.alercops.preferences.ADDRESS_SERVER", "https://service.example:444/simascservices/rest/") + service.url;
    }

    /**
     * Listado de servicios disponibles
     */
    public enum Service {
        NEW_USER(0, "simCiudadanoJSON/newUser/"),
        LOGIN(1, "simCiudadanoJSON/access/"),
        LOGIN_RANDOM_NUMBER(2, "simCiudadanoJSON/checkNum/"),
        REMEMBER_PASSWORD(3, "simCiudadanoJSON/remindPwd/"),
        GET_RANDOM_NUMBER(4, "simCiudadanoJSON/solNum/"),
        GET_PROFILE(5, "simCiudadanoJSON/requestProfile/"),
        MODIFY_PROFILE(6, "simCiudadanoJSON/modUser/"),
        CHECK_LOGIN(7, "simCiudadanoJSON/checkMLog/"),
        LOGOUT(8, "simCiudadanoJSON/closeSession/"),
        CHECK_SYSTEM(9, "simCiudadanoJSON/checkSystem/"),
        ACTIVATE_TERMINAL(10, "simCiudadanoJSON/activateTerminal/"),
        GET_ICONS(11, "simTiposAlertaJSON/getIcons/"),
        GET_TREE(12, "simTiposAlertaJSON/getAlertsTree/"),
        /**
         * From here on the paths have no trailing slash, and the URL is used exactly as
         * concatenated.
         */
        GET_MY_ALERTS(13, "simTiposAlertaJSON/requestAlerts"),
        CREATE_ALERT(14, "simTiposAlertaJSON/newAlert"),
        CREATE_ALERT_CALL(15, "simTiposAlertaJSON/alertCall"),
        REGISTER_TOKEN(16, "simNotificacioneJSON/registrarToken"),
        REQUEST_NEWS(17, "simNotificacioneJSON/solicitarNews"),
        /**
         * REQUEST_ALL_NEWS posts to the same path as REQUEST_NEWS; only the response type that
         * ServiceResponse parses it into differs.
         */
        REQUEST_ALL_NEWS(18, "simNotificacioneJSON/solicitarNews"),
        /**
         * With an empty path, UNKNOWN resolves to the base address alone.
         */
        UNKNOWN(-1, "");

        public final int id;
        /**
         * Package-private relative path that getAdrress appends to the base address.
         */
        final String url;

        Service(int id, String url) {
            this.id = id;
            this.url = url;
        }
    }
}
