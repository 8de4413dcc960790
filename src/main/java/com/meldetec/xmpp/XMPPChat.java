/*
 * Keeps one XMPP connection for the whole process and, for each alert, joins a multi-user chat
 * room. connect hands connecting and login to XMPPConnectRunnable on a new thread. When a
 * connection exists after that, the runnable registers mConnectionListener and the message
 * listener and starts mCounterDelayJoinAll, which joins the room of every alert in the session
 * list that is not closed. Incoming messages are moved onto mHandler and classified as server, own
 * or operator. They are stored in Session and may raise a notification and a broadcast.
 * mCounterReLogin retries login after the connection closes, and mMultiUserChatMap, keyed by alert
 * id, is shared by joinToGroup and isJoinedRoom.
 */
package com.meldetec.xmpp;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.meldetec.app.MeldeTec;
import com.meldetec.basic.Session;
import com.meldetec.basic.pojo._AlertMessage;
import com.meldetec.orm.DBManager;
import com.meldetec.utils.Enums;
import com.meldetec.utils.Logger;
import com.meldetec.utils.NotificationHelper;
import com.meldetec.utils.Utils;
import com.meldetec.utils.XSSSaniter;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.response.basic_response.RestAlertsBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCOwner;

/**
 * CLASE SINGLETON, GESTIONAR TODO LO RELACIONADO CON EL CHAT XMPP DE LA APLICACIÓN
 */
public class XMPPChat {

	/* API */

	/**
	 * DEVUELVE EL USURIO (get Username) PARA EL CHAT SENECA API
	 */
	public static String getSenecaUriUser(){
		return "userseneca@simasc";
	}
	private static final String serverBussinesDomain = "simasc";
	private static final String serverHost = "xmpp.server.example";

	public static final String TAG_CLASS = XMPPChat.class.getSimpleName();
	private Handler mHandler;

	private Context mContext;
	private PacketListener mPacketListener;
	public XMPPConnection mConnection;
	private static XMPPChat mInstance;

	/**
	 * MAP QUE CONTIENE TODOS LOS CHATS ABIERTOS CON SUS USUARIOS
	 * = CADA USUARIO TIENE SU SALA DE CHAT, SE IDENTIFICA POR EL ID DEL ALERT
	 */
	public Map<String, MultiUserChat> mMultiUserChatMap;

	/**
	 * SINGLETON
	 */
	public static XMPPChat getInstance(Context context) {
		if (mInstance == null){
			// The application context is stored so the instance, which lives as long as the
			// process, does not hold on to the caller's Activity.
			mInstance = new XMPPChat(context.getApplicationContext());
		}
		return mInstance;
	}

	private XMPPChat(Context context) {
		Logger.print(TAG_CLASS, "constructor");
		this.mContext = context;

		this.initConnection();
		// The Handler is bound to the Looper of the thread that first calls getInstance, and every
		// incoming packet is processed on that thread.
		this.mHandler = new Handler();
		this.mMultiUserChatMap = new HashMap<String, MultiUserChat>();
	}

	/**
	 * CONEXION Y LOGIN ASINCRONOS
	 */
	public final void connect(String username, String password) {
		// Returns at once; the outcome is seen only through isConnected, isAuthenticated and the
		// broadcasts sent after rooms are joined.
		new Thread(new XMPPConnectRunnable(this, username, password)).start();
	}

	void initConnection() {
		SmackAndroid.init(this.mContext);

		// The host can be overridden with the system property meldetec.xmpp.host. The service name
		// is the same domain that joinToGroup uses to build room addresses.
		ConnectionConfiguration connConfig = new ConnectionConfiguration(System.getProperty("meldetec.xmpp.host", serverHost), 5222, serverBussinesDomain);
		    connConfig.setSASLAuthenticationEnabled(false);
		    connConfig.setRosterLoadedAtLogin(false);
		    connConfig.setSendPresence(false);
		    // Allowing reconnection is what makes Smack call reconnectingIn and
		    // reconnectionSuccessful on mConnectionListener.
		    connConfig.setReconnectionAllowed(true);
		    connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		
		this.mConnection = new XMPPConnection(connConfig);
	}

	/**
	 * CONTROL PARA GESTIONAR LOS PAQUETES ENTRANTES DEL CHAT
	 */
	final PacketListener getPacketListener(){
		// Built once and reused, so each time addPacketListener runs after connecting or
		// reconnecting it receives the same listener object.
		if (this.mPacketListener == null) {
			this.mPacketListener = new PacketListener() {
				@Override
				public void processPacket(final Packet packet) {
					Logger.print(TAG_CLASS, "packet received");
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// The cast relies on the listener being registered only with
							// PacketTypeFilter(Message.class). Messages without a body are
							// ignored.
							Message chatMessage = (Message) packet;
							if (chatMessage.getBody(null) != null) {
								_AlertMessage message = new _AlertMessage();
								String idAlert = chatMessage.getFrom().split("@")[0];
								String operateId = chatMessage.getFrom().split("@")[1].split("/")[0];
								if (chatMessage.getFrom().split("@")[1].contains("server"))
									message.setType(_AlertMessage.Type.SERVER);
								else if (StringUtils.parseResource(chatMessage.getFrom()).equals(Session.getInstance(mContext).getIdDocument()))
									message.setType(_AlertMessage.Type.OWN);
								else
									message.setType(_AlertMessage.Type.OPERATOR);

								// Extraigo los mensajes enviamos desde el generador de alertas a través del servidor
								if (message.getType() == _AlertMessage.Type.SERVER){
									String status = Utils.extractTags("status", chatMessage.getBody(null));
									String chat = Utils.extractTags("chat", chatMessage.getBody(null));
									String msgAlertSeneca = Utils.extractTags("seneca", chatMessage.getBody(null));
									String msg = "";
									// If neither tag is found, the whole body is the text.
									// Otherwise the text is what follows "</chat>" when chat is
									// present, or "</status>" when only status is. For example,
									// "<status>2</status>Hola" splits into "<status>2" and "Hola",
									// giving "Hola".
									if (status == null && chat == null)
										msg = chatMessage.getBody(null);
									else if (chat == null) {
										try {
											msg = chatMessage.getBody(null).split("</status>")[1];
										} catch (ArrayIndexOutOfBoundsException e) {
											msg = " ";
										}
									} else {
										try {
											msg = chatMessage.getBody(null).split("</chat>")[1];
										} catch (ArrayIndexOutOfBoundsException e) {
											msg = " ";
										}
									}

									// Eliminar la etiqueta seneca del mensaje de Chat
									if (chatMessage.getBody(null).contains("seneca"))
										msg = msg.replace("<seneca>" + msgAlertSeneca + "</seneca>", "");

									message.setText(XSSSaniter.stripXSS(msg));
									// The extracted status, chat and seneca values are passed to
									// Session even when no text remains to display.
									Session.getInstance(mContext).updateAlertState(idAlert, status, chat, msgAlertSeneca);
								}else{
									message.setText(XSSSaniter.stripXSS(chatMessage.getBody(null)));
								}
								
								// Takes the value of the first "id=" found anywhere in the raw
								// XML. The +4 skips `id="`, so `<message id="abc12" ...>` yields
								// "abc12".
								if (chatMessage.toXML().contains("id="))
									message.setId(chatMessage.toXML().substring(chatMessage.toXML().indexOf("id=") + 4).split("\"")[0]);
								else
									message.setId(null);
								if (chatMessage.toXML().contains("stamp="))
									message.setDate(XMPPChat.extractDate(chatMessage.toXML()));
								else{
									// Without a delay stamp, local current time is used, in the
									// same dd/MM/yyyy HH:mm:ss form that extractDate returns.
									SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
									message.setDate(sdf.format(new Date()));
								}

								if (message.getText() != null && !"".equals(message.getText())){
									Session.getInstance(mContext).addMessage(idAlert, message);
									Logger.print(TAG_CLASS, "message type : " + message.getType().toString());
									
									// Unread state is checked after addMessage has stored the
									// message. An own message only updates the stored date; any
									// other type notifies and broadcasts.
									if (message.getType() == _AlertMessage.Type.OWN){
										if (Session.getInstance(mContext).thereAreMessagesNoReadInAlert(idAlert))
											DBManager.get().setDate(idAlert, message.getDate());
									}else{
										if (Session.getInstance(mContext).thereAreMessagesNoReadInAlert(idAlert)){
											NotificationHelper.triggerNotification(mContext, idAlert);
											mContext.sendBroadcast(new Intent("com.meldetec.action.NEW_CHAT_MESSAGES_NO_READ"));
										}
									}
								}
							}
						}
					});
				}
			};
		}

		return mPacketListener;
	}

	/**
	 * DESCONECTA LA CONEXIÓN XMPP
	 */
	public final void disconnect() {
		// The reference is nulled whether or not disconnect throws. The status methods then report
		// false, and XMPPConnectRunnable rebuilds the connection through initConnection.
		Logger.print(TAG_CLASS, "disconnect");
		try {
			if (this.mConnection != null){
				this.mConnection.disconnect();
				this.mConnection = null;
			}
		} catch (Exception e) {
			Logger.print(Logger.Type.ERROR, TAG_CLASS, "Error: " + e.toString());
			this.mConnection = null;
		}
	}

	public final boolean isAuthenticated(){
		return this.mConnection == null ? false : this.mConnection.isAuthenticated();
	}

	public final boolean isConnected(){
		return this.mConnection == null ? false : this.mConnection.isConnected();
	}

	/**
	 * ESCUCHA LOS EVENTOS DE LA CONEXIÓN XMPP
	 */
	ConnectionListener mConnectionListener;
	/**
	 * Both timers use Long.MAX_VALUE as their tick interval, so onTick never runs and only
	 * onFinish acts, after 1.5 s and 3.5 s. They are built in the instance initializer, which runs
	 * before the constructor body.
	 */
	CountDownTimer mCounterDelayJoinAll, mCounterReLogin;

	{
		// UNE A LAS SALAS DE CHAT DE LAS ALERTAS QUE NO ESTÁN CERRADAS
		this.mCounterDelayJoinAll = new CountDownTimer(1500, Long.MAX_VALUE){
			@Override
			public final void onTick(long millisUntilFinished){
			}
			@Override
			public final void onFinish() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// A fresh thread is created on each finish, so prepare is never called
						// twice on one thread.
						Looper.prepare();
						try{
							// The flag stays false if the loop throws, and in that case the
							// XMPP_JOINED_FINISHED broadcast is not sent.
							Session.getInstance(mContext).setXMPPJoinedFinished(false);
                            // Alert state and id are stored encrypted and are decrypted before
                            // use. joinToGroup does nothing and returns true while the connection
                            // is not authenticated.
                            for (RestAlertsBean responseAlert : Session.getInstance(mContext).getMyAlertList())
                                if (Enums.AlertStatus.fromId(Integer.parseInt(Encrypt.decryptAES(responseAlert.state))) != Enums.AlertStatus.CLOSED)
                                    XMPPChat.this.joinToGroup(Encrypt.decryptAES(responseAlert.idAlert));

                            Session.getInstance(mContext).setXMPPJoinedFinished(true);
                            mContext.sendBroadcast(new Intent("com.meldetec.action.XMPP_JOINED_FINISHED"));
						}catch (ConcurrentModificationException e){
							Logger.print(Logger.Type.ERROR, TAG_CLASS, "Error: " + "joinAllChatAlerts: " + e.toString());
							XMPPChat.this.disconnect();
						}
					}
				
				}).start();
			}
		};

		// REINTENTA EL LOGIN MIENTRAS LA CONEXIÓN NO ESTÉ AUTENTICADA
		this.mCounterReLogin = new CountDownTimer(1750 * 2, Long.MAX_VALUE) {
			@Override
			public final void onTick(long millisUntilFinished){
			}
			@Override
			public final void onFinish() {
				// Retries run while the counter is 0 or more, starting from 25 and decremented
				// once per attempt. That allows up to 26 attempts before a successful login resets
				// it.
				if (XMPPChat.this.mReloginIntent >= 0 && 
					XMPPChat.this.mConnection != null && 
					!XMPPChat.this.mConnection.isAuthenticated()){				
					
					XMPPChat.this.mReloginIntent--;
					String username = "", password = "";

					Logger.print(TAG_CLASS, "LoginScreen num rest intent: " + XMPPChat.this.mReloginIntent + "");
					Logger.print(TAG_CLASS, "send relogin...");

					// The session document id serves as both username and password for the retry.
					username = Session.getInstance(mContext).getIdDocument();
					password = Session.getInstance(mContext).getIdDocument();

					// Cancelled before trying, so the timer fires again only when a failure branch
					// below restarts it.
					XMPPChat.this.mCounterReLogin.cancel();
					if (	!XMPPChat.this.isAuthenticated() && 
						XMPPChat.this.isConnected()) {
						
						Logger.print(TAG_CLASS, "login");
							
						try {
	 						XMPPChat.this.mConnection.login(username, password, "Smack");
						} catch (NullPointerException e){
							Logger.print(Logger.Type.ERROR, TAG_CLASS, "Error Null: " + e.toString());
							XMPPChat.this.mConnection = null;
							XMPPChat.this.mCounterReLogin.start();
						}catch (XMPPException e){
							Logger.print(TAG_CLASS, "LoginScreen error: " + e.toString());
							// Restarted only if the failed login left the connection
							// unauthenticated.
							if (!XMPPChat.this.mConnection.isAuthenticated())
								XMPPChat.this.mCounterReLogin.start();
						}
						
						if (XMPPChat.this.isAuthenticated()) {
							XMPPChat.this.mCounterReLogin.cancel();
							Logger.print(TAG_CLASS, "login OK");
							XMPPChat.this.mReloginIntent = 25;
						}
					}
					// Listeners are attached and the join timer started whenever a connection
					// exists, even if this login failed.
					if (XMPPChat.this.mConnection != null) {
						XMPPChat.this.mConnection.addConnectionListener(mConnectionListener);
						XMPPChat.this.mConnection.addPacketListener(XMPPChat.this.getPacketListener(), new PacketTypeFilter(Message.class));
						XMPPChat.this.mCounterDelayJoinAll.start();
					}
				}
			}
		};
		// On a clean close a relogin is scheduled. On an error close, the connection is
		// disconnected only when Session reports an app reset; otherwise Smack's own reconnection
		// takes over.
		this.mConnectionListener = new ConnectionListener() {
			@Override
			public void connectionClosed() {
				Logger.print(TAG_CLASS, "XMPP connection was closed");
				XMPPChat.this.mCounterReLogin.start();
			}

			@Override
			public void connectionClosedOnError(Exception e) {
				Logger.print(TAG_CLASS, "Connection to XMPP server was lost");
				if (Session.getInstance(mContext).isResetApp())
					XMPPChat.this.mConnection.disconnect();
			}

			@Override
			public void reconnectingIn(int seconds) {
				Logger.print(TAG_CLASS, "Reconnecting in " + seconds + " seconds");
			}

			@Override
			public void reconnectionFailed(Exception e) {
				Logger.print(TAG_CLASS, "Failed to reconnect to the XMPP server");
			}

			@Override
			public void reconnectionSuccessful() {
				Logger.print(TAG_CLASS, "Successfully reconnected to the XMPP server");
				// After reconnecting, the same listener is added again and all open alert rooms
				// are joined again.
				XMPPChat.this.mConnection.addPacketListener(XMPPChat.this.getPacketListener(), new PacketTypeFilter(Message.class));
				XMPPChat.this.mCounterDelayJoinAll.start();
			}
		};
	}

	/**
	 * EXTRAE LA FECHA DE UN TAG
	 */
	private static String extractDate(String xmlstring) {
		// Takes the 20 characters after `stamp="`, swaps "T" for a space and drops hyphens,
		// leaving yyyyMMdd HH:mm:ss plus one trailing character. That string is parsed as UTC and
		// formatted in the device zone as dd/MM/yyyy HH:mm:ss. At least 20 characters must follow
		// the quote, or substring throws. If parsing fails, the raw string minus its last
		// character is returned.
		Logger.print(TAG_CLASS, "extractDate");
		String result = "";
		String stamp = "stamp=";
		int indexofstamp = xmlstring.indexOf(stamp);
		result = xmlstring.substring(indexofstamp + stamp.length() + 1, indexofstamp + stamp.length() + 21).replace("T", " ").replace("-", "");

		SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		sdf2.setTimeZone(TimeZone.getDefault());
		Date mydate = null;
		try {
			mydate = sdf.parse(result);
		} catch (ParseException e) {
			Logger.print(Logger.Type.ERROR, TAG_CLASS, "Error: " + e.toString());
		}
		String newDate = "";
		if (mydate == null)
			newDate = result.substring(0, result.length() - 1);
		else
			newDate = sdf2.format(mydate);
		return newDate;
	}

	/**
	 * DEVUELVE TRUE SI ESTA UNIDO AL CHAT DE LA ALERTA 
	 * @param alertId
	 */
	public final boolean isJoinedRoom(final String alertId){
        // False when no entry exists. joinToGroup stores the entry before joining, so a failed
        // join leaves an entry whose isJoined is false.
        return this.mMultiUserChatMap.get(alertId) != null && this.mMultiUserChatMap.get(alertId).isJoined();
	}

	/**
	 * Shared with XMPPConnectRunnable, which resets it to 25 after a successful login just as the
	 * relogin timer does.
	 */
	int mReloginIntent = 25;

    /**
     * CONECTA AL CHAT DE LA ALERTA
     * = ABRE LA SALA DE CHAT DE LA ALERTA
     * @param idAlert
     * @return false si falla la unión a la sala de chat, true en otro caso
     */
    public final boolean joinToGroup(final String idAlert) {
        Logger.print(TAG_CLASS, "joinToGroup - alert : " + idAlert);

        final String uriAlert = idAlert + "@conference." + serverBussinesDomain;

        // Without an authenticated connection, nothing is joined and the method still returns
        // true.
        if (this.mConnection != null && this.isAuthenticated()) {

            final MultiUserChat mucAux = new MultiUserChat(this.mConnection, uriAlert);
            {
                if (!mucAux.isJoined()) {
                    // The map entry for the alert is replaced on every call, before create or join
                    // is attempted.
                    this.mMultiUserChatMap.put(idAlert, mucAux);
                    String ownerId = Session.getInstance(this.mContext).getIdDocument();
                    try {
                        // The nickname is the document id, or "MeldeTec" when it is empty. If
                        // create throws XMPPException, for example because the room already
                        // exists, the catch block joins the room instead.
                        mucAux.create(("".equals(ownerId) ? "MeldeTec" : ownerId));

                        Logger.print(TAG_CLASS, "joinToGroup - create : " + idAlert);

                        // Get the room's configuration form
                        MUCOwner iq = new MUCOwner();
                        iq.setTo(mucAux.getRoom());
                        iq.setType(IQ.Type.GET);
                        // Filter for the server's reply to this request
                        PacketFilter idFilter = new PacketIDFilter(iq.getPacketID());
                        // The collector matches only the reply carrying this request's packet id.
                        // nextResult waits up to Smack's reply timeout and returns null on
                        // timeout.
                        PacketCollector response = this.mConnection.createPacketCollector(idFilter);
                        // Send the configuration form request to the server
                        this.mConnection.sendPacket(iq);
                        // Wait for a result from the server
                        IQ answer = (IQ) response.nextResult(SmackConfiguration.getPacketReplyTimeout());
                        // Cancelled so the collector stops gathering packets once the reply is
                        // read or the wait has expired.
                        response.cancel();
                        if (answer == null) {
                            throw new XMPPException("No response from server.");
                        } else if (answer.getError() != null) {
                            throw new XMPPException(answer.getError());
                        }

                        // Create a new form to submit based on the original form
                        Form form = Form.getFormFrom(answer);
                        Form submitForm = form.createAnswerForm();

                        FormField field = submitForm.getField("muc#roomconfig_persistentroom");
                        if (field == null) {
                            // These IllegalArgumentExceptions are not caught here and reach the
                            // caller.
                            throw new IllegalArgumentException("Field not found for the specified variable name.");
                        } else if (!FormField.TYPE_BOOLEAN.equals(field.getType())) {
                            throw new IllegalArgumentException("This field is not of type boolean.");
                        }

                        // Make the room persistent
                        submitForm.setAnswer("muc#roomconfig_persistentroom", true);

                        // Send the completed form to the server to configure the room
                        iq = new MUCOwner();
                        iq.setTo(mucAux.getRoom());
                        iq.setType(IQ.Type.SET);
                        iq.addExtension(submitForm.getDataFormToSend());
                        idFilter = new PacketIDFilter(iq.getPacketID());
                        response = this.mConnection.createPacketCollector(idFilter);
                        this.mConnection.sendPacket(iq);
                        // Wait for a result from the server
                        answer = (IQ) response.nextResult(SmackConfiguration.getPacketReplyTimeout());
                        response.cancel();
                        if (answer == null) {
                            throw new XMPPException("No response from server.");
                        } else if (answer.getError() != null) {
                            throw new XMPPException(answer.getError());
                        }

                        Logger.print(TAG_CLASS, "joinToGroup - send Configuration : " + idAlert);
                    } catch (XMPPException e) {
                        try {
                            if (this.mConnection.isConnected() && this.mConnection.isAuthenticated() && !mucAux.isJoined()) {
                                if ("".equals(ownerId))
                                    ownerId = "MeldeTec";
                                mucAux.join(ownerId, null, null, SmackConfiguration.getPacketReplyTimeout());

                                Logger.print(TAG_CLASS, "joinToGroup - join : " + idAlert);
                            }
                        } catch (XMPPException excepxtion) {
                            Logger.print(Logger.Type.ERROR, TAG_CLASS, "Error: " + excepxtion.toString());
                            // This is the only path that returns false; every other outcome
                            // reports true.
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * VARIABE DE CONTROL
     */
    public String mIdAlertNoRead = null;

}
