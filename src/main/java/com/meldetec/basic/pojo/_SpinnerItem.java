package com.meldetec.basic.pojo;

import java.io.Serializable;

/**
 *  This class represents an User SpinnerItem.
 * 
 */


public final class _SpinnerItem implements Serializable
{
	/**
	 * The kinds of spinner an item belongs to.
	 */
	public enum SpinnerType {
	    DOCUMENT_TYPE, LANGUAGE, OWNERSHIP, BLOOD_TYPE, COUNTRY_CODE, CAMERA
	}
	
	 public String mId;
	 public String mText;
	 public boolean mSelected;
	 /**
	  * Not set by the constructor, so it starts at 0.
	  */
	 public int mPosition;
	 public SpinnerType mType;
	
	/**
	  * Constructor of SpinnerItem class
	  * @param id
	  * @param text 
	  * @param type one of the SpinnerType values
	  */
	 public _SpinnerItem(String id, String text, SpinnerType type )
	 {
	     super();

	     mId       = id;
	     mText     = text;
	     // New items always start unselected.
	     mSelected = false;
	     mType     = type;
	 }
}
