package com.meldetec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import com.meldetec.R;
import com.meldetec.ui.common.BaseActivity;
import com.meldetec.ui.user.ValidatePhoneScreen;
import com.meldetec.ui.user.create_user.NewUserP1Screen;
import com.meldetec.utils.Constant;
import com.meldetec.utils.Logger;

/**
 * First screen of a phone that is not enrolled: register a new user, add this phone to an
 * existing account, validate the phone with the SMS code, or read the help.
 */
public class WelcomeScreen extends BaseActivity {

	private static final String TAG_CLASS = WelcomeScreen.class.getSimpleName();

	long mLastClickTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.print(TAG_CLASS, "onCreate");
		setContentView(R.layout.welcome_activity);
		super.onCreate(savedInstanceState);

		Button newUser = (Button) findViewById(R.id.new_user_button);
		Button addPhone = (Button) findViewById(R.id.add_phone_button);
		Button validatePhone = (Button) findViewById(R.id.validate_phone_button);
		Button help = (Button) findViewById(R.id.help_button);

		/** New user: registration form */
		newUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ((SystemClock.elapsedRealtime() - mLastClickTime) >= Constant.CLICK_TIME) {
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in newUser");
					openScreen(new Intent(WelcomeScreen.this, NewUserP1Screen.class));
				}
			}
		});

		/** Existing account: access from this phone (no SMS code asked first) */
		addPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ((SystemClock.elapsedRealtime() - mLastClickTime) >= Constant.CLICK_TIME) {
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in addPhone");
					Intent intent = new Intent(WelcomeScreen.this, ValidatePhoneScreen.class);
					intent.putExtra("com.meldetec.intent.extra.VALIDATE_SCREEN", false);
					openScreen(intent);
				}
			}
		});

		/** Validate the phone with the code sent by SMS */
		validatePhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ((SystemClock.elapsedRealtime() - mLastClickTime) >= Constant.CLICK_TIME) {
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in validatePhone");
					Intent intent = new Intent(WelcomeScreen.this, ValidatePhoneScreen.class);
					intent.putExtra("com.meldetec.intent.extra.VALIDATE_SCREEN", true);
					openScreen(intent);
				}
			}
		});

		/** Registration help */
		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ((SystemClock.elapsedRealtime() - mLastClickTime) >= Constant.CLICK_TIME) {
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in help");
					openScreen(new Intent(WelcomeScreen.this, HelpScreen.class));
				}
			}
		});
	}

	/**
	 * Open the next activity with a slide animation
	 */
	void openScreen(Intent intent) {
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
}
