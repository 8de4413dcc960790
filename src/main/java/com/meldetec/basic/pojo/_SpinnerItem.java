package com.meldetec.basic.pojo;

import java.io.Serializable;

/**
 *  This class represents an User SpinnerItem.
 * 
 */


public final class _SpinnerItem implements Serializable
{
	/**
	 * Int constants for mType. values() returns a copy, so callers cannot change VALUES.
	 */
	public static final class SpinnerType { 
		protected SpinnerType() {} 
	    public static final int DOCUMENT_TYPE = 1;
	    public static final int LANGUAGE = 2;
	    public static final int OWNERSHIP = 3;
	    public static final int BLOOD_TYPE = 4;
	    public static final int COUNTRY_CODE = 5;
	    public static final int CAMERA = 6;

	    private static final int[] VALUES = { DOCUMENT_TYPE, LANGUAGE, OWNERSHIP, BLOOD_TYPE, COUNTRY_CODE, CAMERA };

	    public static int[] values() {
	        return VALUES.clone();
	    }
	}
	
	 public String mId;
	 public String mText;
	 public boolean mSelected;
	 /**
	  * Not set by the constructor, so it starts at 0.
	  */
	 public int mPosition;
	 public int mType;
	
	/**
	  * Constructor of SpinnerItem class
	  * @param id
	  * @param text 
	  * @param type one of the SpinnerType values
	  */
	 public _SpinnerItem(String id, String text, int type )
	 {
	     super();

	     mId       = id;
	     mText     = text;
	     // New items always start unselected.
	     mSelected = false;
	     mType     = type;
	 }
}
