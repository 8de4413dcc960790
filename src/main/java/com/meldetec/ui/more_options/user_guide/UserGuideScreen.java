/*
 * Builds the user guide screen once in onCreate: the layout is set before the base class onCreate
 * runs, then four expandable sections get their icons and spoken descriptions, a footer shows the
 * app version, and two text views open external apps when tapped. Each description is read from
 * the section's own icon text, so it follows whatever text that view holds after inflation.
 */
package com.meldetec.ui.more_options.user_guide;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meldetec.R;
import com.meldetec.ui.common.BaseActivity;
import com.meldetec.utils.Logger;
import com.meldetec.utils.Utils;
import com.meldetec.widgets.ExpandibleView;
import com.meldetec.widgets.Header;

/**
 * Activity that shows user guide menu entries to give information about the app to the user.
 */
public class UserGuideScreen extends BaseActivity {

	// Tag used to print and identify the current class
	private static final String TAG_CLASS = UserGuideScreen.class.getSimpleName();


	/**
	 * Initialization of the activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set layout of the activity
		setContentView(R.layout.screen_user_guide);

		// Load layout and screen components
		super.onCreate(savedInstanceState);

		// Header will have the 'Back' button
		((Header) findViewById(R.id.user_guide_header)).showBack();

		// Getting views from current layout
		ExpandibleView whatIs = (ExpandibleView) findViewById(R.id.whatIs);
		whatIs.setIcon(getResources().getDrawable(R.drawable.ic_guide_what_is));
		ExpandibleView how = (ExpandibleView) findViewById(R.id.how);
		how.setIcon(getResources().getDrawable(R.drawable.ic_guide_how));
		ExpandibleView services = (ExpandibleView) findViewById(R.id.services);
		services.setIcon(getResources().getDrawable(R.drawable.ic_guide_services));
		ExpandibleView terms_use = (ExpandibleView) findViewById(R.id.terms_use);
		terms_use.setIcon(getResources().getDrawable(R.drawable.ic_guide_terms));
		final TextView link = (TextView) findViewById(R.id.linkToWebText);
		final TextView email = (TextView) findViewById(R.id.sendEmailText);
		final TextView copyright = (TextView) findViewById(R.id.txt_copyright);

		// The version name is appended straight after the label with no separator, while the
		// spoken description below inserts a space between them.
		copyright.setText(getResources().getString(R.string.user_guide_version).toString() + Utils.getVersionName(this));
		copyright.setContentDescription(getResources().getString(R.string.accessibility_version).toString() + " " + Utils.getVersionName(this));
		// Each section's spoken text is its visible title plus a suffix telling the user it can be
		// expanded.
		whatIs.setContentDescription(whatIs.mIconText.getText().toString() + " " + getString(R.string.accessibility_expand_suffix));
		how.setContentDescription(how.mIconText.getText().toString() + " " + getString(R.string.accessibility_expand_suffix));
		services.setContentDescription(services.mIconText.getText().toString() + " " + getString(R.string.accessibility_expand_suffix));
		terms_use.setContentDescription(terms_use.mIconText.getText().toString() + " " + getString(R.string.accessibility_expand_suffix));

		link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.print(TAG_CLASS, "clink in link");
				// A fixed web address handed to ACTION_VIEW, so the system opens it in whatever
				// app handles web links.
				Uri uri = Uri.parse("https://portal.example/info/info.xhtml");
				// If no installed app can handle the intent, startActivity throws
				// ActivityNotFoundException, which is not caught here.
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});

		email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.print(TAG_CLASS, "clink in email");
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				// EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped in a
				// one-element array.
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "contact@portal.example" });
				// The chooser asks the user which app to send with on every tap, and its title is
				// left empty.
				startActivity(Intent.createChooser(emailIntent, ""));
			}
		});
	}
}
