/*
 * Turns a list of option items into grid cells and carries out the action of each item when it is
 * tapped. getView reuses cells through a ViewHolder, applies the custom font, and for the news
 * item (id 5) queries the database to show an unread marker. Taps are debounced through one
 * adapter-wide timestamp and dispatched on the item id, opening screens or dialogs. Id 999
 * schedules, for every tree node with a non-zero alert code, a main-thread task that builds an
 * encrypted create-alert request with random coordinates and branches and sends it on its own
 * thread. The counter mCount tracks these pending tasks and restores the cell when it reaches
 * zero.
 */
package com.meldetec.ui.main.tabs.more.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.app.MeldeTec;
import com.meldetec.basic.Session;
import com.meldetec.basic.pojo._MoreItem;
import com.meldetec.basic.pojo._Tree;
import com.meldetec.orm.DBManager;
import com.meldetec.orm.dao.News;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.ui.more_options.faq.FaqScreen;
import com.meldetec.ui.more_options.news.NewsScreen;
import com.meldetec.ui.more_options.user_guide.UserGuideScreen;
import com.meldetec.ui.more_options.user_profile.UserProfileScreen;
import com.meldetec.utils.Constant;
import com.meldetec.utils.CustomTypeface;
import com.meldetec.utils.Enums;
import com.meldetec.utils.LocationUtils;
import com.meldetec.utils.Logger;
import com.meldetec.utils.Preferences;
import com.meldetec.utils.Utils;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.HttpsConnection;
import com.meldetec.web_service.ServiceRequest;
import com.meldetec.web_service.WebServices;
import com.meldetec.web_service.request.RestResultAlertsHARequest;
import com.meldetec.widgets.AlertDialog;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import library.customview.R;

/**
 * Cells are built only from mList, which MoreScreen may replace from outside before calling
 * notifyDataSetChanged.
 */
public  final class MoreAdapter extends BaseAdapter {
	
	/** Nombre de la clase (para logs) */
	public static final String TAG_CLASS = MoreAdapter.class.getSimpleName();
	
	/** Lista de opciones */
	public List<_MoreItem> mList;
	
	/** Layout inflater */
	private LayoutInflater mInflater;
	
	/** Alert dialog */
	private AlertDialog mAlertDialog;
	
	/** Context */
	final Context mContext;
	
	/** Actividad contenedora */
	private Activity mActivity;

	/** Cronometro para los clicks */
	private long mLastClickTime = 0;
	
	/** Numero de alertas creadas */
	int numAlertCreated = 0;
	
	/** Numero de alertas para crear */
	int mCount = 0;

	/**
	 * Constructor
	 * @param activity
	 * @param optionList
	 */
	public MoreAdapter(Activity activity, List<_MoreItem> optionList){
		Logger.print(TAG_CLASS, "constructor");
		mActivity = activity;
		mContext = activity;
		mList = optionList;
		mAlertDialog = new AlertDialog(mActivity);
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		// The count follows the current list, so an item appended by MoreScreen shows up after the
		// next notify.
		return mList.size();
	}

	public Object getItem(int position) {		
		// Returns the position index itself rather than the item object.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Walks the view tree recursively and applies the custom typeface to every TextView. A
	 * NullPointerException during this walk restarts the application through Session.
	 */
	private void setFontFamily(View mView){
		try {
			if(mView instanceof TextView){
				CustomTypeface customTypeface = CustomTypeface.getInstance();
				customTypeface.setFont(mView);
			}else if( mView instanceof ViewGroup){
				ViewGroup vg = (ViewGroup)mView;
				for(int i = 0; i < vg.getChildCount(); i++){
					setFontFamily(vg.getChildAt(i));
				}
			}
		} catch (NullPointerException e) {
			Session.getInstance(mContext).restartApplication();
		}
	}
	
	public final View getView(final int position, View convertView, ViewGroup parent) {
		
		// Cargamos el item
		final _MoreItem item = mList.get(position);
		
		// Log de seguimiento
		Logger.print(TAG_CLASS, "getView - item " + item.title);
		
		// Declaramos el holder
		final ViewHolder holder;

		// Si la referencia es nula se crea la vista
		if(convertView == null){

			// Cargamos el layout de la celda de titulo
			convertView = mInflater.inflate(R.layout.item_more, parent, false);

			// Seteamos el holder
			holder = new ViewHolder();
			// Requires the root of item_more to be a RelativeLayout; the holder caches its child
			// views so that recycled cells skip the lookups.
			holder.rootView = (RelativeLayout)convertView;
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.icon = (ImageView)convertView.findViewById(R.id.icon);
			holder.alert = (ImageView)convertView.findViewById(R.id.alerta);
			convertView.setTag(holder);
			
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// The font is applied on every bind, for new and recycled cells alike.
		setFontFamily(holder.rootView);
		
		/*
		 * Seteamos la vista.
		 */
		holder.title.setText(item.title);
		holder.icon.setImageBitmap(item.icon);
		// Reset on every bind, because a recycled cell may still show the marker from a previous
		// news cell.
		holder.alert.setVisibility(View.GONE);
		
		// Si nos encontramos en el apartado de News veremos si tenemos alguna noticia sin leer...
		if (item.id == 5) {
			
			// The default description is the plain title. If there is unread news, the more_n_news
			// text is put in front of it.
			holder.rootView.setContentDescription(item.title);
			
			// The database is queried each time the news cell is bound. The loop stops at the
			// first entry whose read is 0, so one unread item is enough to show the marker.
			List<News> newsList = DBManager.get().getAllNewsDB();
			
			if(newsList != null && newsList.size() > 0){
				for(News news:newsList){
					if(news.read == 0){
						
						holder.alert.setVisibility(View.VISIBLE);
						holder.rootView.setContentDescription(mActivity.getResources().getString(R.string.more_n_news) + item.title);
						
						// Cortamos el bulce
						break;
					}
				}
			}
		}
		
		// Seteamos la acción al pulsar encima de una celda de la lista
		holder.rootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// mLastClickTime belongs to the adapter, so the debounce window is shared across
				// all cells, not kept per cell.
				if (SystemClock.elapsedRealtime() - mLastClickTime >= Constant.CLICK_TIME) {
					mLastClickTime = SystemClock.elapsedRealtime();
					
					Logger.print(TAG_CLASS, "getView - click in " + item.title);
					
					// Ids come from the list MoreScreen builds; an id with no case here does
					// nothing on tap.
					switch (item.id) {
						case 0: // Guía de usuario
							mContext.startActivity(new Intent(mContext, UserGuideScreen.class));
	                        ((Activity) mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	                        break;
						case 1: // Aviso legal
							mAlertDialog.showLegal(mActivity);
							break;
						// This case casts mContext to TabsScreen, so it needs that activity as the
						// host.
						case 2: // Salir de la aplicación
							mAlertDialog.showTwoButton(
									(TabsScreen)mContext,
									mContext.getResources().getString(R.string.more_item_logout), 
									mContext.getResources().getString(R.string.more_logout_warn), 
									AlertDialog.AlertType.LOGOUT);
							break;
						case 3: // Perfil de usuario
							mContext.startActivity(new Intent(mContext, UserProfileScreen.class));
	                        ((Activity) mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	                        break;
						case 4: // Preguntas frecuentes
							mContext.startActivity(new Intent(mContext, FaqScreen.class));
	                        ((Activity) mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	                        break;
	                        
						case 5: // Noticias
							mContext.startActivity(new Intent(mContext, NewsScreen.class));
	                        ((Activity) mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	                        break;
						case 999: // Crear vista con varias alertas
							// Cambiamos el texto y desactivamos el item
							item.title = "Enviando Alertas, Espere...";
							holder.title.setText(item.title);
							holder.rootView.setEnabled(false);
							notifyDataSetChanged();
							
							// LOG
							Logger.print(Logger.Type.VERBOSE, TAG_CLASS, "testCreateAlert init");
							
							// Variable
							List<_Tree> listAlarm = new ArrayList<_Tree>();

							// Collects tree nodes from levels 0 to 3 into one list; a level that
							// returns null adds nothing.
							DBManager manager = DBManager.get();
							List<_Tree> tree;
							tree = manager.getTreeListByLevelDB(0);
							if(tree != null)listAlarm.addAll(tree);
							tree = manager.getTreeListByLevelDB(1);
							if(tree != null)listAlarm.addAll(tree);
							tree = manager.getTreeListByLevelDB(2);
							if(tree != null)listAlarm.addAll(tree);
							tree = manager.getTreeListByLevelDB(3);
							if(tree != null)listAlarm.addAll(tree);
							
							mCount = 0;
							numAlertCreated = 0;
							
							for(final _Tree tree2:listAlarm){
								// Only nodes with a non-zero alert code are sent. mCount counts
								// the scheduled tasks: with 3 such nodes it reaches 3, and the
								// third task to run brings it to 0.
								if(tree2.alertCode != 0L){
									// Una alerta más pendiente de enviar
									mCount++;
									// The Handler is bound to the thread handling the click, so
									// every task runs later on that thread, one at a time. The
									// whole loop finishes before any task runs, so mCount reaches
									// its full value before the first decrement.
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											
											// Comprobar la ubicación actual	
											if (LocationUtils.getInstance(mContext).isCurrentLocationValid(mContext)) {
												
												// Request
												final RestResultAlertsHARequest request = new RestResultAlertsHARequest();
												// Every request field passes through
												// Encrypt.ecryptAES before it is set.
												request.language = Encrypt.ecryptAES(Enums.Languages.fromIsoCode(Utils.getLangage().isoCode).code);
												// Alertas
												request.enrollment = Encrypt.ecryptAES(Preferences.getInstance(mContext).getEnrollment());
												request.codAlarm = Encrypt.ecryptAES(Long.toString(tree2.alertCode));
												// The accuracy is truncated by the int cast, so 12.7
												// is sent as "12".
												request.errorPos = Encrypt.ecryptAES(Integer.toString((int) LocationUtils.getInstance(mContext).mCurrentLocation.getAccuracy()));

												// Lat y Long 
												double longRand = Utils.randDouble(-3.846695, -3.868649);
												double latRand = Utils.randDouble(40.483137, 40.488842);
												request.latitude = Encrypt.ecryptAES(Double.toString(latRand));
												request.longitude = Encrypt.ecryptAES(Double.toString(longRand));
												
												// Generación de ramas aleatorias (de 0 a 7 obligatorio y de 9 a 17 opcional
												Integer level0Rand = Utils.randInt(0, 7);
												// Draws 0 and 7 are replaced by 22 and 8, so a draw
												// of 0 sends 22 and a draw of 3 sends 3.
												if (level0Rand == 0) level0Rand = 22;
												if (level0Rand == 7) level0Rand = 8;
												
												Integer level1Rand 	= Utils.randInt(9, 17);
												// A draw of 9 means level 1 is left out; 10 to 17
												// are sent as drawn.
												if (level1Rand == 9) level1Rand = null;
												
												Integer level2Rand 	= Utils.randInt(0, 4);
												// Maps an index to a level-2 code; index 4 leaves
												// the level out. The switch at 531 does the same for
												// level 3 with its own codes.
												switch (level2Rand) {
													case 0: level2Rand = 18; break;
													case 1: level2Rand = 19; break;
													case 2: level2Rand = 23; break;
													case 3: level2Rand = 24; break;
													case 4: level2Rand = null; break;
												}
												
												Integer level3Rand 	= Utils.randInt(0, 4);
												switch (level3Rand) {
													case 0: level3Rand = 20; break;
													case 1: level3Rand = 21; break;
													case 2: level3Rand = 25; break;
													case 3: level3Rand = 26; break;
													case 4: level3Rand = null; break;
												}
												
												request.level0 = Encrypt.ecryptAES(Integer.toString(level0Rand));
												// Levels left out stay null instead of being
												// encrypted.
												request.level1 = level1Rand == null ? null : Encrypt.ecryptAES(Integer.toString(level1Rand));
												request.level2 = level2Rand == null ? null : Encrypt.ecryptAES(Integer.toString(level2Rand));
												request.level3 = level3Rand == null ? null : Encrypt.ecryptAES(Integer.toString(level3Rand));
												
												// Dirrecion
												String address = LocationUtils.getInstance(mContext).getAdress(latRand, longRand);
												request.address = Encrypt.ecryptAES(address);

												// Inciamos el thread
												new Thread(new Runnable() {
													public void run() {

														// Creamos el request	
														Looper.prepare();
														HttpsConnection<ServiceRequest> httpsConnection = new HttpsConnection<ServiceRequest>();
														try {

															// Logs de seguimiento
															final int num;
															// Sender threads can run at the same time, so the
															// increment is locked on the adapter to give each
															// log line its own number.
															synchronized (MoreAdapter.this) {
																num = ++numAlertCreated;
															}
															Logger.print(TAG_CLASS, num + " - Envio de alerta: " + tree2.alertCode);
															
															// Conexión
															httpsConnection.executeHttps(
																	request, 
																	mContext, 
																	WebServices.Service.CREATE_ALERT);
															
														} catch (CertificateException e) {
															// A certificate error is only printed; the countdown
															// below still runs on the main thread whatever the
															// outcome of the send.
															e.printStackTrace();
														}
													}
												}).start();
											}

											// Contador
											mCount--;

											// The last task to run restores the original test
											// title and re-enables the cell.
											if (mCount <= 0) {
												Logger.print(Logger.Type.VERBOSE, TAG_CLASS, "testCreateAlert end");
												
												// Modificación de la celda
												item.title = "TEST - CREACION MASIVA DE ALERTAS";
												holder.rootView.setEnabled(true);
												notifyDataSetChanged();
											}
										}
									}, 10);
								}
							}

							// Resets the log numbering right after scheduling; no task has run
							// yet, so the sends are numbered from 1.
							numAlertCreated = 0;
							break;
					}
				}
			}
		});
		
		// Retornamos la vista
		return convertView;
	}

	/*-------------------------------------------*
	 * SUBCLASS
	 *-------------------------------------------*/

	/**
	 * Clase estatica view holder
	 */
	static final class ViewHolder {
		/**
		 * Child views cached once per inflated cell and stored in the cell's tag.
		 */
		ImageView icon;
		ImageView alert;
		RelativeLayout rootView;
		TextView title;
	}
}
