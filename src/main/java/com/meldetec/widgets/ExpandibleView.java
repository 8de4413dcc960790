/*
 * A horizontal layout that inflates expand_content and shows a titled icon block. Tapping the
 * block expands or collapses a text area with a height animation while an arrow rotates. Both
 * constructors go through initElement, which inflates the layout, binds the views and installs the
 * click handler. The attribute constructor then fills in the texts and icon, or hides the icon
 * block when the icon is turned off. The expanded state is not stored anywhere: each tap reads the
 * text area's visibility to decide which way to animate.
 */
package com.meldetec.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.app.R;
import com.meldetec.utils.Logger;

public class ExpandibleView extends LinearLayout {

	static final String TAG_CLASS = ExpandibleView.class
			.getSimpleName();

	private RelativeLayout mContent, mContentIcon;
	ImageView mArrow;
	LinearLayout mContentText;
	private ImageView mIcon;
	private TextView mText;
	public TextView mIconText;
	private boolean mActive = false;

	public ExpandibleView(Context context) {
		super(context);

		initElement(context);
	}

	public ExpandibleView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Logger.print(TAG_CLASS, "init");
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ExpandibleView, 0, 0);

		// read the attributes declared in attrs.xml
		String text = a.getString(0);// title
		// The indices are positions within R.styleable.ExpandibleView, not attribute ids. hasIcon
		// defaults to true when the attribute is absent.
		String titleIcon = a.getString(2);
		Drawable icon = a.getDrawable(1);
		boolean hasIcon = a.getBoolean(3, true);
		a.recycle();

		initElement(context);

		mText.setText(text);
		if (hasIcon) {
			mIcon.setImageDrawable(icon);
			mIconText.setText(titleIcon);
		} else {
			// The icon block carries the toggle listener, so hiding it leaves the text always
			// shown, with no way to collapse it.
			mContentIcon.setVisibility(View.GONE);
			mContentText.setVisibility(View.VISIBLE);
			mContent.setBackgroundDrawable(null);
		}
	}

	private void initElement(Context context) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.RIGHT);
		// Attaching to this view makes the inflated root child 0, and every lookup below depends
		// on that.
		inflater.inflate(R.layout.expand_content, this, true);

		mContent = (RelativeLayout) this.getChildAt(0);
		mIcon = (ImageView) mContent
				.findViewById(library.customview.R.id.icon);
		mText = (TextView) mContent.findViewById(library.customview.R.id.text);
		mIconText = (TextView) mContent.findViewById(R.id.textElement);
		mContentIcon = (RelativeLayout) mContent
				.findViewById(R.id.content_icon);
		mContentText = (LinearLayout) mContent.findViewById(R.id.contentText);
		mArrow = (ImageView) mContent.findViewById(R.id.arrowDropDown);
		// toggles the text content with an expand/collapse animation and rotates the arrow
		mContentIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.print(TAG_CLASS, "clink in mBackLayout");

				if (mContentText.getVisibility() == View.GONE) {
					final View contentText = mContentText;
					// Measuring at the container's exact width with unbounded height gives the
					// full wrapped text height before the view is shown. The code then adds 80 px
					// on top of that height.
					contentText.measure(MeasureSpec.makeMeasureSpec(mContent.getWidth(), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					final int targetHeight = contentText.getMeasuredHeight()+80;

					// The height is set to zero before the view is made visible, so it starts
					// collapsed instead of flashing at full size.
					contentText.getLayoutParams().height = 0;
					contentText.setVisibility(View.VISIBLE);
					Animation a = new Animation() {
						@Override
						protected void applyTransformation(
								float interpolatedTime, Transformation t) {
							// On the last frame the height becomes WRAP_CONTENT, so the final size
							// follows the content rather than the padded target.
							contentText.getLayoutParams().height = interpolatedTime == 1 ? LayoutParams.WRAP_CONTENT
									: (int) (targetHeight * interpolatedTime);
							contentText.requestLayout();
						}

						@Override
						public boolean willChangeBounds() {
							return true;
						}
					};
					// The duration is one millisecond per dp of target height plus 150 ms. For
					// example, a 220 px text gives a 300 px target, which at density 2 lasts 150 +
					// 150 = 300 ms.
					a.setDuration((int) (targetHeight / contentText
							.getContext().getResources().getDisplayMetrics().density)+150);
					contentText.startAnimation(a);
					
					RotateAnimation rotateAnimation = new RotateAnimation(0, 180,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					rotateAnimation.setInterpolator(new LinearInterpolator());
					rotateAnimation.setDuration(200);
					rotateAnimation.setFillEnabled(true);
					// Fill-after keeps the arrow at 180 degrees once the rotation ends. The
					// collapse branch rotates from 180 to 360, so the arrow ends where it started.
					rotateAnimation.setFillAfter(true);
					mArrow.startAnimation(rotateAnimation);
				} else {
					final View contentText = mContentText;
					// Starts from the last measured height, which is the expanded size.
					final int initialHeight = contentText.getMeasuredHeight();

					Animation a = new Animation() {
						@Override
						protected void applyTransformation(
								float interpolatedTime, Transformation t) {
							// The final frame hides the view instead of setting its height to 0.
							// The next expand resets the height to 0 before showing it.
							if (interpolatedTime == 1) {
								contentText.setVisibility(View.GONE);

							} else {
								contentText.getLayoutParams().height = initialHeight
										- (int) (initialHeight * interpolatedTime);
								contentText.requestLayout();
							}
						}

						@Override
						public boolean willChangeBounds() {
							return true;
						}
					};

					// No extra time is added here: 300 px at density 2 collapses in 150 ms.
					a.setDuration((int) (initialHeight / contentText
							.getContext().getResources().getDisplayMetrics().density));
					contentText.startAnimation(a);
					RotateAnimation rotateAnimation = new RotateAnimation(180, 360,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					rotateAnimation.setInterpolator(new LinearInterpolator());
					rotateAnimation.setDuration(200);
					rotateAnimation.setFillEnabled(true);
					rotateAnimation.setFillAfter(true);
					mArrow.startAnimation(rotateAnimation);
				}
			}
		});

	}

	public final void setIcon(Drawable icon) {
		Logger.print(TAG_CLASS, "setIcon");
		mIcon.setImageDrawable(icon);
	}

	public final void setText(String text) {
		Logger.print(TAG_CLASS, "setText : " + text);
		mText.setText(text);
	}

	public final void setTitle(String text) {
		Logger.print(TAG_CLASS, "setText : " + text);
		mIconText.setText(text);
	}

	/**
	 * This overload takes a String and sets the description on the icon label, not on this view.
	 */
	public final void setContentDescription(String text) {
		mIconText.setContentDescription(text);
	}

	public final void hideIcon() {
		mIcon.setVisibility(View.GONE);
	}

}
