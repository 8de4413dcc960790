/*
 * Runs on the thread started by connect. It rebuilds the connection if disconnect or an earlier
 * failure nulled it, connects, and logs in once with the given credentials, handing failures to
 * mCounterReLogin. If a connection still exists afterwards, it attaches the connection and message
 * listeners and starts the delayed join of alert rooms.
 */
package com.meldetec.xmpp;

import android.os.Looper;

import com.meldetec.utils.Logger;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.provider.DelayInformationProvider;

/**
 * LOGIN XMPP CON EJECUCIÓN ASINCRONA
 */
public final class XMPPConnectRunnable implements Runnable {

	final XMPPChat chat;
	final String username, password;

	public XMPPConnectRunnable(XMPPChat chat, String username, String password) {
		this.chat = chat;
		this.username = username;
		this.password = password;
	}

	@Override
	public final void run() {

		Looper.prepare();
		try {
			if (this.chat.mConnection == null)
				this.chat.initConnection();
			if (!this.chat.isConnected()) {
				this.chat.mConnection.connect();
				// Registers the jabber:x:delay extension provider so delayed messages carry their
				// delay information into incoming packets.
				ProviderManager.getInstance().addExtensionProvider("x", "jabber:x:delay", new DelayInformationProvider());

				Logger.print(XMPPChat.TAG_CLASS, "Connect OK");
			}

			// Cancelled so a pending relogin does not fire while this login runs.
			this.chat.mCounterReLogin.cancel();
			if (!this.chat.isAuthenticated()
					&& this.chat.isConnected()) {

				Logger.print(XMPPChat.TAG_CLASS, "login");
				try {
					this.chat.mConnection.login(this.username, this.password, "Smack");
				} catch (NullPointerException e) {
					Logger.print(Logger.Type.ERROR, XMPPChat.TAG_CLASS, "Error Null: " + e.toString());
					this.chat.mConnection = null;
					this.chat.mCounterReLogin.start();
				} catch (XMPPException e) {
					Logger.print(XMPPChat.TAG_CLASS, "LoginScreen error: " + e.toString());
					if (!this.chat.mConnection.isAuthenticated())
						this.chat.mCounterReLogin.start();
				}

				if (this.chat.isAuthenticated()) {
					this.chat.mCounterReLogin.cancel();
					Logger.print(XMPPChat.TAG_CLASS, "login OK");
					this.chat.mReloginIntent = 25;
				}
			}
			if (this.chat.mConnection != null) {
				this.chat.mConnection.addConnectionListener(this.chat.mConnectionListener);
				this.chat.mConnection.addPacketListener(this.chat.getPacketListener(), new PacketTypeFilter(Message.class));
				this.chat.mCounterDelayJoinAll.start();
			}
		} catch (XMPPException e) {
			Logger.print(Logger.Type.ERROR, XMPPChat.TAG_CLASS, "Error Connect 1: " + e.toString());
			// A failed connect nulls the connection, so the next connect call builds a new one
			// through initConnection.
			this.chat.mConnection = null;
		} catch (IllegalStateException e) {
			Logger.print(Logger.Type.ERROR, XMPPChat.TAG_CLASS, "Error Connect 2: " + e.toString());
		}
	}

}
