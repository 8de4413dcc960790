package com.meldetec.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meldetec.utils.Logger;

/**
 * Ends the application: started on a cleared task, it removes that task and ends the process.
 */
public class ExitActivity extends Activity {

	private static final String TAG_CLASS = ExitActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.print(TAG_CLASS, "onCreate");
		super.onCreate(savedInstanceState);
		finishAndRemoveTask();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Closes every screen of the app and then the app itself.
	 */
	public static void exitApplication(Context context) {
		Intent intent = new Intent(context, ExitActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}
}
