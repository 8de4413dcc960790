package com.meldetec.ui.more_options.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.meldetec.R;
import com.meldetec.app.MeldeTec;
import com.meldetec.basic.Session;
import com.meldetec.orm.DBManager;
import com.meldetec.orm.dao.News;
import com.meldetec.ui.common.BaseActivity;
import com.meldetec.ui.more_options.news.adapter.NewsAdapter;
import com.meldetec.utils.Constant;
import com.meldetec.utils.Logger;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.NewsRequest;
import com.meldetec.widgets.AlertDialog;
import com.meldetec.widgets.Header;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * Activity that shows all the news received from the server in a list.
 */
public class NewsScreen extends BaseActivity {

	// Tag used to print and identify the current class
	private static final String TAG_CLASS = NewsScreen.class.getSimpleName();

	/**
	 * List view where the news are shown
	 */
	private ListView mListView;

	/**
	 * List of news that will be read from DB
	 */
	private List<News> mList;

	/**
	 * News adapter where all the data will be shown in a list
	 */
	private NewsAdapter mAdapter;

	/**
	 * News object that is used to delete a news
	 */
	public News newsToDelete = null;

	/**
	 * Initialization of the activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set layout of the activity
		setContentView(R.layout.screen_news);

		// Load layout and screen components
		super.onCreate(savedInstanceState);

		// Header will have the 'Back' button
		((Header) findViewById(R.id.news_header)).showBack();

		// Getting views from current layout
		mListView = (ListView) findViewById(R.id.list_view);

		// Show loading dialog
		mAlertDialog.showLoading();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registered only while resumed and paired with the unregister in onPause, so actions sent
		// while paused are lost; each resume requests the news again instead.
		registerReceiver(mListener, mFilter, Constant.BROADCAST_PERMISSION, null);

		// Start news request
		NewsRequest.requestListNews(this);

		// Show right button from header
		Header header = (Header) findViewById(R.id.news_header);
		Logger.print(Header.TAG_CLASS, "showRightButton");
		header.mRightButton.setVisibility(View.VISIBLE);
		((Header) findViewById(R.id.news_header)).mRightButton.setContentDescription(getResources().getString(R.string.news_mark_all_read_description));
	}

	@Override
	public void onPause() {
		// Must stay paired with registerReceiver in onResume, since unregistering a receiver that
		// is not registered throws IllegalArgumentException.
		unregisterReceiver(mListener);

		// Hide right button from header
		Header header = (Header) findViewById(R.id.news_header);
		Logger.print(Header.TAG_CLASS, "hideRightButton");
		header.mRightButton.setVisibility(View.GONE);

		super.onPause();
	}

	/**
	 * Broadcast receiver that will listen to all the actions sent
	 */
	private final BroadcastReceiver mListener = new BroadcastReceiver() {

		// Runs on the main thread, so the database work for each action blocks the UI until it
		// finishes.
		@Override
		public final void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();
			Logger.print(TAG_CLASS, "handleBroadcast - action " + action);

			if (action.equals("com.meldetec.action.END_NEWS_DATA")) {

				// Insert list of news in database
				// The received news are stored first and the whole table is read back, so the list
				// holds both stored and newly received news.
				DBManager.get().insertNewsList(Session.getInstance(NewsScreen.this).mNewsList);

				// Get data from DB
				mList = DBManager.get().getAllNewsDB();

				// Update lastIdsNews from last request to server
				if (Session.getInstance(NewsScreen.this).mNewsList != null) {
					// The last-id preference only moves forward when the request actually returned
					// a list.
					Session.getInstance(NewsScreen.this).setLastIdNewsPreference();
				}

				// Update Adapter content
				Logger.print(TAG_CLASS, "updateListView");

				mList = DBManager.get().getAllNewsDB();

				if (mList != null) {

					// update adapter
					if (mListView.getAdapter() == null) {
						// The adapter is built once and reused; later refreshes only swap its
						// content.
						if (mAdapter == null) {
							mAdapter = new NewsAdapter(NewsScreen.this, mList);
						}
						mListView.setAdapter(mAdapter);
					}

					mAdapter.updateContent(mList);
				}

				// Hide loading
				mAlertDialog.dismiss();

				// Show an alert if the list is null or empty
				if ((mList == null) || (mList.size() == 0)) {
					// The empty-state alert is shown after the loading dialog is dismissed, so the
					// two never overlap.
					mAlertDialog.show(getResources().getString(R.string.app_name).toString(), getResources().getString(R.string.news_empty).toString());
				}
			} else if(action.equals("com.meldetec.action.DELETE_NEWS")) {
				// Delete news from database
				DBManager manager = DBManager.get();
				// newsToDelete is set by the adapter's delete button before the confirmation
				// dialog, so this branch expects it to be non-null.
				String id = newsToDelete.getId();
				try {
					manager.daoNews = DBManager.dBHelper.getNewsDao();
					// News ids are stored encrypted
					String encryptedId = Encrypt.ecryptAES(id);
					// When the id cannot be encrypted nothing is deleted, but the list is still
					// reloaded below.
					if (encryptedId != null) {
						manager.daoNews.deleteById(encryptedId);
					}
				} catch (SQLException e) {
					e.toString();
				}

				// Get data from DB
				mList = DBManager.get().getAllNewsDB();
				// Keeps the session copy of the list in step with the table after a delete.
				Session.getInstance(MeldeTec.getContext()).setNewsList(mList);

				// Update Adapter content
				mAdapter.updateContent(mList);
			} else if(action.equals("com.meldetec.action.MARK_READ_ALL_NEWS")) {
				// Mark ALL unread news as read
				DBManager manager = DBManager.get();
				try {
					manager.daoNews = DBManager.dBHelper.getNewsDao();
					UpdateBuilder builder = manager.daoNews.updateBuilder();
					// Only unread rows (0) are touched; the adapter shows the unread icon for
					// exactly these.
					builder.where().eq("read", 0);
					builder.updateColumnValue("read", 1);
					builder.update();
				} catch (SQLException e) {
				}

				// Get data from DB
				mList = DBManager.get().getAllNewsDB();

				// Update Adapter content
				mAdapter.updateContent(mList);
			} else if(action.equals("com.meldetec.action.RIGHT_BUTTON_CLICK")) {
				// Show an alert to confirm if the user wants to mark all the messages as read
				mAlertDialog.showTwoButton(NewsScreen.this, getString(R.string.app_name), getString(R.string.news_mark_all_read_confirm), AlertDialog.AlertType.MARK_READ_ALL_NEWS);
			}
		}
	};

	/**
	 * Put the actions that will be received by the listener
	 */
	private final IntentFilter mFilter = new IntentFilter() {

		{
			setPriority(1);

			// onReceive compares these exact strings, so each one must match the action its sender
			// uses.
			addAction("com.meldetec.action.END_NEWS_DATA");
			addAction("com.meldetec.action.DELETE_NEWS");
			addAction("com.meldetec.action.RIGHT_BUTTON_CLICK");
			addAction("com.meldetec.action.MARK_READ_ALL_NEWS");
		}
	};
}
