/*
 * Runs the first page of new-user registration. It collects the document type and ID, the password
 * twice, and the country code and phone number twice. The button-styled pickers open a menu
 * through mAlertDialog, and the chosen item comes back as a SPINNER_CHANGE broadcast that
 * handleBroadcast applies, with mPressRemember telling which country button asked. Next runs
 * checkFields, then saveUserData writes the values, mostly encrypted, into the shared _UserData
 * singleton and opens NewUserP2Screen. onResume reads that singleton back to refill the fields,
 * and the receiver is only registered between onResume and onPause, so broadcasts are handled only
 * while this screen is in front.
 */
package com.meldetec.ui.user.create_user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.meldetec.basic.pojo._SpinnerItem;
import com.meldetec.basic.pojo._SpinnerItem.SpinnerType;
import com.meldetec.basic.pojo._UserData;
import com.meldetec.ui.HelpScreen;
import com.meldetec.ui.common.BaseActivity;
import com.meldetec.ui.unused.LoginScreen;
import com.meldetec.utils.Constant;
import com.meldetec.utils.Enums;
import com.meldetec.utils.Logger;
import com.meldetec.utils.Utils;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.widgets.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import library.customview.R;

public class NewUserP1Screen extends BaseActivity {
	/**
	 * Tag passed to every Logger.print call in this class.
	 */
	static final String TAG_CLASS = NewUserP1Screen.class.getSimpleName();
	
	/**
	 * Its visible text is the display label of the chosen document type; checkFields and
	 * saveUserData turn that label back into an enum with Enums.DocumentType.from, so the text
	 * must match an enum label.
	 */
	Button mDocumentTypeSpinner;
	EditText mIdDocument;
	EditText mPassword;
	EditText mRememberPassword;
	/**
	 * Holds only the country label cut after its first ")", and saveUserData resolves that
	 * shortened text through Enums.CountryCode.from.
	 */
	Button mCountryCode;
	EditText mPhone;

	Button mCountryCodeRemember;
	EditText mPhoneRemember;
	private Button mHelp;
	private Button mNext;
	
	/**
	 * One timestamp shared by every debounced button, in SystemClock.elapsedRealtime milliseconds,
	 * so an accepted tap on any button blocks taps on all of them for Constant.CLICK_TIME.
	 */
	long mLastClickTime = 0;
	
	/**
	 * Set by the two country buttons and read when the selection broadcast arrives, to decide
	 * which button receives the chosen code.
	 */
	boolean mPressRemember = false;
	
	/**
	 * Menu items for the pickers, where mSelected marks the current choice; the two country lists
	 * are separate so each menu keeps its own selection.
	 */
	List<_SpinnerItem> mDocumentTypeList = new ArrayList<_SpinnerItem>();
	List<_SpinnerItem> mCountryCodeList = new ArrayList<_SpinnerItem>();
	List<_SpinnerItem> mCountryCodeListRemember = new ArrayList<_SpinnerItem>();

	/**
	 * Receiver for the broadcasts
	 * 
	 */
	private final BroadcastReceiver mListener = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Handed to handleBroadcast so the same logic runs for every action in mFilter.
			handleBroadcast(intent);
		}
	};
	/**
	 * Specify the action to listen on the method onResume
	 * 
	 */
	private final IntentFilter mFilter = new IntentFilter() {
		{
			// Priority only affects ordering among receivers of ordered broadcasts.
			setPriority(1);
			addAction("com.meldetec.action.SPINNER_CHANGE");
			addAction("com.meldetec.action.BLOCK_USER");
		}
	};
	
	/**
	 * Action to do when receive a broadcast
	 * 
	 * @param intent
	 */
	void handleBroadcast(Intent intent) {
		String action = intent.getAction();
		Logger.print(TAG_CLASS, "handleBroadcast - action " + action);
		
		if (action.equals("com.meldetec.action.SPINNER_CHANGE")) {
			// Closes the picker menu before the chosen item is applied.
			mAlertDialog.dismiss();
			Bundle extras = intent.getExtras();
			_SpinnerItem item = (_SpinnerItem) extras.getSerializable("com.meldetec.intent.extra.SPINNER_ITEM_OBJECT");
			
			// The item type tells which picker sent it; types other than the two below are
			// ignored.
			switch (item.mType) {
				case DOCUMENT_TYPE:
					mDocumentTypeSpinner.setText(item.mText);
						break;
				case COUNTRY_CODE:	
						// A label such as "(X) Name" is cut at the first ")" and the bracket
						// re-added, giving "(X)", the same form initSpinners and onResume put on
						// these buttons.
						if(!mPressRemember)
							mCountryCode.setText(item.mText.split("\\)")[0] + ")");
						else
							mCountryCodeRemember.setText(item.mText.split("\\)")[0] + ")");
						// Reset so a later selection goes to the main country button unless the
						// remember button is tapped again.
						mPressRemember = false;
						break;
				default:
						break;
			}
		/** Blocked user: return to the login screen */
		} else if (action.equals("com.meldetec.action.BLOCK_USER")) {
			Logger.print(TAG_CLASS, "startLogin");
			Intent intentAux = new Intent(NewUserP1Screen.this, LoginScreen.class);
			// CLEAR_TASK with NEW_TASK removes this screen and the rest of its task, so Back
			// cannot return to registration.
			intentAux.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intentAux);
			finish();
		}
	}
	
	/**
	 * Save the data that the user introduce in the _UserData object
	 * 
	 */
	void saveUserData() {
		// Singleton shared with onResume and the following screens; each field is overwritten on
		// every call.
		_UserData myUserData = _UserData.getInstance();

		/** Document type encrypt AES */
		myUserData.documentType = Encrypt.ecryptAES(Enums.DocumentType.from(this, mDocumentTypeSpinner.getText().toString()).code);

		/** Document id encrypt AES */
		myUserData.documentID = Encrypt.ecryptAES(mIdDocument.getText().toString().toUpperCase().trim());

		/** Password encrypt MD5 */
		myUserData.password = Encrypt.ecryptMD5(mPassword.getText().toString());
		
		/** Password remember */
		myUserData.passwordConfirm = mRememberPassword.getText().toString();
		// The plain password is kept next to its MD5 hash because onResume needs to refill the
		// password box, and a hash cannot be turned back into text.
		myUserData.passClear = mPassword.getText().toString();
		
		/** Complete phone encrypt AES */
		myUserData.countryCode = Encrypt.ecryptAES(Enums.CountryCode.from(this, mCountryCode.getText().toString()).id);
		
		// The confirm country code is stored separately, so onResume can restore the remember
		// button on its own.
		myUserData.countryCodeConfirm = Encrypt.ecryptAES(Enums.CountryCode.from(this, mCountryCodeRemember.getText().toString()).id);

		myUserData.phone = Encrypt.ecryptAES(mPhone.getText().toString().trim());
		
		myUserData.phoneConfirm = Encrypt.ecryptAES(mPhoneRemember.getText().toString().trim());
	}
	
	/**
	 * Check that all fields are completed correctly
	 * 
	 * @return true, if success. Otherwise false
	 */
	boolean checkFields() {
		// Checks run in a fixed order and stop at the first failure, each dismissing any open
		// dialog before showing its own message, so the user sees one error at a time.
		Logger.print(TAG_CLASS, "checkFields");
		/** Check type document */
		if (Enums.DocumentType.from(this, mDocumentTypeSpinner.getText().toString()) == Enums.DocumentType.NO_VALUE) {
			mAlertDialog.dismiss();
			mAlertDialog.show(getResources().getString(R.string.alertDialog_title_default).toString(),
							  getResources().getString(R.string.alertDialog_document_type_error_text).toString());
			Logger.print(TAG_CLASS, "Fail type id document");
			return false;
			
		/** Check document id */
		} else if (Enums.DocumentType.from(this, mDocumentTypeSpinner.getText().toString()) != Enums.DocumentType.PASSPORT) {
			if (Enums.DocumentType.from(this, mDocumentTypeSpinner.getText().toString()) == Enums.DocumentType.DNI
					&& mIdDocument.getText().toString().trim().length() != 9) {
			   mAlertDialog.dismiss();
					mAlertDialog.show(getResources().getString(R.string.alertDialog_title_default) .toString(),
									  getResources().getString(R.string.alertDialog_id_hv_incorrect_text) .toString());
					Logger.print(TAG_CLASS, "Fail id document");
					return false;
			}
			
			/** Check if is a DNI or NIE format */
			if (!Utils.isNifNie(mIdDocument.getText().toString().trim())) {
				mAlertDialog.dismiss();
				mAlertDialog.show(getResources().getString(R.string.alertDialog_title_default) .toString(),
								  getResources().getString(R.string.alertDialog_id_hv_incorrect_text) .toString());
				Logger.print(TAG_CLASS, "Fail id document");
				return false;
			} 
			/** Check passport */
		} else if ("".equals(mIdDocument.getText().toString().trim())
				|| mIdDocument.getText().toString().trim().contains("server") 
				|| mIdDocument.getText().toString().trim().contains(" ")) {
			mAlertDialog.dismiss();
			mAlertDialog.show(getResources().getString(R.string.alertDialog_title_default) .toString(),
					getResources().getString(R.string.alertDialog_idPassport_incorrect_text) .toString());
			Logger.print(TAG_CLASS, "Fail id document");
			return false;
		}

		// The password must pass Utils.checkPassword and must not equal the document ID, both
		// compared after trimming.
		if(!(Utils.checkPassword(mPassword.getText().toString().trim())) ||
				(mPassword.getText().toString().trim()).equals(mIdDocument.getText().toString().trim())) {
			mAlertDialog.dismiss();
			mAlertDialog.show(getResources().getString(R.string.alertDialog_title_default) .toString(),
					getResources().getString(R.string.alertDialog_password_incorrect_text) .toString());
			Logger.print(TAG_CLASS, "Fail password");
			return false;
		}
		
		// The confirmation is compared trimmed, so a trailing space typed in either box does not
		// cause a mismatch.
		if(!(mRememberPassword.getText().toString().trim()).equals(mPassword.getText().toString().trim())) {
			mAlertDialog.dismiss();
			mAlertDialog.show(getResources().getString(R.string.alertDialog_title_default) .toString(),
					getResources().getString(R.string.alertDialog_remember_password_incorrect_text) .toString());
			Logger.print(TAG_CLASS, "Fail remember password");
			return false;
		}
		
		// Compares the shortened button texts, so both buttons must show the same "(...)" prefix.
		if(!mCountryCodeRemember.getText().toString().equals(mCountryCode.getText().toString())) {
			mAlertDialog.dismiss();
			mAlertDialog.show(getResources().getString(R.string.alertDialog_title_default).toString(),
					getResources().getString(R.string.alertDialog_country_code_failt_text) .toString());
			Logger.print(TAG_CLASS, "Fail Contry Code");
			return false;
		}
		
		/** Check phone */
		if ("".equals(mPhone.getText().toString().trim()) || 
				!Utils.checkPhoneNumber(mPhone.getText().toString().trim())) {
			mAlertDialog.dismiss();
				mAlertDialog.show(getResources().getString(R.string.alertDialog_title_default) .toString(),
								  getResources().getString(R.string.alertDialog_valid_mobile_incorrect_text) .toString());
			Logger.print(TAG_CLASS, "Fail phone");
			return false;
		}
		
		// The confirm phone must equal the main phone after trimming both.
		if(!mPhone.getText().toString().trim().equals(mPhoneRemember.getText().toString().trim())) {
			mAlertDialog.dismiss();
			mAlertDialog.show(getResources().getString(R.string.alertDialog_title_default) .toString(),
					getResources().getString(R.string.alertDialog_remember_valid_mobile_incorrect_text) .toString());
			Logger.print(TAG_CLASS, "Fail phone");
			return false;
		}
		
		
		return true;
		
	}
	
	
	/**
	 * Open the next activity with a slide animation
	 * 
	 */
	void openNextScreen() {
		// NewUserP2Screen reads the data through the _UserData singleton that saveUserData has
		// just filled.
		Intent intent = new Intent(NewUserP1Screen.this, NewUserP2Screen.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	/**
	 * Set up the views and their listeners
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.print(TAG_CLASS, "onCreate");
		// The layout must be set before the findViewById calls below, or they would find no views.
		setContentView(R.layout.new_user_p1_activity);
		super.onCreate(savedInstanceState);
		Header cabecero = (Header) findViewById(R.id.new_user_1_header);
		cabecero.showBack();
		mDocumentTypeSpinner = (Button) findViewById(R.id.type_id_document_spinner);
		mIdDocument = (EditText) findViewById(R.id.id_document_edittext);
		mPassword = (EditText) findViewById(R.id.password_edittext);
		mRememberPassword = (EditText) findViewById(R.id.remember_password_edittext);
		mCountryCode = (Button) findViewById(R.id.country_code_spinner_predefined);
		mPhone = (EditText) findViewById(R.id.phone_edittext);
		mCountryCodeRemember = (Button) findViewById(R.id.country_code_spinner_predefined_remember);
		mPhoneRemember = (EditText) findViewById(R.id.phone_remember_edittext);
		mHelp = (Button) findViewById(R.id.help_button);
		mNext = (Button) findViewById(R.id.next_button);

		//Descripcion puntual de inputs
		mCountryCode.setContentDescription(mCountryCode.getText().toString()+" "+getString(R.string.type_id_document_description));
		mCountryCodeRemember.setContentDescription(mCountryCodeRemember.getText().toString()+" "+getString(R.string.type_id_document_description));
		
		/** Initialize the spinners */
		initSpinners();

		/** Listener when the user touch into mCountryCode */
		mCountryCode.setOnClickListener(new View.OnClickListener() {
			
			/**
			 * Listener for the events on a view enabled with touch
			 * 
			 * @param view
			 *            View that is clicked
			 */
			@Override
			public void onClick(View view) {

				// Taps within Constant.CLICK_TIME of the last accepted tap are ignored, which
				// stops a double tap from opening two menus.
				if((SystemClock.elapsedRealtime() - mLastClickTime) >= Constant.CLICK_TIME) {
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in mCountryCode");
					mAlertDialog.showSpinnerMenu(getResources().getString(R.string.country_code_spinner) ,
							mCountryCodeList, false);
					// Clears the flag so the broadcast for this menu updates the main country
					// button.
					mPressRemember = false;
				}
			}
		});

		/** Listener when the user touch into mCountryCodeRemember */
		mCountryCodeRemember.setOnClickListener(new View.OnClickListener() {
			
			/**
			 * Listener for the events on a view enabled with touch
			 * 
			 * @param view
			 *            View that is clicked
			 */
			@Override
			public void onClick(View view) {

				if((SystemClock.elapsedRealtime() - mLastClickTime) >= Constant.CLICK_TIME) {
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in mCountryCode");
					mAlertDialog.showSpinnerMenu(getResources().getString(R.string.country_code_spinner) ,
							mCountryCodeListRemember, false);
					// Routes the next COUNTRY_CODE broadcast to the remember button.
					mPressRemember = true;
				}
			}
		});

		/** Listener when the user touch into mDocumentTypeSpinner */
		mDocumentTypeSpinner.setOnClickListener(new View.OnClickListener() {
			
			/**
			 * Listener for the events on a view enabled with touch
			 * 
			 * @param view
			 *            View that is clicked
			 */
			@Override
			public void onClick(View view) {
				
				if((SystemClock.elapsedRealtime() - mLastClickTime) >= Constant.CLICK_TIME) {
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in mDocumentTypeSpinner");
					mAlertDialog.showSpinnerMenu(getResources().getString(R.string.documentTypeSpinner_default_text) ,
							mDocumentTypeList, false);
				}
			}
		});
		
		/** Listener when the user touch into mHelp */
		mHelp.setOnClickListener(new View.OnClickListener() {
			
			/**
			 * Listener for the events on a view enabled with touch
			 * 
			 * @param view
			 *            View that is clicked
			 */
			@Override
			public void onClick(View view) {
				
				if((SystemClock.elapsedRealtime() - mLastClickTime) >= Constant.CLICK_TIME) {
					mLastClickTime = SystemClock.elapsedRealtime();
					// Saves the entries without validating them, so onResume can refill the form
					// when the user comes back from the help screen.
					saveUserData();
					Intent intent = new Intent(NewUserP1Screen.this, HelpScreen.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		});

		/** Listener when the user touch into mNext */
		mNext.setOnClickListener(new View.OnClickListener() {
			
			/**
			 * Listener for the events on a view enabled with touch
			 * 
			 * @param view
			 *            View that is clicked
			 */
			@Override
			public void onClick(View view) {
				
				if((SystemClock.elapsedRealtime() - mLastClickTime) >= Constant.CLICK_TIME) {
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in send");
					// Data is saved and the next screen opened only when every check in
					// checkFields passes.
					if (checkFields()) {
						saveUserData();
						openNextScreen();
					}
				}

			}
		});
		/** Initial focus setting */
		findViewById(R.id.new_user_1_header).requestFocus();
	}

	/**
	 * Register the listeners and restore the saved user data
	 * 
	 */
	@Override
	protected void onResume() {
		Logger.print(TAG_CLASS, "onResume");
		super.onResume();
		/** Register broadcast */
		registerReceiver(mListener, mFilter, Constant.BROADCAST_PERMISSION, null);
		
		// The form is restored only after saveUserData has stored a non-empty document ID in the
		// singleton; otherwise the defaults from initSpinners stay.
		if(_UserData.getInstance().documentID != null && !"".equals(_UserData.getInstance().documentID)) {
			_UserData dataAux = _UserData.getInstance();
			
			mIdDocument.setText(Encrypt.decryptAES(dataAux.documentID));
			
			String idAux = Encrypt.decryptAES(dataAux.documentType); 
			// Marks only the item whose code equals the decrypted stored type, so the menu opens
			// with the saved choice checked.
			for (int i = 0; i < mDocumentTypeList.size(); i++) {
				if(mDocumentTypeList.get(i).mId.equals(idAux)) {
					mDocumentTypeList.get(i).mSelected = true;
				} else {
					mDocumentTypeList.get(i).mSelected = false;
				}
			}
			mDocumentTypeSpinner.setText(Enums.DocumentType.fromByID(idAux).getText(this));
			
			mPassword.setText(dataAux.passClear);
			mRememberPassword.setText(dataAux.passwordConfirm);
			// idAux is reused for the main country ID and is also needed by the selection loop
			// below.
			idAux = Encrypt.decryptAES(dataAux.countryCode);
			// fromByID maps the stored ID back to its label, which is shortened the same way as in
			// handleBroadcast.
			mCountryCode.setText(Enums.CountryCode.fromByID(idAux).getText(NewUserP1Screen.this).split("\\)")[0] + ")");

			String idAux2 = Encrypt.decryptAES(dataAux.countryCodeConfirm);
			mCountryCodeRemember.setText(Enums.CountryCode.fromByID(idAux2).getText(NewUserP1Screen.this).split("\\)")[0] + ")");
			
			/** Initialize the spinners with country data */
			for (int i = 0; i < mCountryCodeList.size(); i++) {
				if(mCountryCodeList.get(i).mId.equals(idAux)) {
					mCountryCodeList.get(i).mSelected = true;
				} else {
					mCountryCodeList.get(i).mSelected = false;
				}
			}
			
			// The bound comes from mCountryCodeList while the remember list is indexed;
			// initSpinners builds both from the same enum values with the same NO_VALUE filter, so
			// their sizes are equal.
			for (int i = 0; i < mCountryCodeList.size(); i++) {
				if(mCountryCodeList.get(i).mId.equals(idAux2)) {
					mCountryCodeListRemember.get(i).mSelected = true;
				} else {
					mCountryCodeListRemember.get(i).mSelected = false;
				}
			}
			
			// The phones are decrypted straight into the boxes, undoing the encryption applied in
			// saveUserData.
			mPhone.setText(Encrypt.decryptAES(dataAux.phone));
			mPhoneRemember.setText(Encrypt.decryptAES(dataAux.phoneConfirm));
		}
	}

	/**
	 * Remove the listeners
	 * 
	 */
	@Override
	protected void onPause() {
		Logger.print(TAG_CLASS, "onPause");
		super.onPause();
		/** Unregister broadcast */
		unregisterReceiver(mListener);
	}

	/**
	 * Initialize the spinners
	 * 
	 */
	private void initSpinners() {
		/** Initialize the document type spinner */
		for (Enums.DocumentType item : Arrays.asList(Enums.DocumentType.values())) {
			// NO_VALUE is left out of the menu, so checkFields can treat it as "nothing chosen".
			if(item != Enums.DocumentType.NO_VALUE)
				mDocumentTypeList.add(new _SpinnerItem(item.code, item.getText(this), SpinnerType.DOCUMENT_TYPE));
		}
		// The first real document type is the default; this needs at least one constant other than
		// NO_VALUE, or get(0) throws.
		mDocumentTypeList.get(0).mSelected = true;
		mDocumentTypeSpinner.setText(mDocumentTypeList.get(0).mText);

		/** Initialize the spinners with country data */
		for (Enums.CountryCode item : Arrays.asList(Enums.CountryCode.values())) {
			if(item != Enums.CountryCode.NO_VALUE)
				mCountryCodeList.add(new _SpinnerItem(item.id, item.getText(this), SpinnerType.COUNTRY_CODE));
		}
		mCountryCodeList.get(0).mSelected = true;
		// The default country shows the same shortened "(...)" label form that handleBroadcast
		// produces.
		mCountryCode.setText(mCountryCodeList.get(0).mText.split("\\)")[0] + ")");
		
		/** Initialize the spinners with country data */
		for (Enums.CountryCode item : Arrays.asList(Enums.CountryCode.values())) {
			if(item != Enums.CountryCode.NO_VALUE)
			mCountryCodeListRemember.add(new _SpinnerItem(item.id, item.getText(this), SpinnerType.COUNTRY_CODE));
		}
		// The remember list gets the same default as the main list, so an untouched form passes
		// the country-code match in checkFields.
		mCountryCodeListRemember.get(0).mSelected = true;
		mCountryCodeRemember.setText(mCountryCodeListRemember.get(0).mText.split("\\)")[0] + ")");

	}
	
	/******************************************************/
	/** Action with the elements in the view **/
	/******************************************************/
	
	/** Button */
	/**
	 * Button click
	 * 
	 * @param view
	 */
	public void infoClick(View view) {
		// Uses the shared debounce timestamp, then shows the clicked view's tag text as the dialog
		// message, so any view wired to this method must have a tag set.
		if((SystemClock.elapsedRealtime() - mLastClickTime) >= Constant.CLICK_TIME) {
			mLastClickTime = SystemClock.elapsedRealtime();
			Logger.print(TAG_CLASS, "infoClick");
			mAlertDialog.show(getResources().getString(R.string.alertDialog_id_information_title).toString(), view.getTag().toString());
		}
	}

}
