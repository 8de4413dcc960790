package com.meldetec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import com.meldetec.basic.Session;
import com.meldetec.ui.SplashScreen;
import com.meldetec.ui.chat.ChatScreen;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.utils.Enums;
import com.meldetec.utils.Preferences;
import com.meldetec.utils.Utils;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.HttpsConnection;
import com.meldetec.web_service.ServiceRequest;
import com.meldetec.web_service.WebServices;
import com.meldetec.web_service.request.LoginRequest;
import com.meldetec.web_service.request.NewUserRequest;
import com.meldetec.web_service.request.RestResultAlertsHARequest;
import com.meldetec.web_service.response.EnrollmentResponse;
import com.meldetec.web_service.response.RestResAltBean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import backend.Backend;

/**
 * A citizen with a document unique to the test, enrolled through the stand-in backend as the app
 * enrols (NEW_USER, LOGIN_RANDOM_NUMBER, the enrollment kept as ValidatePhoneScreen keeps it),
 * who sends alerts with CREATE_ALERT and starts the app up to TabsScreen.
 */
public final class Citizen {

    /** "I need help": its alert code and tree id */
    public static final String HELP = "110299399499599", HELP_LEVEL = "2";

    public final String document = "i8" + Long.toString(System.nanoTime(), 36);
    final Context app = RuntimeEnvironment.getApplication();

    public static Citizen enrol(Backend backend) throws Exception {
        Citizen citizen = new Citizen();
        String phone = "6" + (System.nanoTime() % 100000000L);
        NewUserRequest user = new NewUserRequest();
        user.numIdentity = Encrypt.ecryptAES(citizen.document.toUpperCase());
        user.password = Encrypt.ecryptMD5("secret1");
        user.name = Encrypt.ecryptAES("Ana");
        user.phone = Encrypt.ecryptAES(phone);
        user.simPhoneCountryCode = Encrypt.ecryptAES(Enums.CountryCode.SPAIN.id);
        user.simTypeDocumentIdentity = Encrypt.ecryptAES(Enums.DocumentType.DNI.code);
        user.simLanguage = Encrypt.ecryptAES(Enums.Languages.fromIsoCode(Utils.getLangage().isoCode).code);
        user.ownership = Encrypt.ecryptAES(Enums.Titularidad.PROPIO.code);
        user.aceptUse = Encrypt.ecryptAES("1");
        citizen.send(user, WebServices.Service.NEW_USER);

        LoginRequest login = new LoginRequest();
        login.language = user.simLanguage;
        login.idDocument = user.numIdentity;
        login.password = user.password;
        login.codCountry = Encrypt.ecryptAES(Enums.CountryCode.SPAIN.code);
        login.phone = user.phone;
        login.randomNumber = Encrypt.ecryptAES(backend.lastSms().replaceAll("\\D", ""));
        EnrollmentResponse enrollment = (EnrollmentResponse) citizen.send(login, WebServices.Service.LOGIN_RANDOM_NUMBER);
        Preferences preferences = Preferences.getInstance(citizen.app);
        preferences.setEnrollment(Encrypt.decryptAES(enrollment.enrollment));
        preferences.setPhone(phone);
        preferences.setConuntryCode(Enums.CountryCode.SPAIN.code);
        preferences.setSimSerialNumber(Device.SIM_SERIAL);
        preferences.saveSettings();
        return citizen;
    }

    /**
     * Android's own TabHost and TabSpec, for the tests' @Config: Robolectric's shadows put the tab
     * views in the TabHost itself, where TabsScreen does not find them, instead of in its TabWidget.
     * Tests that use them also name OWN_SANDBOX as instrumentedPackages, which gives them a sandbox
     * of their own: in a sandbox shared with other tests, these shadows would stay for the TabHosts
     * of those tests.
     */
    public static final String OWN_SANDBOX = "com.meldetec.realtabhost";

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Sends an "I need help" alert; its id */
    public String alert() throws Exception {
        RestResultAlertsHARequest alert = new RestResultAlertsHARequest();
        alert.language = Encrypt.ecryptAES(Enums.Languages.fromIsoCode(Utils.getLangage().isoCode).code);
        alert.enrollment = Encrypt.ecryptAES(Preferences.getInstance(app).getEnrollment());
        alert.codAlarm = Encrypt.ecryptAES(HELP);
        alert.errorPos = Encrypt.ecryptAES("10");
        alert.latitude = Encrypt.ecryptAES("40.4168");
        alert.longitude = Encrypt.ecryptAES("-3.7038");
        alert.level0 = Encrypt.ecryptAES(HELP_LEVEL);
        alert.address = Encrypt.ecryptAES("Calle Mayor 1, Madrid");
        RestResAltBean answer = (RestResAltBean) send(alert, WebServices.Service.CREATE_ALERT);
        return Encrypt.decryptAES(answer.alerts.get(0).idAlert);
    }

    /** Starts the app from SplashScreen and follows it to TabsScreen */
    public static TabsScreen start(Device device) {
        Activity screen = device.open(SplashScreen.class, null);
        while (screen != null && !(screen instanceof TabsScreen)) {
            screen = device.follow(20000);
        }
        return (TabsScreen) screen;
    }

    private <T extends ServiceRequest> Object send(T request, WebServices.Service service) throws Exception {
        Object answer = new HttpsConnection<T>().executeHttps(request, app, service);
        if (answer == null || !((com.meldetec.web_service.response.BasicResponse) answer).isResponseOk()) {
            throw new AssertionError(service + " refused");
        }
        return answer;
    }

    /** Starts the app to TabsScreen and waits until it has joined the rooms of the open alerts */
    public static TabsScreen joined(Device device) {
        TabsScreen tabs = start(device);
        if (!Device.runUntil(() -> Session.getInstance(tabs).mXMPPJoinedFinished, 20000)) {
            throw new AssertionError("rooms not joined");
        }
        return tabs;
    }

    /** Opens the chat of an alert from TabsScreen as a tap on its row does */
    public static ChatScreen chat(Device device, TabsScreen tabs, String alertId) {
        tabs.startActivity(new Intent(tabs, ChatScreen.class).putExtra("com.meldetec.intent.extra.ALERT_ID", alertId));
        return (ChatScreen) device.follow(5000);
    }

    /** An XMPP user of its own: the operator, or the server when its nick in a room is "server" */
    public static final class Operator {
        /** The messages with a text it has been sent */
        public final List<Message> heard = new CopyOnWriteArrayList<>();
        final XMPPConnection connection;
        MultiUserChat room;

        public Operator(String user) throws Exception {
            ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, "simasc");
            config.setSASLAuthenticationEnabled(false);
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            connection = new XMPPConnection(config);
            connection.connect();
            try {
                new AccountManager(connection).createAccount(user, user);
            } catch (XMPPException e) {
                // there already
            }
            connection.login(user, user, "test");
            connection.addPacketListener(packet -> {
                if (((Message) packet).getBody() != null) {
                    heard.add((Message) packet);
                }
            }, new PacketTypeFilter(Message.class));
        }

        /** A new operator in the alert's room under the nick */
        public Operator(String alertId, String nick) throws Exception {
            this("op" + Long.toString(System.nanoTime(), 36));
            room = new MultiUserChat(connection, alertId + "@conference.simasc");
            DiscussionHistory none = new DiscussionHistory();
            none.setMaxStanzas(0);
            room.join(nick, null, none, 10000);
        }

        public void say(String text) throws Exception {
            room.sendMessage(text);
        }

        public boolean heard(String text) {
            return heard.stream().anyMatch(m -> text.equals(m.getBody()));
        }

        public boolean inRoom(String nick) {
            return room.getOccupant(room.getRoom() + "/" + nick) != null;
        }

        public void leave() {
            connection.disconnect();
        }
    }
}
