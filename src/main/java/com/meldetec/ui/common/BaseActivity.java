/*
 * Serves as the shared base for the app's screens. On creation it applies the custom typeface
 * under R.id.root_layout and builds the alert dialog that the broadcast handlers use. The receiver
 * and the event bus are registered in onResume and released in onPause, so broadcasts and News
 * events that arrive while the screen is paused are not handled by it.
 */
package com.meldetec.ui.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldetec.basic.Session;
import com.meldetec.orm.DBManager;
import com.meldetec.orm.dao.News;
import com.meldetec.ui.more_options.news.NewsScreen;
import com.meldetec.utils.Constant;
import com.meldetec.utils.CustomTypeface;
import com.meldetec.utils.Logger;
import com.meldetec.web_service.NewsRequest;
import com.meldetec.widgets.AlertDialog;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import library.customview.R;

public class BaseActivity extends Activity {
    private static final String TAG_CLASS = BaseActivity.class.getSimpleName();
    public AlertDialog mAlertDialog;
    /**
     * Each activity instance has its own Bus, so showNewsAlert only receives News posted to this
     * instance's bus.
     */
    private Bus mBus = new Bus();
    
    private final BroadcastReceiver mListener = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.print(TAG_CLASS, "handleBroadcast - action " + action);
            // Closes the screen with the same slide animation that onBackPressed uses.
            if (action.equals("com.meldetec.action.BACK_PRESSED")) {
                BaseActivity.this.finish();
                BaseActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else if (action.equals("com.meldetec.action.PUSH_RECEIVED")) {
                if (!Session.getInstance(BaseActivity.this).isAppInBackground()) {
                	/*
                	 * Request for news
                	 */
                    NewsRequest.requestListNews(BaseActivity.this);
                }
            } else if (action.equals("com.meldetec.action.END_NEWS_DATA")) {
                // NewsScreen skips this branch. Other screens store the news list held in Session
                // through DBManager and update the last-news-id preference only when that list is
                // non-null. They then dismiss mAlertDialog, which relies on onCreate having
                // already created it.
                if (!(BaseActivity.this instanceof NewsScreen)) {
                    DBManager.get().insertNewsList(Session.getInstance(BaseActivity.this).mNewsList);
                    if (Session.getInstance(BaseActivity.this).mNewsList != null) {
                        Session.getInstance(BaseActivity.this).setLastIdNewsPreference();
                    }
                    BaseActivity.this.mAlertDialog.dismiss();
                }
            } else if (action.equals("com.meldetec.action.SERVER_GENERIC_ERROR") && !Session.getInstance(BaseActivity.this).isAppInBackground()) {
                BaseActivity.this.mAlertDialog.showCalls(BaseActivity.this);
            }
        }
    };
    /**
     * Priority 1 places this receiver ahead of priority-0 receivers for ordered broadcasts. The
     * four actions listed here are exactly the ones mListener handles.
     */
    private final IntentFilter mFilter = new IntentFilter() {
        {
            this.setPriority(1);
            this.addAction("com.meldetec.action.BACK_PRESSED");
            this.addAction("com.meldetec.action.PUSH_RECEIVED");
            this.addAction("com.meldetec.action.END_NEWS_DATA");
            this.addAction("com.meldetec.action.SERVER_GENERIC_ERROR");
        }
    };

    protected void onCreate(Bundle bundle) {
        Logger.print(TAG_CLASS, "onCreate");
        super.onCreate(bundle);
        // If R.id.root_layout is not in the view hierarchy yet, findViewById returns null, which
        // is neither a TextView nor a ViewGroup, so no font is applied.
        setFontFamily(findViewById(R.id.root_layout));
        this.mAlertDialog = new AlertDialog(this);
    }

    private void setFontFamily(View view) {
        try {
            if (view instanceof TextView) {
                CustomTypeface.getInstance().setFont(view);
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    setFontFamily(viewGroup.getChildAt(i));
                }
            }
        } catch (NullPointerException e) {
            Session.getInstance(this).restartApplication();
        }
    }

    protected void onResume() {
        Logger.print(TAG_CLASS, "onResume");
        super.onResume();
        this.mBus.register(this);
        // Only senders holding Constant.BROADCAST_PERMISSION can deliver to this receiver.
        registerReceiver(this.mListener, this.mFilter, Constant.BROADCAST_PERMISSION, null);
        // A pending reset flag restarts the application. The flag is then cleared so the next
        // resume does not restart again.
        if (Session.getInstance(this).isResetApp()) {
            Session.getInstance(this).restartApplication();
        }
        Session.getInstance(this).setResetApp(false);
    }

    protected void onPause() {
        Logger.print(TAG_CLASS, "onPause");
        super.onPause();
        unregisterReceiver(this.mListener);
        this.mBus.unregister(this);
    }

    public void onBackPressed() {
        Logger.print(TAG_CLASS, "onBackPressed");
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    protected void onDestroy() {
        Logger.print(TAG_CLASS, "onDestroy");
        super.onDestroy();
    }

    /**
     * Otto calls this for each News posted on mBus while the activity is registered, and shows its
     * title and message in the shared dialog.
     */
    @Subscribe
    public void showNewsAlert(News news) {
        this.mAlertDialog.show(news.getTitle(), news.getMessage());
    }
}
