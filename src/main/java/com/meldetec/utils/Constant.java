package com.meldetec.utils;

public final class Constant {

    public static final Logger.Type LOGGER_TYPE = Logger.Type.ALL;

    public static int CLICK_TIME = 650;
    public static int RESULT_LOAD_IMAGE = 1;
    // Held only by this app (signature): the screens' receivers take the app's own broadcasts alone.
    public static final String BROADCAST_PERMISSION = "com.meldetec.permission.BROADCAST";

    // True when the code is the phone alert code.
    public static boolean isPhoneAlert( String gid ) {
        // Comparing from the literal means a null gid returns false instead of throwing.
        return "111299399499599".equals( gid );
    }

    // True when the code is the test alert code.
    public static boolean isTestAlert( String gid ) {
        return "109299399499599".equals( gid );
    }
}
