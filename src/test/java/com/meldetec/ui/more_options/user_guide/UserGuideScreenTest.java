/*
 * Builds the user guide in a new process. Tapping the "how" section's icon must show its text
 * panel, and a second tap must hide it; 1000 ms runs let each change settle. The web link must
 * then start an https ACTION_VIEW intent. The email link must start a chooser wrapping an
 * ACTION_SEND with exactly one address.
 */
package com.meldetec.ui.more_options.user_guide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.meldetec.Device;
import com.meldetec.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserGuideScreenTest {

    @Test
    public void aSectionOpensAndClosesAndTheLinkAndEmailGoToOtherApps() throws Exception {
        Device.newProcess();
        Device.fonts();
        UserGuideScreen guide = Robolectric.buildActivity(UserGuideScreen.class).setup().get();
        View section = guide.findViewById(R.id.how);
        View panel = section.findViewById(R.id.contentText);
        assertEquals(View.GONE, panel.getVisibility());
        section.findViewById(R.id.content_icon).performClick();
        Device.run(1000);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(guide.getString(R.string.user_guide_how_text),
                ((TextView) panel.findViewById(R.id.text)).getText().toString());
        section.findViewById(R.id.content_icon).performClick();
        Device.run(1000);
        assertEquals(View.GONE, panel.getVisibility());

        guide.findViewById(R.id.linkToWebText).performClick();
        // Intents are taken in start order, so the web intent is read before the email link is
        // clicked.
        Intent web = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https", web.getData().getScheme());
        guide.findViewById(R.id.sendEmailText).performClick();
        Intent chooser = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent in EXTRA_INTENT, so action and recipients are read
        // from that inner intent.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(1, email.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
    }
}
