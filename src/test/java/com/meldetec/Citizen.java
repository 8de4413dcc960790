package com.meldetec;

import android.content.Context;
import android.content.Intent;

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

import backend.Backend;

/**
 * A citizen signed up through the stand-in backend as the app does it (NEW_USER, as NewUserP2Screen
 * sends it), enrolled on this phone (LOGIN_RANDOM_NUMBER with the SMS code, the enrollment kept as
 * ValidatePhoneScreen keeps it), who sends alerts with CREATE_ALERT and starts the app up to TabsScreen.
 */
public final class Citizen {

    /** "I need help": its alert code and tree id */
    public static final String HELP = "110299399499599", HELP_LEVEL = "2";
    public static final String PASSWORD = "clave1234", PHONE = "600111222";

    /** The document as the app keeps it (lower case): also the citizen's XMPP user */
    public final String document;
    final Context app = RuntimeEnvironment.getApplication();

    private Citizen(String document) {
        this.document = document.toLowerCase();
    }

    /** A citizen with a document unique to the test (so its XMPP user too), enrolled on this phone */
    public static Citizen enrol(Backend backend) throws Exception {
        return enrol(backend, "I8" + Long.toString(System.nanoTime(), 36).toUpperCase());
    }

    /** The citizen {@code document}, enrolled on this phone with PHONE and PASSWORD */
    public static Citizen enrol(Backend backend, String document) throws Exception {
        Citizen citizen = new Citizen(document);
        Preferences preferences = Preferences.getInstance(citizen.app);
        preferences.setEnrollment(signUp(backend, document, PASSWORD, PHONE, true));
        preferences.setPhone(PHONE);
        preferences.setConuntryCode(Enums.CountryCode.SPAIN.code);
        preferences.setSimSerialNumber(Device.SIM_SERIAL);
        preferences.saveSettings();
        return citizen;
    }

    /**
     * Signs the citizen up, as on another phone, and enrols {@code phone} for it when
     * {@code enrolled}; the enrollment, or null.
     */
    public static String signUp(Backend backend, String document, String password, String phone, boolean enrolled)
            throws Exception {
        NewUserRequest user = new NewUserRequest();
        user.numIdentity = Encrypt.ecryptAES(document);
        user.password = Encrypt.ecryptMD5(password);
        user.name = Encrypt.ecryptAES("Ana");
        user.secondName = Encrypt.ecryptAES("Ruiz");
        user.email = Encrypt.ecryptAES("ana@example.org");
        user.simLanguage = Encrypt.ecryptAES(Enums.Languages.ENGLISH.code);
        user.simPhoneCountryCode = Encrypt.ecryptAES(Enums.CountryCode.SPAIN.id);
        user.simTypeDocumentIdentity = Encrypt.ecryptAES(Enums.DocumentType.DNI.code);
        user.ownership = Encrypt.ecryptAES(Enums.Titularidad.PROPIO.code);
        user.phone = Encrypt.ecryptAES(phone);
        user.aceptUse = Encrypt.ecryptAES("1");
        send(user, WebServices.Service.NEW_USER);
        if (!enrolled) {
            return null;
        }
        LoginRequest login = new LoginRequest();
        login.language = user.simLanguage;
        login.idDocument = user.numIdentity;
        login.password = user.password;
        login.codCountry = Encrypt.ecryptAES(Enums.CountryCode.SPAIN.code);
        login.phone = user.phone;
        login.randomNumber = Encrypt.ecryptAES(backend.lastSms().replaceAll("\\D", ""));
        return Encrypt.decryptAES(((EnrollmentResponse) send(login, WebServices.Service.LOGIN_RANDOM_NUMBER)).enrollment);
    }

    /** A new phone whose app uses the backend, with the citizen {@code document} enrolled on it */
    public static Device phone(Backend backend, String document) throws Exception {
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        enrol(backend, document);
        return device;
    }

    /** The same, with the app started up to TabsScreen and settled there */
    public static TabsScreen tabs(Backend backend, String document) throws Exception {
        TabsScreen tabs = start(phone(backend, document), null);
        Device.run(1000);
        return tabs;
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

    /** Opens SplashScreen with {@code intent} and follows the app to TabsScreen */
    public static TabsScreen start(Device device, Intent intent) {
        device.open(SplashScreen.class, intent);
        while (!(device.screen() instanceof TabsScreen) && device.follow(20000) != null) {
            // each screen the app opens
        }
        if (!(device.screen() instanceof TabsScreen)) {
            throw new AssertionError("The app stopped on " + device.screen());
        }
        return (TabsScreen) device.screen();
    }

    private static <T extends ServiceRequest> Object send(T request, WebServices.Service service) throws Exception {
        Object answer = new HttpsConnection<T>().executeHttps(request, RuntimeEnvironment.getApplication(), service);
        if (answer == null || !((com.meldetec.web_service.response.BasicResponse) answer).isResponseOk()) {
            throw new AssertionError(service + " refused");
        }
        return answer;
    }

    /** Starts the app to TabsScreen and waits until it has joined the rooms of the open alerts */
    public static TabsScreen joined(Device device) {
        TabsScreen tabs = start(device, null);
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

        /** Deletes its account on the XMPP server */
        public void deleteAccount() throws XMPPException {
            new AccountManager(connection).deleteAccount();
        }

        /** Invites {@code user}: the room passes the invitation on from its own address */
        public void invite(String user) {
            room.invite(user, "");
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
