package com.meldetec.ui.main.tabs.alert;

import static com.meldetec.User.*;
import static com.meldetec.ui.main.tabs.alert.AlertTab.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.app.R;
import com.meldetec.basic.Session;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.ui.main.tabs.chats.ChatsScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class Alert110Test {

    Backend backend;

    @After
    public void stop() {
        backend.stop();
    }

    /** Job 6: the 110 button opens its own alert, which is created as any leaf. */
    @Test
    public void opensItsAlertAndCreatesIt() throws Exception {
        TabsScreen tabs = Citizen.tabs(backend = Backend.start(0), "I7HELP");
        tap(shown(tabs).getView().findViewById(R.id.call_110_button));
        assertEquals("YOUR POSITION WILL BE SENT. AN OPERATOR WILL ANSWER YOU IN THE CHAT.",
                AlertTreeWalkTest.text(tabs, R.id.phrase));
        Device.fix(40.4168, -3.7038, 10f);
        tap(shown(tabs).getView().findViewById(R.id.button_confirm));
        assertTrue(Device.runUntil(() -> shown(tabs) instanceof ChatsScreen, 15000));
        assertEquals("110299399499599", backend.lastAlert().get("param2"));
        assertEquals(1, Session.getInstance(tabs).getMyAlertList().size());
    }
}
