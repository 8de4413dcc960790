package com.meldetec.basic.pojo;

import android.graphics.Bitmap;

/*
 * This class manages the More View items 
 */
public final class _MoreItem
{
	  /**
	   * One entry of the More view, holding the id, title and icon as given.
	   */
	  public int id;
	  public String title;
	  public Bitmap icon;

     public _MoreItem(final int _id, final String _title, final Bitmap _icon)
     {
         id = _id;
         title = _title;
         icon = _icon;
     }
}
