package com.meldetec.app;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

public class MeldeTec extends MultiDexApplication {
	
	private static Context mContext;

	@Override 
	public void onCreate() 
	{
		registerActivityLifecycleCallbacks( new MyLifecycleHandler( ));

		mContext = getApplicationContext();
	}
	
	/**
	 * Obtiene la instancia de la aplicacion para obtener el context
	 */
	public static MeldeTec get()
	{
	    // mContext is set only in onCreate, so calling get() or getContext() before then fails or
	    // returns null.
	    return (MeldeTec) mContext.getApplicationContext();
	} 
	
	/**
	 * Obtiene la instancia del context de la aplicacion
	 */
	public static Context getContext() 
	{ 
        return mContext; 
    }
}
