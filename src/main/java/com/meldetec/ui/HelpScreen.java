/*
 * Shows the help chosen by an int extra as a list of expandable entries. onCreate picks the help
 * type from the extra, reads that type's content through StaticData, parses it with Jackson into
 * _Help items and adds one ExpandibleView per item, with its title and text, to the content
 * layout.
 */
package com.meldetec.ui;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.meldetec.R;
import com.meldetec.basic.pojo._Help;
import com.meldetec.ui.common.BaseActivity;
import com.meldetec.utils.Enums;
import com.meldetec.utils.Logger;
import com.meldetec.utils.StaticData;
import com.meldetec.widgets.ExpandibleView;
import com.meldetec.widgets.Header;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Help of the registration, the phone validation or the phone addition (extra HELP_TYPE, the id
 * of an Enums.HelpType; REGISTER by default): one expandable entry per title and text.
 */
public class HelpScreen extends BaseActivity {

	private static final String TAG_CLASS = HelpScreen.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.print(TAG_CLASS, "onCreate");
		setContentView(R.layout.help_activity);
		super.onCreate(savedInstanceState);

		Header header = (Header) findViewById(R.id.help_header);
		header.showBack();
		header.setTitle(getString(R.string.help_title));

		Enums.HelpType helpType = Enums.HelpType.REGISTER;
		int id = getIntent().getIntExtra("com.meldetec.intent.extra.HELP_TYPE", Enums.HelpType.REGISTER.id);
		// There is no break, so the last type with a matching id wins, and an id that no type has
		// keeps REGISTER; for example id 1 gives VALIDATE_PHONE and id 9 gives REGISTER.
		for (Enums.HelpType type : Enums.HelpType.values()) {
			if (type.id == id) {
				helpType = type;
			}
		}

		LinearLayout content = (LinearLayout) findViewById(R.id.help_content);
		try {
			// A parse failure throws before any entry is added, so the screen then shows only its
			// header and the error is logged.
			_Help[] items = new ObjectMapper().readValue(StaticData.getHelpContent(this, helpType), _Help[].class);
			for (_Help item : items) {
				ExpandibleView view = new ExpandibleView(this);
				view.hideIcon();
				view.setTitle(item.title);
				view.setText(item.text);
				content.addView(view);
				mAlertDialog.setFontFamily(view);
			}
		} catch (IOException e) {
			Logger.print(Logger.Type.ERROR, TAG_CLASS, "Error: help content: " + e.toString());
		}
	}
}
