/*
 * Stand-in for SmackAndroid, the Android port's initialiser that Smack 3.2.1 lacks, written for
 * this project. The port used it to set up its DNS resolver and configuration on Android; Smack
 * 3.2.1 on the JVM needs no initialisation, so init does nothing.
 */
package org.jivesoftware.smack;

import android.content.Context;

public final class SmackAndroid {

	private SmackAndroid() {
	}

	public static void init(Context context) {
	}
}
