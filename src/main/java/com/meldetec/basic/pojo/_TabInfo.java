/*
 * Bundles a tab's label, priority and fragment, and builds the TabView that shows its icon and
 * text. COMPARE_TAB_INFO sorts tabs by ascending priority.
 */
package com.meldetec.basic.pojo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.meldetec.widgets.TabView;

import java.util.Comparator;

public final class _TabInfo
{
    public static final Comparator<Object> COMPARE_TAB_INFO = new Comparator<Object>()
	{
    
		@Override
		public int compare(Object lhs, Object rhs)
		{
			int resultado = 0;
			
			if( lhs != rhs && ( lhs instanceof _TabInfo && rhs instanceof _TabInfo )  )
			{
				Integer _priority1 =  new Integer(((_TabInfo)lhs).mPriority);
				Integer _priority2 =  new Integer(((_TabInfo)rhs).mPriority);
				
				// Lower priority numbers sort first, so priorities 1 and 3 give -1. The same
				// reference or an operand that is not a tab gives 0.
				resultado = _priority1.compareTo(_priority2);
			}
			
			return resultado;
		}
	};

    private Drawable    mIcon           = null;
    public Fragment     mCurrentFragment   = null;
    public Fragment    	mDefaultFragment   = null;
    public String       mLabel          = "";
    private String      mText           = "";
    public int          mPosition       = 0;
    /**
     * Package-private; the constructor sets it and the comparator reads it.
     */
    int        			mPriority      	= 0;
    
    public TabView		  mTabView;
    
    /*
     * Constructor
     */
    public _TabInfo( Context c, String Tag, int priority, Fragment fragment, String text, Drawable icon)
    {
        this.mLabel      = Tag;
        this.mText       = text;
        this.mIcon       = icon;
        this.mPriority  = priority;
        // The current and default fragment start as the same instance.
        this.mCurrentFragment = fragment;
        this.mDefaultFragment = fragment;
        this.mPosition = 0;
        
        mTabView = new TabView( c );
        mTabView.mIcon.setImageDrawable( mIcon );
        mTabView.mText.setText( mText );
        // An empty text hides the text view entirely, so the tab shows only its icon.
        if( "".equals(mText) ) mTabView.mText.setVisibility(View.GONE);
    }
}
