package com.meldetec.ui.more_options.news.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.basic.Session;
import com.meldetec.orm.DBManager;
import com.meldetec.orm.dao.News;
import com.meldetec.ui.more_options.news.NewsScreen;
import com.meldetec.utils.Constant;
import com.meldetec.utils.CustomTypeface;
import com.meldetec.utils.Logger;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.widgets.AlertDialog;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import library.customview.R;

/**
 * Adapter for the news list; rows follow mList after it is sorted with News.COMPARE_NEWS.
 */
public final class NewsAdapter extends BaseAdapter {

	/** Tag used to print and identify the current class */
	private static final String TAG_CLASS = NewsAdapter.class.getSimpleName();

	/** List of news that will be shown in the list */
	private List<News> mList;

	/** Inflater to create new views */
	private LayoutInflater mInflater;

	/** Context used as a constructor parameter */
	private final Context mContext;

	/** Activity to make casting */
	private Activity mActivity;

	/** Variable to avoid repeated click events */
	private long mLastClickTime = 0;

	/**
	 * The activity must be a NewsScreen, because the click handlers cast it to reach its dialog
	 * and newsToDelete.
	 */
	public NewsAdapter(final Activity activity, final List<News> list) {
		Logger.print(TAG_CLASS, "constructor");

		mActivity = activity;
		mContext = activity;
		mList = list;

		if (mList != null && mList.size() > 1) {
			// The list is sorted in place, so the caller's list is reordered too. Collections.sort
			// is stable, so reversing first leaves items the comparator sees as equal in reverse
			// arrival order.
			Collections.reverse(mList);
			Collections.sort(mList, News.COMPARE_NEWS);
		}

		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public final void updateContent(final List<News> list) {
		Logger.print(TAG_CLASS, "updateContent");
		mList = list;
		// The list must not be null here, since it is sorted before being shown.
		Collections.sort(mList, News.COMPARE_NEWS);
		notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		// A null list simply shows no rows.
		return (mList == null) ? 0 : mList.size();
	}

	@Override
	public final Object getItem(final int position) {
		return position;
	}

	@Override
	public final long getItemId(final int position) {
		return position;
	}

	/**
	 * This method will search for children in case of being a parent, calling the setFont method when text view is found.
	 *
	 * @param view View reference of a parent or a text view.
	 */
	private void setFontFamily(final View view) {

		try {

			// Walks every descendant of the row so each TextView gets the custom font; a
			// NullPointerException on the way restarts the application.
			if (view instanceof TextView) {
				// TextView
				CustomTypeface.getInstance().setFont(view);
			} else if (view instanceof ViewGroup) {

				// Parent, check for children (just if it does have children)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

					final View child = ((ViewGroup) view).getChildAt(i);

					// Recursive call
					setFontFamily(child);
				}
			}
		} catch (NullPointerException e) {
			Session.getInstance(mContext).restartApplication();
		}
	}

	@Override
	public final View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;

		// position is used directly as an index into mList, so it must stay below getCount().
		final News item = mList.get(position);

		// Recycled rows reuse the holder kept in the view tag instead of looking up the child
		// views again.
		if (convertView == null) {
			// Inflate view and add it to the convertView
			convertView = mInflater.inflate(R.layout.item_news, parent, false);

			// Instantiate the ViewHolder and set his UI items
			holder = new ViewHolder();
			holder.rootView = (RelativeLayout) convertView;
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.delete = (ImageView) convertView.findViewById(R.id.delete);

			// Set the tag to the view
			convertView.setTag(holder);
		} else {
			// Get the viewholder from the convertView
			holder = (ViewHolder) convertView.getTag();
		}

		// Update font
		setFontFamily(holder.rootView);

		// Set text into UI
		holder.title.setText(item.getTitle());
		holder.message.setText(item.getMessage());
		// Dates are stored encrypted; when decryption yields null, the stored value is shown as it
		// is.
		final String decryptedDate = Encrypt.decryptAES(item.date);
		holder.date.setText(decryptedDate == null ? item.date : decryptedDate);

		// Check 'read' field to set icon
		if (item.read == 0)  {
			holder.icon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_news_unread));
			holder.rootView.setContentDescription(mActivity.getResources().getString(R.string.news_unread_description) + item.getTitle());
		} else {
			holder.icon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_news_read));
			holder.rootView.setContentDescription(mActivity.getResources().getString(R.string.news_read_description) + item.getTitle());
		}

		// Listeners are set again on every bind, because a recycled row now shows a different
		// item.
		holder.rootView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// mLastClickTime is shared by the row and the delete button, so a tap on either
				// one blocks both for Constant.CLICK_TIME.
				if ((SystemClock.elapsedRealtime() - mLastClickTime) >= Constant.CLICK_TIME) {
					mLastClickTime = SystemClock.elapsedRealtime();

					// Mark the news as read in memory and in database
					item.read = 1;
					DBManager manager = DBManager.get();
					String id = item.getId();
					try {
						manager.daoNews = DBManager.dBHelper.getNewsDao();
						// News ids are stored encrypted
						String encryptedId = Encrypt.ecryptAES(id);
						if (encryptedId != null) {
							// The in-memory item is already marked, so the icon changes even if
							// the database lookup fails.
							News news = (News) manager.daoNews.queryForId(encryptedId);
							news.read = 1;
							manager.daoNews.update(news);
						}
					} catch (SQLException e) {
					}

					// Show alert with item info
					((NewsScreen) mActivity).mAlertDialog.show(item.getTitle(), item.getMessage());
					// Redraws the rows so the tapped one switches to the read icon.
					notifyDataSetChanged();
				}
			}
		});

		// On click listener to delete news
		holder.delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This only records the item and asks for confirmation; NewsScreen deletes it when
				// the DELETE_NEWS action arrives.
				if ((SystemClock.elapsedRealtime() - mLastClickTime) >= Constant.CLICK_TIME) {
					mLastClickTime = SystemClock.elapsedRealtime();

					// Show alert to confirm if user really want to delete the news
					((NewsScreen) mActivity).newsToDelete = item;
					((NewsScreen) mActivity).mAlertDialog.showTwoButton(
							mActivity,
							mActivity.getString(R.string.app_name),
							mActivity.getString(R.string.news_delete_confirm),
							AlertDialog.AlertType.DELETE_NEWS);
				}
			}
		});

		return convertView;
	}

	/**
	 * The <code>ViewHolder</code> is a static container for the views that will be used in a single item of the list
	 */
	static final class ViewHolder {

		RelativeLayout rootView;

		TextView title;

		TextView date;

		TextView message;

		ImageView icon;

		ImageView delete;
	}
}
