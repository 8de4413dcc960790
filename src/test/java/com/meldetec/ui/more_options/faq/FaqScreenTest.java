/*
 * Builds the FAQ screen in a new process and compares it with the English asset file read from
 * disk. The screen must show one expandable entry per JSON item, in order, with that item's
 * question and answer. The path is relative, so the test must run from the module folder.
 */
package com.meldetec.ui.more_options.faq;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldetec.Device;
import com.meldetec.app.R;
import com.meldetec.widgets.ExpandibleView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** On a phone in English. */
@RunWith(RobolectricTestRunner.class)
public class FaqScreenTest {

    @Test
    public void showsEachQuestionWithItsAnswer() throws Exception {
        Device.newProcess();
        Device.fonts();
        FaqScreen faq = Robolectric.buildActivity(FaqScreen.class).setup().get();
        // path() returns a missing node instead of null, so an item lacking "question" or "answer"
        // compares as empty text.
        JsonNode items = new ObjectMapper().readTree(new File("src/main/assets/faq/faq_en.json"));
        LinearLayout content = (LinearLayout) faq.findViewById(R.id.faq_content);
        assertEquals(items.size(), content.getChildCount());
        for (int i = 0; i < items.size(); i++) {
            ExpandibleView entry = (ExpandibleView) content.getChildAt(i);
            assertEquals(items.get(i).path("question").asText(), entry.mIconText.getText().toString());
            assertEquals(items.get(i).path("answer").asText(), ((TextView) entry.findViewById(R.id.text)).getText().toString());
        }
    }
}
