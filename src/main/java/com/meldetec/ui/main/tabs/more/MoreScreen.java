/*
 * Shows the options screen as a grid of items backed by MoreAdapter, and handles a form for
 * manually saving a server address. onAttach stores the host activity, which onCreateView and the
 * receiver then depend on. onCreateView builds the five fixed items and binds them through
 * updateListView. Between onResume and onPause a broadcast receiver is registered: it can append a
 * test item, return to the new-alert tab, or refresh the grid. onPause unregisters the receiver,
 * removes the appended test item and hides the address form.
 */
package com.meldetec.ui.main.tabs.more;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.meldetec.basic.Session;
import com.meldetec.basic.pojo._MoreItem;
import com.meldetec.ui.common.BaseFragment;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.ui.main.tabs.alert.NewAlertScreen;
import com.meldetec.ui.main.tabs.more.adapter.MoreAdapter;
import com.meldetec.utils.Constant;
import com.meldetec.utils.LocationUtils;
import com.meldetec.utils.Logger;
import com.meldetec.utils.Preferences;
import com.meldetec.widgets.Header;

import java.util.ArrayList;
import java.util.List;

import library.customview.R;

public class MoreScreen extends BaseFragment {

	/** Nombre de la clase (para logs) */
	private static final String TAG_CLASS = MoreScreen.class.getSimpleName();
	
	/** Actividad contenedora */
	private Activity mActivity;
	
	/** Items de la pantalla */
	private static List<_MoreItem> mList;
	
	/** Adaptador del grid */
	private MoreAdapter mAdapter;
	
	/** GridView */
	private GridView mGridView;
	
	/** Layout para introducción manual para el servidor */
	private RelativeLayout addressServerLayout;
	/**
	 * Text field and button of the address form; the button's listener in onCreateView reads the
	 * field when it is clicked.
	 */
	private EditText addressServerText;
	private Button addressServeSaveButton;
	
	/** ULTIMOS CLICK */
	private long mLastClickTime = 0;

	/** Control de si se ha insertado o no el item de test */
	private boolean insert = false;

	/**
	 * Al reanudar la pantalla
	 */
	@Override
	public void onResume() {
		Logger.print(TAG_CLASS, "onResume");
		super.onResume();
		// From API 33 a receiver registered at runtime must declare whether it is exported, and
		// RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts. On older versions,
		// senders must hold Constant.BROADCAST_PERMISSION instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mActivity.registerReceiver(mListener, mFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mActivity.registerReceiver(mListener, mFilter, Constant.BROADCAST_PERMISSION, null);
		}

		// Rebinding here makes the adapter redraw its cells, so the unread-news marker is checked
		// again each time the screen comes back.
		updateListView();
	}

	/**
	 * Al pausar la pantalla eliminamos el item de test si se había insertado
	 */
	@Override
	public void onPause() {
		Logger.print(TAG_CLASS, "onPause");
		super.onPause();
		// Balances the registration done in onResume, so the receiver is only active while the
		// screen is resumed.
		mActivity.unregisterReceiver(mListener);

		// Reseteo de la variable
		if (insert) {
			// The receiver appends the test item at the end and the insert flag allows only one
			// append, so the last index is that item. For example, 5 base items plus the test item
			// gives a size of 6, and index 5 is removed.
			mList.remove(mList.size() - 1);
			insert = false;
		}
		
		// Ocultamos el layput de introducción de IP para el servidor
		addressServerLayout.setVisibility(View.GONE);
	}

	/**
	 * Al crear la vista
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Logs de seguimiento
		Logger.print(TAG_CLASS, "onCreateView");
		
		// Cargamos el layout
		mRootView = inflater.inflate(R.layout.screen_more, container, false);
		setFontFamily(mRootView);
		
		// Instanciación de variables
		mGridView = (GridView)mRootView.findViewById(R.id.gvItems);
		addressServerLayout = (RelativeLayout) mRootView.findViewById(R.id.addressServerLayout); 
		addressServerText = (EditText) mRootView.findViewById(R.id.addressServerText);
		addressServeSaveButton = (Button) mRootView.findViewById(R.id.addressServeSaveButton);
		
		// Paramos los servicios por si estuviesen activos
		if (Session.getInstance(mActivity).mModeAlert) {
			// Leaving alert mode clears the session flag and stops location updates, so no alert
			// tracking keeps running on this screen.
			Session.getInstance(mActivity).mModeAlert = false;
			LocationUtils.getInstance(mActivity).removeUpdates();
		}
		
		// Guardar IP del servidor
		addressServeSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Debounce check: a click is ignored unless at least Constant.CLICK_TIME has
				// passed on the monotonic elapsed clock since the last accepted click. Because
				// mLastClickTime starts at 0, the first click normally passes.
				if (SystemClock.elapsedRealtime() - mLastClickTime >= Constant.CLICK_TIME) {
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in addressServeSaveButton");
					// Empty input is ignored: nothing is saved and the activity stays open.
					if(!"".equals(addressServerText.getText().toString())){
						Preferences preferences = Preferences.getInstance(mActivity);
						// The fixed REST path is appended to whatever was typed, so "host:8443" is
						// stored as "host:8443/simascservices/rest/". The enrollment is then
						// cleared to an empty string, settings are saved, and the activity
						// finishes.
						preferences.mEditor.putString("com.alercops.preferences.ADDRESS_SERVER", addressServerText.getText().toString() + "/simascservices/rest/");
						Preferences.getInstance(mActivity).setEnrollment("");
						Preferences.getInstance(mActivity).saveSettings();
						mActivity.finish();
					}
					
				}
			}
		});
		
		// Cabecera
		Header mHeader = ((TabsScreen)mActivity).mHeader;
		// The host activity must be a TabsScreen, because its header is taken through that cast.
		mHeader.setTitle(getResources().getString(R.string.more_label));
		mHeader.setVisibility(View.VISIBLE);
		mHeader.showBack();
		
		// Lista de items
		mList = new ArrayList<_MoreItem>();
		// Each number is the id that MoreAdapter's click switch dispatches on: 3 profile, 0 user
		// guide, 4 FAQ, 1 legal notice, 5 news. The grid follows the order of the list, not the
		// ids. Id 2 is handled by the adapter but is not added here.
		mList.add(new _MoreItem(3, mActivity.getResources().getString(R.string.more_item_my_account), 	BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_more_my_acount)));
		mList.add(new _MoreItem(0, mActivity.getResources().getString(R.string.more_item_user_guide), 	BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_more_guide)));
		mList.add(new _MoreItem(4, mActivity.getResources().getString(R.string.more_item_faq), 			BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_more_faq)));
		mList.add(new _MoreItem(1, mActivity.getResources().getString(R.string.more_item_legal), 		BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_more_info)));
		mList.add(new _MoreItem(5, mActivity.getResources().getString(R.string.tab_news_label), 		BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_alerta_news_on)));
		
		// The grid has no adapter yet after inflation, so this call takes the branch that attaches
		// one.
		updateListView();		
		return mRootView;
	}

	/**
	 * Al asignar la actividad contenedora
	 */
	@Override
	public void onAttach(Activity activity) {
		Logger.print(TAG_CLASS, "onAttach");
		super.onAttach(activity);
		// Stored before onCreateView runs; every later use of mActivity in this class relies on
		// it.
		mActivity = activity;
	}

	/**
	 * Al eliminar la actividad contenedora
	 */
	@Override
	public void onDetach() {
		Logger.print(TAG_CLASS, "onDetach");
		super.onDetach();
	}
	
	/**
	 * Actualización de la vista
	 */
	private void updateListView(){
		
		// Log de seguimiento
		Logger.print(TAG_CLASS, "updateListView");
		
		// First bind: the adapter is created only if none exists, then attached to the grid. Later
		// calls point the adapter at the list this screen currently holds and ask the grid to
		// redraw.
		if(mGridView.getAdapter() == null){
			if(mAdapter == null) mAdapter = new MoreAdapter(mActivity, mList);
			mGridView.setAdapter(mAdapter);
		}else{
			Logger.print(MoreAdapter.TAG_CLASS, "updateContent");
			mAdapter.mList = mList;
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Listener de la pantalla
	 */
	private final BroadcastReceiver mListener = new BroadcastReceiver() {
		
		public final void onReceive(Context context, Intent intent) {
			
			// Recuperamos la acción
			final String action = intent.getAction();
			Logger.print(TAG_CLASS, "handleBroadcast - action : " + action);
			
			// Chequeamos que tipo de intent es el que envia
			if (action.equals("com.meldetec.action.HUEVO_PASCUA") && !insert) {
				mList.add(new _MoreItem(999, "TEST - CREACION MASIVA DE ALERTAS", BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_more_test)));
				insert = true;
				updateListView();
			}

			// Back press re-enables the tabs, selects the new-alert tab and puts a fresh
			// NewAlertScreen into it.
			if (action.equals("com.meldetec.action.BACK_PRESSED")) {
				((TabsScreen)mActivity).enableTabs();
				((TabsScreen)mActivity).setTab(TabsScreen.LabelTabs.NEW_ALERT);
				((TabsScreen)mActivity).changeViewTabSelected(TabsScreen.LabelTabs.NEW_ALERT.label, true);
				((TabsScreen)mActivity).setFragmentInTabInfo(TabsScreen.LabelTabs.NEW_ALERT.label, NewAlertScreen.newInstance(), true);
			}
			else if(action.equals("com.meldetec.action.UPDATE_NEWS_MORE_MENU")){
				// Redraws the cells so the news cell queries the database again for unread items.
				updateListView();
			}
		}
	};

	/**
	 * Filtro de la pantalla
	 */
	private final IntentFilter mFilter = new IntentFilter() {
		{
			// Prioridad 
			setPriority(1);
			
			// Accciones a las que escucha el filtro
			addAction("com.meldetec.action.HUEVO_PASCUA");
			// These three actions are exactly the ones onReceive checks. Priority 1 affects
			// ordering only for ordered broadcasts.
			addAction("com.meldetec.action.BACK_PRESSED");
			addAction("com.meldetec.action.UPDATE_NEWS_MORE_MENU");
		}
	};
}
