/*
 * A top bar that inflates header_layout and offers a back control and a right-hand button. Neither
 * control navigates by itself: each accepted tap only sends an app-wide broadcast with a fixed
 * action string. Both click handlers share one timestamp, so a tap on either is dropped if it
 * comes within Constant.CLICK_TIME of the last accepted tap on either. setTitle switches the bar
 * from logo mode to titled mode, showBack restores the back arrow, and becoming visible plays a
 * slide-down animation.
 */
package com.meldetec.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.app.R;
import com.meldetec.utils.Constant;
import com.meldetec.utils.Logger;
import com.meldetec.utils.ScreenUtils;

public class Header extends LinearLayout {

	public static final String TAG_CLASS = Header.class.getSimpleName();
	public RelativeLayout mContent;

	private ImageButton mBack;
	public TextView mTitle;
	public ImageView mLogo, mRightButton;
	public View mSeparate;
	public RelativeLayout mBackLayout;
	private Animation mInAnimation;
	private Animation mOutAnimation;
	private long mLastClickTime = 0;

	/**
	 * Inflates nothing and binds no views, so the setters below only work on a header built by the
	 * attribute constructor.
	 */
	public Header(Context context) {
		super(context);
	}

	public Header(Context context, AttributeSet attrs) {
		super(context, attrs);
		Logger.print(TAG_CLASS, "init");
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.Header, 0, 0);

		// read the attributes declared in attrs.xml
		String text = a.getString(0);// title
		// The indices are positions in R.styleable.Header. The back arrow is shown unless this
		// attribute is set to false.
		boolean back = a.getBoolean(1, true);
		a.recycle();

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.RIGHT);

		inflater.inflate(R.layout.header_layout, this, true);
		mInAnimation = AnimationUtils.loadAnimation(context
				.getApplicationContext(), library.customview.R.anim.slide_down);
		mOutAnimation = AnimationUtils.loadAnimation(context
				.getApplicationContext(), library.customview.R.anim.slide_up);

		mContent = (RelativeLayout) getChildAt(0);
		mBackLayout = (RelativeLayout) getChildAt(0).findViewById(
				R.id.backLayout);
		mTitle = (TextView) mBackLayout
				.findViewById(library.customview.R.id.title);
		mBack = (ImageButton) mBackLayout.findViewById(R.id.imageDown);
		mLogo = (ImageView) getChildAt(0).findViewById(R.id.imageLogo);
		mRightButton = (ImageView) getChildAt(0).findViewById(
				R.id.imageDownRedNotification);
		mSeparate = getChildAt(0).findViewById(R.id.linear);

		mTitle.setText(text);
		if (!back) {
			Logger.print(TAG_CLASS, "hideBack");
			mBack.setVisibility(View.GONE);
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Without the arrow the title sits 10 dp from the left. showBack moves it back to a 35
			// dp margin.
			p.setMargins(ScreenUtils.dpToPx(getResources(), 10.0F), 0, 0, 0);
			p.addRule(RelativeLayout.CENTER_VERTICAL);
			mTitle.setLayoutParams(p);
		}

		mBackLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both listeners read and write mLastClickTime, so the debounce spans the two
				// buttons. elapsedRealtime is used because wall-clock changes do not affect it.
				if ((SystemClock.elapsedRealtime() - mLastClickTime) >= Constant.CLICK_TIME) {
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "clink in mBackLayout");
					Intent intent = new Intent("com.meldetec.action.BACK_PRESSED");
					getContext().sendBroadcast(intent);
				}
			}
		});

		mRightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if ((SystemClock.elapsedRealtime() - mLastClickTime) >= Constant.CLICK_TIME) {
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "clink in mBackLayout");

					Intent intent = new Intent(
							"com.meldetec.action.RIGHT_BUTTON_CLICK");
					getContext().sendBroadcast(intent);
				}
			}
		});
	}

	@Override
	public void setVisibility(int visibility) {
		// The check runs before super updates the state, so the slide-down plays only on a change
		// to VISIBLE, not on repeated calls. The null check covers calls made before the animation
		// is loaded.
		if (this.getVisibility() != visibility) {
			if (visibility == View.VISIBLE) {
				if (mInAnimation != null) {
					startAnimation(mInAnimation);
				}
			}
		}
		super.setVisibility(visibility);
	}

	public final void setTitle(String text) {
		Logger.print(TAG_CLASS, "setTitle : " + text);
		Logger.print(TAG_CLASS, "hideLogo");
		// INVISIBLE rather than GONE keeps the logo's space in the layout while the title shows.
		mLogo.setVisibility(View.INVISIBLE);
		mBackLayout.setVisibility(View.VISIBLE);
		mSeparate.setVisibility(View.VISIBLE);
		mContent.setBackgroundColor(getResources().getColor(R.color.blue_default));
		// text must not be null. It is upper-cased in the default locale.
		mTitle.setText(text.toUpperCase());
	}

	public final void showBack() {
		Logger.print(TAG_CLASS, "showBack");
		mBack.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(ScreenUtils.dpToPx(getResources(), 35.0F), 0, 0, 0);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		mTitle.setLayoutParams(lp);
	}
}
