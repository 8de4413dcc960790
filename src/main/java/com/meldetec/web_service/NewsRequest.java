/*
 * Fetches the news list on a worker thread and broadcasts END_NEWS_DATA in the offline, failed and
 * successful cases, so listeners can wait on that one action. The only path without the broadcast
 * is a CertificateException, which ends the thread early. The request carries the last stored news
 * id, the language code and the OS name, each encrypted. On success the list is stored in the
 * Session on the main thread before the broadcast.
 */
package com.meldetec.web_service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.meldetec.basic.Session;
import com.meldetec.utils.Logger;
import com.meldetec.utils.NetworkUtils;
import com.meldetec.utils.Preferences;
import com.meldetec.utils.Utils;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.response.NewsListResponse;

import java.security.cert.CertificateException;

public class NewsRequest {

    private final static String TAG_CLASS = NewsRequest.class.getSimpleName();

    /**
     * Peticiones de noticias.
     */
    public static void requestListNews(final Context context) {
        Logger.print(TAG_CLASS, "requestNews");

        if (!NetworkUtils.haveNetworkConnection(context)) {
            context.sendBroadcast(new Intent("com.meldetec.action.END_NEWS_DATA"));
        } else {
            // The fully qualified name tells the request bean apart from this class, which has the
            // same simple name.
            final com.meldetec.web_service.request.NewsRequest newsRequestRequest = new com.meldetec.web_service.request.NewsRequest();

            String idNews = Preferences.getInstance(context).getLastNewsId();
            // With no stored id the field is sent as null instead of an encrypted value.
            newsRequestRequest.newsId = (idNews == null) ? null : Encrypt.ecryptAES(idNews);
            // Concatenating "" turns the language code into a string so it can be encrypted.
            newsRequestRequest.language = Encrypt.ecryptAES(Utils.getLangage().code + "");
            newsRequestRequest.ssoo = Encrypt.ecryptAES("ANDROID");

            Logger.print(TAG_CLASS, "NewsScreen: " + idNews + " : " + Utils.getLangage().code);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Each call starts a new thread, so prepare runs once on that thread and gives
                    // it its own looper.
                    Looper.prepare();
                    HttpsConnection<ServiceRequest> con = new HttpsConnection<>();
                    final NewsListResponse newsListResponse;
                    try {
                        newsListResponse =
                                (NewsListResponse) con.executeHttps(
                                        newsRequestRequest,
                                        context,
                                        WebServices.Service.REQUEST_ALL_NEWS);
                    } catch (CertificateException e) {
                        Logger.print(Logger.Type.ERROR, TAG_CLASS, "Error: sendGetMyAlertsRequest: " + e.toString());
                        return;
                    }

                    if (newsListResponse != null && newsListResponse.isResponseOk()) {

                        Logger.print(TAG_CLASS, "requestNews OK!");
                        Handler mHandler = new Handler(Looper.getMainLooper());

                        // On this worker thread myLooper returns the looper just prepared, so the
                        // update is posted to the main looper, where Session is written and the
                        // broadcast sent.
                        if (Looper.myLooper() == Looper.getMainLooper()) {

                            if (newsListResponse.newsList != null) {
                                Session.getInstance(context).setNewsList(newsListResponse.newsList);
                            }

                            context.sendBroadcast(new Intent("com.meldetec.action.END_NEWS_DATA"));
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    // A null list keeps the news already in the session, but the
                                    // end broadcast is still sent.
                                    if (newsListResponse.newsList != null) {
                                        Session.getInstance(context).setNewsList(newsListResponse.newsList);
                                    }

                                    context.sendBroadcast(new Intent("com.meldetec.action.END_NEWS_DATA"));
                                }
                            });
                        }

                    } else {

                        // A null result from a connection or parse failure, or a response whose
                        // isResponseOk is false, ends here with the same broadcast as success.
                        context.sendBroadcast(new Intent("com.meldetec.action.END_NEWS_DATA"));

                        Logger.print(TAG_CLASS, "requestNews FAIL!");
                    }


                }

            }).start();

        }
    }
}
