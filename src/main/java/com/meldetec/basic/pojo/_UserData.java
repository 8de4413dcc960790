/*
 * Holds the user's profile and registration form fields in one shared instance, created on the
 * first getInstance call and returned again on every later call. clearData resets the fields in
 * place without replacing the instance.
 */
package com.meldetec.basic.pojo;

import com.meldetec.utils.Logger;

public class _UserData
{
    private static final String TAG_CLASS = _UserData.class.getSimpleName();
	
	  public String documentType   		= "";
	  public String documentID     		= "";
	  public String name           		= "";
	  public String secondName     		= "";
	  public String password       		= "";
	  public String passwordConfirm    	= "";
	  public String email				= "";
	  public String adress         		= "";
	  public String language       		= "";
	  /**
	   * photo is the only field whose empty value is null rather than an empty string.
	   */
	  public String photo          		= null;
	  public String passClear      		= "";
	  public String countryCode    		= "";
	  public String phone          		= "";
	  public String countryCodeConfirm  = "";
	  public String phoneConfirm        = "";
	  public String ownership      		= "";
	  public String comment        		= "";
	  public String discapacidad   		= "";
	  public String bloodType      		= "";
	  public String moreInfo       		= "";
	  public boolean termOfUse      	= false;
	  
	 private static _UserData mInstance;
	
	 /**
	  * Private, so instances come only from getInstance.
	  */
	 private _UserData( )
	 {
		 Logger.print( TAG_CLASS, "_UserData constructor" );
	 }
	  	     
	 public static _UserData getInstance( )
	 { 
	     // Created lazily; every later call returns this same object with whatever state it holds.
	     if( mInstance == null ) 
	     { 
	    	 mInstance = new _UserData(); 
	     }
	     
	     return mInstance; 
	 }

	 /**
	  * Resets every text field to an empty string and photo to null; termOfUse keeps its current
	  * value.
	  */
	 public final void clearData()
	 {
		 documentType   		= "";
		 documentID     		= "";
		 name           		= "";
		 secondName     		= "";
		 password       		= "";
		 email					= "";
		 adress         		= "";
		 language       		= "";
		 photo          		= null;
		 passClear      		= "";
		 countryCode    		= "";
	     phone          		= "";
	     ownership      		= "";
	     comment        		= "";
	     discapacidad   		= "";
	     bloodType      		= "";
	     moreInfo       		= "";
	     countryCodeConfirm     = "";
	     phoneConfirm           = "";
	     passwordConfirm        = "";
	 }
}
