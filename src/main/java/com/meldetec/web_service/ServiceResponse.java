/*
 * Maps each service to the response class its JSON reply is read into, then parses the text with
 * Jackson. Unknown JSON properties are ignored, so extra fields from the server do not break
 * parsing. Any read failure is logged and returned as null rather than thrown.
 */
package com.meldetec.web_service;

import com.meldetec.orm.dao.News;
import com.meldetec.utils.Logger;
import com.meldetec.web_service.response.BasicResponse;
import com.meldetec.web_service.response.CheckLoginResponse;
import com.meldetec.web_service.response.DataUserResponse;
import com.meldetec.web_service.response.EnrollmentResponse;
import com.meldetec.web_service.response.IconListResponse;
import com.meldetec.web_service.response.NewsListResponse;
import com.meldetec.web_service.response.RestResAltBean;
import com.meldetec.web_service.response.RestResultAlertsResponse;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class ServiceResponse {

    private final static String TAG_CLASS = ServiceResponse.class.getSimpleName();

    public static BasicResponse getResponseBasicFromJson(String result, WebServices.Service service) {
        ObjectMapper mapper = new ObjectMapper();
        // Without this setting, a reply property missing from the target class would raise an
        // exception and lose the whole reply.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        BasicResponse response = null;
        try {
            // Several services share RestResAltBean. REQUEST_NEWS reads into News, which must be a
            // BasicResponse subtype for the assignment to compile. Services not listed, such as
            // LOGIN or UNKNOWN, are read as a plain BasicResponse.
            switch (service) {
                case LOGIN_RANDOM_NUMBER:
                    response = mapper.readValue(result, EnrollmentResponse.class);
                    break;
                case GET_PROFILE:
                    response = mapper.readValue(result, DataUserResponse.class);
                    break;
                case GET_ICONS:
                    response = mapper.readValue(result, IconListResponse.class);
                    break;
                case GET_TREE:
                    response = mapper.readValue(result, RestResultAlertsResponse.class);
                    break;
                case GET_MY_ALERTS:
                    response = mapper.readValue(result, RestResAltBean.class);
                    break;
                case CHECK_LOGIN:
                    response = mapper.readValue(result, CheckLoginResponse.class);
                    break;
                case CREATE_ALERT:
                    response = mapper.readValue(result, RestResAltBean.class);
                    break;
                case CREATE_ALERT_CALL:
                    response = mapper.readValue(result, RestResAltBean.class);
                    break;
                case REQUEST_NEWS:
                    response = mapper.readValue(result, News.class);
                    break;
                case REQUEST_ALL_NEWS:
                    response = mapper.readValue(result, NewsListResponse.class);
                    break;
                default:
                    response = mapper.readValue(result, BasicResponse.class);
                    break;
            }
        } catch (IOException e) {
            Logger.print(Logger.Type.ERROR, TAG_CLASS, "HttpsConnection Error: " + e.toString());
        }

        return response;
    }
}
