package com.meldetec.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that the user can't scroll while enableScrolling is false. Reaching the end of its
 * content sends SCROLL_END, and leaving the end again sends SCROLL_NO_END.
 */
public class CustomScrollView extends ScrollView {

	public boolean enableScrolling = true;

	private boolean mAtEnd = false;

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return enableScrolling && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return enableScrolling && super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		View child = getChildAt(0);
		if (child == null) {
			return;
		}
		boolean atEnd = child.getBottom() <= getHeight() + getScrollY();
		// Sent only when the state changes, not on every scrolled pixel
		if (atEnd != mAtEnd) {
			mAtEnd = atEnd;
			getContext().sendBroadcast(new Intent(atEnd ? "com.meldetec.action.SCROLL_END"
					: "com.meldetec.action.SCROLL_NO_END"));
		}
	}
}
