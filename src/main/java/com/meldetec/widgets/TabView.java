/*
 * A tab cell that inflates the tab layout, binds its icon, label and alert badge, and recolours
 * itself when selected. The alert badge methods also rewrite the content description, so
 * accessibility services announce whether the tab has a notice.
 */
package com.meldetec.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.app.R;
import com.meldetec.basic.Session;
import com.meldetec.utils.CustomTypeface;

public class TabView extends RelativeLayout {

	public ImageView mIcon;
	public TextView mText;
	private ImageView mAlertIcon;

	private static final String TAG_CLASS = TabView.class.getSimpleName();

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TabView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tab, this, true);

		RelativeLayout content = (RelativeLayout) this.getChildAt(0)
				.findViewById(R.id.content);
		mText = (TextView) content.findViewById(R.id.text);
		mIcon = (ImageView) content.findViewById(R.id.image);
		mAlertIcon = (ImageView) this.getChildAt(0).findViewById(
				R.id.alertIcon);

		// If the typeface helper throws a NullPointerException, the whole application is restarted
		// through Session instead of drawing the label in the default font.
		try {
			CustomTypeface.getInstance().setFont(mText);
		} catch (NullPointerException e) {
			Session.getInstance(context).restartApplication();
		}
	}

	@Override
	public void setSelected(boolean isSelected) {

		if (isSelected) {
			this.setBackgroundColor(getResources().getColor(
					R.color.blue_secondary));
			mText.setTextColor(Color.WHITE);
		} else {
			this.setBackgroundColor(Color.WHITE);
			mText.setTextColor(getResources().getColor(R.color.blue_secondary));
		}
		// Passing the state to the icon lets a selector drawable switch images. The two branches
		// swap the background and text colours.
		mIcon.setSelected(isSelected);

	}

	public final void showAlertIcon() {
		mAlertIcon.setVisibility(View.VISIBLE);
		// The description is the notice prefix followed by the tab label. hideAlertIcon resets it
		// to the label alone.
		this.setContentDescription(getContext().getResources().getString(
				R.string.pestana_con_noticia)
				+ mText.getText().toString());
	}

	public final void hideAlertIcon() {
		mAlertIcon.setVisibility(View.GONE);
		this.setContentDescription(mText.getText().toString());
	}

}
