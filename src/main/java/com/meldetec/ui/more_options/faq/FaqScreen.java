/*
 * Lists the frequently asked questions. onCreate reads the FAQ content through StaticData, parses
 * it with Jackson into _Faq items and adds one ExpandibleView per item to the content layout, with
 * the question as its title and the answer as its text.
 */
package com.meldetec.ui.more_options.faq;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.meldetec.R;
import com.meldetec.basic.pojo._Faq;
import com.meldetec.ui.common.BaseActivity;
import com.meldetec.utils.Logger;
import com.meldetec.utils.StaticData;
import com.meldetec.widgets.ExpandibleView;
import com.meldetec.widgets.Header;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Frequently asked questions: one expandable entry per question, its answer inside.
 */
public class FaqScreen extends BaseActivity {

	private static final String TAG_CLASS = FaqScreen.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.print(TAG_CLASS, "onCreate");
		setContentView(R.layout.faq_activity);
		super.onCreate(savedInstanceState);

		Header header = (Header) findViewById(R.id.faq_header);
		header.showBack();
		header.setTitle(getString(R.string.more_item_faq));

		LinearLayout content = (LinearLayout) findViewById(R.id.faq_content);
		try {
			// A parse failure throws before any entry is added, so the screen then shows only its
			// header and the error is logged.
			_Faq[] items = new ObjectMapper().readValue(StaticData.getFaqContent(this), _Faq[].class);
			for (_Faq item : items) {
				ExpandibleView view = new ExpandibleView(this);
				view.hideIcon();
				view.setTitle(item.question);
				view.setText(item.answer);
				content.addView(view);
				mAlertDialog.setFontFamily(view);
			}
		} catch (IOException e) {
			Logger.print(Logger.Type.ERROR, TAG_CLASS, "Error: faq content: " + e.toString());
		}
	}
}
