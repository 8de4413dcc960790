/*
 * Sends one request object as a JSON body in an HTTPS POST to the URL of a given service, then
 * turns the reply into that service's response type. With no network it makes no call and returns
 * an empty response of the matching type carrying encrypted "no connection" texts. Otherwise it
 * builds a TLS context from the pinning trust manager, writes the body, reads the whole reply,
 * disconnects and hands the text to ServiceResponse for parsing. A setup failure, a failed read or
 * an unparsable reply returns null, so callers must check for null as well as the response's own
 * status.
 */
package com.meldetec.web_service;

import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;

import com.meldetec.R;
import com.meldetec.utils.Logger;
import com.meldetec.utils.NetworkUtils;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.utils.security.ssl_pinning.CertificateManager;
import com.meldetec.web_service.response.BasicResponse;
import com.meldetec.web_service.response.CheckLoginResponse;
import com.meldetec.web_service.response.DataUserResponse;
import com.meldetec.web_service.response.EnrollmentResponse;
import com.meldetec.web_service.response.IconListResponse;
import com.meldetec.web_service.response.RestResAltBean;
import com.meldetec.web_service.response.RestResultAlertsResponse;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * Given a service, sends a POST request to the respective URL and returns the parsed JSON response.
 * This class requires a new HttpsConnection instance for each request.
 */
public class HttpsConnection<T extends ServiceRequest> {
    /**
     * Set only on the networked path; used after parsing to send the generic-error broadcast.
     */
    private Context mContext;
    /**
     * Connection shared between the write step and the later read step; reset to null at the start
     * of each networked call, which is why the instance holds per-request state.
     */
    private HttpsURLConnection mHttpscon;

    private final static String TAG_CLASS = HttpsConnection.class.getSimpleName();

    // Checks the host name with the platform default; the server certificate is checked by the pinning trust manager.
    HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public final boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    public final BasicResponse executeHttps(final T requestData, Context context, WebServices.Service service) throws CertificateException {

        BasicResponse result = null;

        // For the listed services the offline path builds the same type that ServiceResponse
        // parses, so a caller's cast still holds; any other service gets a plain BasicResponse.
        if (!NetworkUtils.haveNetworkConnection(context)) {
            switch (service) {
                case LOGIN_RANDOM_NUMBER:
                    result = new EnrollmentResponse();
                    break;
                case GET_PROFILE:
                    result = new DataUserResponse();
                    break;
                case GET_ICONS:
                    result = new IconListResponse();
                    break;
                case GET_TREE:
                    result = new RestResultAlertsResponse();
                    break;
                case GET_MY_ALERTS:
                    result = new RestResAltBean();
                    break;
                case CHECK_LOGIN:
                    result = new CheckLoginResponse();
                    break;
                case CREATE_ALERT:
                    result = new RestResAltBean();
                    break;
                case CREATE_ALERT_CALL:
                    result = new RestResAltBean();
                    break;
                default:
                    result = new BasicResponse();
                    break;
            }

            // Both texts are stored encrypted, like server-supplied fields, because code that
            // reads codMessage decrypts it first, as the "0002" check below does.
            result.codMessage = Encrypt.ecryptAES(context.getResources().getString(R.string.LBL_connection_without_internet));
            result.setMessage(Encrypt.ecryptAES(context.getResources().getString(R.string.LBL_ServerTechnicalProblems)));

            return result;
        } else {


            Logger.print(TAG_CLASS, "HttpsConnection execute");

            mContext = context;
            // A thread policy that permits everything stops StrictMode from flagging the network
            // and disk work done on the calling thread.
            StrictMode.ThreadPolicy policy =
                    new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Properties sysProps = System.getProperties();
            sysProps.setProperty("https.keepAlive", "false");

            mHttpscon = null;
            try {

                SSLContext ctx = SSLContext.getInstance("TLS");
                // Null key managers and a null random source fall back to the defaults; only the
                // trust managers come from CertificateManager, so the server certificate is judged
                // by them.
                ctx.init(null, CertificateManager.getTrustManager(mContext), null);

                Logger.print(TAG_CLASS, "URL: " + WebServices.getAdrress(service));
                URL url = new URL(WebServices.getAdrress(service));

                mHttpscon = (HttpsURLConnection)
                        url.openConnection();

                mHttpscon.setHostnameVerifier(hostnameVerifier);
                if (ctx != null) {
                    mHttpscon.setSSLSocketFactory(ctx.getSocketFactory());
                }

                mHttpscon.setRequestMethod("POST");
                mHttpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                mHttpscon.setRequestProperty("Charset", "utf-8");
                mHttpscon.setRequestProperty("Accept", "application/json");

                Logger.print(ServiceRequest.TAG_CLASS, "toJSon");
                ObjectMapper mapper = new ObjectMapper();

                // Jackson turns the request bean's properties into one JSON string, and that
                // string is the entire body written below.
                String urlParameters = mapper.writeValueAsString(requestData);
                Logger.print(ServiceRequest.TAG_CLASS, "toJSon - send : " + urlParameters);

                // Content-Length counts the bytes of getBytes() in the platform default charset,
                // UTF-8 on Android. The writer below uses the same default, so the declared length
                // matches what is sent.
                mHttpscon.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
                mHttpscon.setDoOutput(true);
                mHttpscon.setAllowUserInteraction(false);
                // Both timeouts are 1000 × 120 ms, that is 120 seconds each.
                mHttpscon.setConnectTimeout(1000 * 120);
                mHttpscon.setReadTimeout(1000 * 120);

                // send request params to server.

                OutputStreamWriter writer = new OutputStreamWriter(
                        mHttpscon.getOutputStream());
                // Flushing pushes the whole body to the connection before the response stream is
                // requested below.
                writer.write(urlParameters);
                writer.flush();

            } catch (MalformedURLException e) {
                Logger.print(Logger.Type.ERROR, TAG_CLASS, "HttpsConnection Error (MalformedURLException): " + e.toString());
                return null;
            } catch (SocketTimeoutException e) {
                // SocketTimeoutException is a subclass of IOException, so it must be caught first;
                // in the reverse order the code would not compile.
                Logger.print(Logger.Type.ERROR, TAG_CLASS, "HttpsConnection Error (SocketTimeoutException): " + e.toString());
                return null;
            } catch (IOException e) {
                Logger.print(Logger.Type.ERROR, TAG_CLASS, "HttpsConnection Error (IOException): " + e.toString());
                // Each setup failure is logged with its type and returns null without sending the
                // generic-error broadcast.
                return null;
            } catch (NoSuchAlgorithmException e) {
                Logger.print(Logger.Type.ERROR, TAG_CLASS, "HttpsConnection Error (NoSuchAlgorithmException): " + e.toString());
                return null;
            } catch (KeyManagementException e) {
                Logger.print(Logger.Type.ERROR, TAG_CLASS, "HttpsConnection Error (KeyManagementException): " + e.toString());
                return null;
            } catch (KeyStoreException e) {
                Logger.print(Logger.Type.ERROR, TAG_CLASS, "HttpsConnection Error (KeyStoreException): " + e.toString());
                return null;
            }

            String textResponse = "";

            if (mHttpscon != null) {
                try {
                    InputStream instr = mHttpscon.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(instr));
                    String input;
                    while ((input = br.readLine()) != null) {
                        // Lines are joined without their line breaks, which does not affect JSON
                        // parsing because JSON strings cannot hold raw newlines.
                        textResponse = textResponse.concat(input);
                    }
                    br.close();


                } catch (IOException e) {
                    Logger.print(Logger.Type.ERROR, TAG_CLASS, "HttpsConnection Error: " + e.toString());

                    // getInputStream throws IOException for HTTP error statuses, so a 4xx or 5xx
                    // reply also ends here and returns null.
                    mHttpscon.disconnect();
                    return null;
                } finally {
                    if (mHttpscon != null) {
                        mHttpscon.disconnect();
                    }
                }
            }

            Logger.print(Logger.Type.VERBOSE, TAG_CLASS, "HttpsConnection textResponse : " + textResponse);

            // An empty or malformed reply makes the parser log an error and return null, which is
            // passed on unchanged.
            result = ServiceResponse.getResponseBasicFromJson(textResponse, service);

            Logger.print(Logger.Type.VERBOSE, TAG_CLASS, "HttpsConnection result : " + result);

            // codMessage is decrypted before the comparison. A "0002" code also broadcasts the
            // generic-error action, but the response is still returned to the caller.
            if (result != null && Encrypt.decryptAES(result.codMessage).equals("0002")) {
                mContext.sendBroadcast(new Intent("com.meldetec.action.SERVER_GENERIC_ERROR"));
            }
        }

        return result;
    }

}
