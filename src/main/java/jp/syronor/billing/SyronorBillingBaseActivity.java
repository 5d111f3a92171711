/*
 * Runs the purchase screen for one billing session. On creation it shows a spinner and checks
 * connectivity. It then loads the item catalogue from resources and hides items the launch intent
 * did not ask for, and picks a billing observer for the stored market. In purchase mode
 * showBillingList builds a list of the items the user may buy, and a tap leads through a
 * confirmation dialog to the observer's startBilling. In restore mode it calls startRestore
 * instead. Outcomes come back through onSuccess, onFailed, onCancelled and handleBillingError,
 * which pass results to SyronorBilling.callback and close the screen. Every showProgress arms a
 * 60-second timeout that removeProgress disarms.
 */
package jp.syronor.billing;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.syronor.asct.AsctUtil;

public class SyronorBillingBaseActivity extends FragmentActivity implements SyronorDialogFragment.SyronorDialogListener  {
	/**
	 * Catalogue in resource order; its indexes are what skuPosition values point into.
	 */
	protected ArrayList<SyronorSku> skuList = new ArrayList<SyronorSku>();
	/**
	 * Maps a visible list row to an index in skuList, holding only items that pass
	 * checkAvailableItem.
	 */
	private final HashMap<Integer, Integer> skuPosition = new HashMap<Integer, Integer>();
	/**
	 * Stays PURCHASE unless the launch intent carries no ITEM_ID array, which selects UPDATE
	 * (restore).
	 */
	private Mode mode = Mode.PURCHASE;
	
	protected SkuRowAdapter adapter;

	
	
	/**
	 * Set by confirmPurchase and used later by onPositiveButton, so the confirmation dialog need
	 * not carry the code.
	 */
	private String billingItemCode;
	/**
	 * Saved by showErrorDialog so that dismissing a failure dialog can report the same code
	 * through onFailed.
	 */
	private String billingErrorCode;
	
	
	/**
	 * Caller's class name taken from the CLASS_NAME extra.
	 */
	protected String className;
	
	protected int market;
	protected ISyronorBillingObserver mSyronorObserver;
	
	/**
	 * Main-thread handler that runs the delayed timeout task armed by showProgress.
	 */
	private Handler handler;
	private ProgressDialog pd;
	
	
	/**
	 * Built on the application context so its preference reads do not hold this activity.
	 */
	protected SyronorBilling mBilling;
	
	private final static String TAG = "SyronorBillingBaseActivity";


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		handler = new Handler();
		
		// The spinner goes up first, so the timeout is armed even if setup stalls.
		showProgress(getString(R.string.kb_connecting));

		mBilling = new SyronorBilling(getApplicationContext());
		
		// When offline, the screen stops here with no observer; dismissing the error reports
		// "CONNECTION" through onFailed and finishes.
		if(!AsctUtil.reachable(this)) {
			removeProgress();
			showErrorDialog(getString(R.string.kbt_error_not_access), true, "CONNECTION");
			return;
		}
		
		//ItemCodeやItemNameを読み込み、skuListに格納
		skuList = loadSyronorSku(this);

		// Must run after loadSyronorSku, because it clears isAvailable on the loaded items that were
		// not requested.
		handleIntentExtra(getIntent());
		// Market was fixed by checkMarket before launch; if the stored value matches none of the
		// three branches, no observer is made and initialization is skipped.
		market = mBilling.getMarket();
		
		// Amazon needs its listener registered with PurchasingService before getUserData is
		// requested, because the response is delivered to that listener.
		if (this.market == SyronorBilling.MARKET_AMAZON) {
			mSyronorObserver = new AmazonBillingObserver(this);
			PurchasingService.registerListener(this.getApplicationContext(), (PurchasingListener) mSyronorObserver);
			PurchasingService.getUserData();
		} else if(this.market == SyronorBilling.MARKET_GOOGLE_PLAY) {
			mSyronorObserver = new GplayBillingObserver(this);
		} else if (this.market == SyronorBilling.MARKET_SYRONOR) {
			mSyronorObserver = new TeikokuBillingObserver(this);
		}

		if ( null != mSyronorObserver ) {
			mSyronorObserver.initializeBilling();
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mSyronorObserver.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	@Override
	protected void onPause() {
		removeProgress();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Guarded because onCreate can return early, offline, without creating an observer.
		if( mSyronorObserver != null ) {
			mSyronorObserver.onResume();
		}
		super.onResume();
	}
	
	
	//callback
	public void onCancelled(String itemCode) {
		// Only the spinner goes; the screen stays open and no callback fires.
		Log.d(TAG, "onCancelled");
		removeProgress();
	}
	
	/**
	 * Notifies the process-wide callback, then closes the screen.
	 */
	public void onFailed(String errorCode) {
		Log.d(TAG, "onFailed");
		removeProgress();
		if(SyronorBilling.callback != null) {
			SyronorBilling.callback.onBillingFailed(errorCode);
		}
		finish();
	}
	
	/**
	 * Closes the screen after the callback runs.
	 */
	public void onSuccess(String itemCode) {
		removeProgress();
		if(SyronorBilling.callback != null) {
			SyronorBilling.callback.onBillingSuccess(itemCode);
		}	
		finish();
		Log.d(TAG, "onSuccess");
	}
	
	
	
	
	
	private void handleIntentExtra(Intent intent) {
		className = intent.getStringExtra("CLASS_NAME");
		
		String[] itemCodes = intent.getStringArrayExtra("ITEM_ID");
		
		// A missing ITEM_ID array is the restore request sent by requestRestore.
		if (itemCodes == null) {
			mode = Mode.UPDATE;
		} else {
			List<String> codeList = Arrays.asList(itemCodes);
			// Requested codes absent from the catalogue are ignored; catalogue items not requested
			// are hidden from the list.
			for (SyronorSku sku : skuList) {			
				if (!codeList.contains(sku.itemCode)) {
					sku.isAvailable = false;
				} 
			}
		}
		
	}


	protected void confirmPurchase(String itemCode) {
		billingItemCode = itemCode;
		// Amazon starts billing at once without the confirmation dialog, so the spinner is shown
		// here.
		if(market == SyronorBilling.MARKET_AMAZON) {
			showProgress(getString(R.string.kb_connecting));

			mSyronorObserver.startBilling( billingItemCode );
		} else {
			// Cancelable confirmation; only the positive button (DIALOG_PURCHASE) continues to
			// billing.
			SyronorDialogFragment dialog = SyronorDialogFragment.dialog(
					DIALOG_PURCHASE, "", getString(R.string.kb_purchase_confirm), 
					true, this);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(dialog, null);
			ft.commitAllowingStateLoss();
		}
	}
	
	
	@Override
	public void onNegativeButton(int dialog) {
		// Only failure dialogs end the session; a DIALOG_ALERT dismissal leaves the screen open.
		if(dialog == DIALOG_FAILED) {
			onFailed(billingErrorCode);
		}
	}

	@Override
	public void onPositiveButton(int request) {
		if(request == DIALOG_PURCHASE) {
			showProgress(getString(R.string.kb_connecting));

			mSyronorObserver.startBilling(billingItemCode);
		}
	}

	
	/**
	 * Maps an error code to a message and a short code for showErrorDialog. Most branches open a
	 * failure dialog whose dismissal ends the session through onFailed. NOTPAY only shows a toast,
	 * and a user cancel shows nothing. Unknown codes are shown in full and passed on unchanged. A
	 * null code does nothing.
	 */
	protected void handleBillingError(String errorCode) {
		if (errorCode != null) {
			if (errorCode.equals("NOTACCESS")) {
				showErrorDialog(getString(R.string.kbt_error_not_access), true,"NA");
	        } else if (errorCode.equals("TIMEOUT")) {
	        	showErrorDialog(getString(R.string.kbt_error_time_out_to), true,"TO");
	        } else if (errorCode.equals("ACCESSERROR")) {
	        	showErrorDialog(getString(R.string.kbt_error_access_error), true,"AE");
	        } else if (errorCode.equals("SUSPENSION")) {
	        	showErrorDialog(getString(R.string.kbt_error_suspension), true,"SUSPENTION");
	        } else if (errorCode.matches("ERR1|ERR2|ERR3")) {
	        	showErrorDialog(getString(R.string.kbt_error_err), true,"ERR");
	        } else if (errorCode.matches("BILLINGERROR_NOTSUPPORTED")) {
	        	showErrorDialog(getString(R.string.kbt_error_not_supported), true,"BENS");
	        } else if (errorCode.matches("BILLINGERROR_RESULT_SERVICE_UNAVAILABLE")) {
	        	showErrorDialog(getString(R.string.kbt_error_service_unavailable), true,"BRSU");
	        } else if (errorCode.matches("BILLINGERROR_RESULT_BILLING_UNAVAILABLE")) {
	        	showErrorDialog(getString(R.string.kbt_error_billing_unavailable), true,"BRBU");
	        } else if (errorCode.matches("BILLINGERROR_RESULT_ITEM_UNAVAILABLE")) {
	        	showErrorDialog(getString(R.string.kbt_error_item_unavailable), true,"BRIU");
	        } else if (errorCode.matches("BILLINGERROR_RESULT_DEVELOPER_ERROR")) {
	        	showErrorDialog(getString(R.string.kbt_error_developer_error), true,"BRDE");
	        } else if (errorCode.matches("BILLINGERRORNOT_SERVER")) {
	        	showErrorDialog(getString(R.string.kbt_error_server), true,"BS");
	        } else if (errorCode.matches("BILLINGERROR_RESULT_ERROR")) {
	        	showErrorDialog(getString(R.string.kbt_error_result_error), true,"BRE");
	        } else if (errorCode.matches("BILLINGERROR_NOTREPUEST")) {
	        	showErrorDialog(getString(R.string.kbt_error_bn), true,"BN");
	        } else if (errorCode.matches("BILLINGERROR_ITEM_ALREADY_OWNED")) {
	        	showErrorDialog(getString(R.string.kbt_error_item_already_owned), true,"BIAO");
	        } else if (errorCode.matches("BILLINGERROR_ITEM_NOT_OWNED")) {
	        	showErrorDialog(getString(R.string.kbt_error_item_not_owned), true,"BINO");
	        } else if (errorCode.matches("BILLINGERROR_VERIFICATION_FAILED")) {
	        	showErrorDialog(getString(R.string.kbt_error_verification_failed), true,"BVF");
	        } else if (errorCode.matches("NOTPAY")) {
	        	// A toast only, so the screen stays open after this code.
	        	showToast(getString(R.string.kb_purchase_no_update));
        	} else if (errorCode.matches("BILLINGERROR_USER_CANCELED")) {
	        } else if (errorCode != null) {
	        	// Unrecognised codes are shown between two fixed messages and passed on unchanged
	        	// as the code reported on dismissal.
	        	showErrorDialog(getString(R.string.kb_unknown_error_1) + "\n" + errorCode + "\n" + getString(R.string.kb_unknown_error_2), true,errorCode);
	        }

			if (errorCode != null) {
				Log.e("NovelGamePurchase", errorCode);
			}
		}
	}
	
	
	protected void showBillingList() {
		
		removeProgress();
		
		// Restore mode never builds the list and hands straight to the observer.
		if (mode == Mode.UPDATE) {
			mSyronorObserver.startRestore();
		} else {
			setContentView(R.layout.kb_list_view);
			// The adapter constructor fills skuPosition, so the click handler below can map rows
			// as soon as the list is shown.
			adapter = new SkuRowAdapter();
				
			ListView list = (ListView)findViewById(R.id.kb_listview1);
			list.setAdapter(adapter);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Rows below skuPosition.size() are items; the one row after them, added by
					// getCount, opens the AsctUtil web view.
					if (position < skuPosition.size()) {
						confirmPurchase(skuList.get(skuPosition.get(position)).itemCode);						
					} else if( position == skuPosition.size() ){
						AsctUtil asctUtil = new AsctUtil(SyronorBillingBaseActivity.this);
						asctUtil.checkAndShowWebview();
					}
				} 
			 });

		}

	}
	
	
	/**
	 * Linear search by code; returns null when no item matches, and itemCode must be non-null.
	 */
	public SyronorSku getSkuItem(String itemCode) {
		for(SyronorSku item : skuList) {
			if (itemCode.equals(item.itemCode))
				return item;
		}
		return null;
	}
	
	
	//ProgressダイアログとHandlerに溜まったタスクの削除
	public void removeProgress() {
		// Dismissal runs on the UI thread, so this can be called from any thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if( pd != null )
					pd.dismiss();
				pd = null;
			}
		});
		// Disarms the pending timeout at once so it cannot fire after the work it guarded has
		// ended.
		if (cancelTask != null) {
			handler.removeCallbacks(cancelTask);
			cancelTask = null;
		}
	}
	
	public void showProgress(final String message) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(pd != null) {
					pd.dismiss();
				}
				pd = new ProgressDialog(SyronorBillingBaseActivity.this);
				pd.setMessage(message);
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setCancelable(false);
				pd.show();
				
				
				// Any earlier timeout is replaced, so only the most recent showProgress can time
				// out.
				if (cancelTask != null) {
					handler.removeCallbacks(cancelTask);
					cancelTask = null;
				}
				
				// After TIMEOUT with no removeProgress, the spinner closes and a failure dialog
				// appears; dismissing it reports "TO" through onFailed.
				cancelTask = new Runnable() {
					
					@Override
					public void run() {
						if( pd.isShowing()) {
							pd.dismiss();
						}
						showErrorDialog( getString(R.string.kb_timeout), true,"TO");
					}
				};
				
				handler.postDelayed(cancelTask, TIMEOUT);
				
			}

		});

	}
	
	private Runnable cancelTask;
	/**
	 * 60 * 1000 = 60000 milliseconds, the delay used by postDelayed.
	 */
	private final static int TIMEOUT = 60 * 1000;

	
	public static ArrayList<SyronorSku> loadSyronorSku(Context context) {
		Resources res = context.getResources();
		// Code, name and point arrays are read by the same index, so the name and point arrays
		// need at least as many entries as the code array.
		String[] itemCodes = res.getStringArray(R.array.kb_item_code);
		String[] itemNames = res.getStringArray(R.array.kb_item_name);
		res.getStringArray(R.array.kb_item_price);
		int[] itemPoints = res.getIntArray(R.array.kb_item_point);
		TypedArray itemImages = res.obtainTypedArray(R.array.kb_item_icon);
		
		ArrayList<SyronorSku> itemList = new ArrayList<SyronorSku>();

		// One SyronorSku per item code; isAvailable is left at its default, and handleIntentExtra
		// may clear it.
		for(int i = 0; i < itemCodes.length; i++) {
			SyronorSku item = new SyronorSku();
			item.itemCode = itemCodes[i];
			item.title = itemNames[i];
			item.point = itemPoints[i];
			try {
				// Icons are optional: a shorter icon array or a drawable that fails to load leaves
				// iconImage null, and the row then hides its image.
				if(itemImages.length() > i) {
					item.iconImage = itemImages.getDrawable(i);
				}
			}catch(Exception e) {
				
			}
			itemList.add(item);
		}
		return itemList;
	}
	
	/**
	 * Dialog request ids passed to SyronorDialogFragment and matched in the button handlers.
	 */
	private static final int DIALOG_PURCHASE = 0;
	private static final int DIALOG_ALERT = 1;
	private static final int DIALOG_FAILED = 2;


	public boolean checkAvailableItem(SyronorSku item){
		if(!item.isAvailable) {
			return false;
		}
		
		// Hides items that would push the balance over the limit: with 12950 held and the default
		// 13000 cap, a 100-point item gives 13050 and is hidden.
		if(item.point + mBilling.getPoint() > mBilling.getMaxPoint()) {
			return false;
		}
	
		// A zero-point item is a one-time entitlement, hidden once its code is in the owned list.
		if(item.point == 0 && 
			SyronorBilling.getEntitledItem(SyronorBillingBaseActivity.this).contains(item.itemCode)) {
			return false;
		}
		
		return true;
	}


	public void showErrorDialog(String message, boolean errorDialog, String errorCode) {
		billingErrorCode = errorCode;
		// A non-cancelable dialog; errorDialog picks DIALOG_FAILED, which ends the session on
		// dismissal, or DIALOG_ALERT, which does not.
		SyronorDialogFragment dialog = SyronorDialogFragment.dialog(
				errorDialog ? DIALOG_FAILED : DIALOG_ALERT, "", message, 
				false, this);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(dialog, null);
		ft.commitAllowingStateLoss();	
	}
	
	public void showDialog(String message) {
		// An informational dialog with an empty error code; dismissing it keeps the screen open.
		showErrorDialog(message, false, "");
	}
	
	public void showToast(final String message) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Posted to the UI thread, so it can be called from billing callbacks running on
				// any thread.
				Toast.makeText(SyronorBillingBaseActivity.this, message, Toast.LENGTH_SHORT).show();				
			}
		});
		
	}
	
protected class SkuRowAdapter extends BaseAdapter {	
		
		public SkuRowAdapter() {
			
			// Numbers only the available items from 0: if items 0 and 2 pass, row 0 maps to index
			// 0 and row 1 to index 2.
			int count = 0;
			for(int i = 0; i < skuList.size(); i++) {
				SyronorSku item = skuList.get(i);
				if(checkAvailableItem(item)){
					skuPosition.put(count, i);
					count++;
				}
			}
				
		}
		
		@Override
		public int getCount() {			
		    // One extra row at the end for the AsctUtil entry, so the list is never empty.
		    return skuPosition.size() + 1;		
		}

		@Override
		public Object getItem(int position) {			
			// Takes an index into skuList, not a row number; getView converts the row through
			// skuPosition first.
			if(position < skuList.size()) {
				return skuList.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {	
			// Runs the same mapping again with the current point balance on every row draw.
			int count = 0;
			for(int i = 0; i < skuList.size(); i++) {
				SyronorSku item = skuList.get(i);
				if(checkAvailableItem(item)){
					skuPosition.put(count, i);
					count++;
				}
			}
			
			// With no buyable items, a failure dialog opens, and dismissing it ends the session
			// through onFailed.
			if(skuPosition.size() == 0) {
				showErrorDialog(getString(R.string.kb_no_item), true,"");
			}
			
			
			View row;
			
			if(position < skuPosition.size()) {						
				SyronorSku item = (SyronorSku) getItem(skuPosition.get(position));

				// Recycled rows may be the AsctUtil row or an item row whose icon was set to GONE,
				// and the code never sets it back to VISIBLE, so those cases are inflated again.
				boolean rebuild = convertView == null;
				if ( convertView != null ) {
					if ( convertView.findViewById(R.id.textView2) == null  ) {
						rebuild = true;
					} else if ( convertView.findViewById(R.id.iconImage).getVisibility() == View.GONE && item.iconImage != null ) {
						rebuild = true;
					} else if ( convertView.findViewById(R.id.iconImage).getVisibility() == View.VISIBLE && item.iconImage == null ) {
						rebuild = true;
					}
				}

				if( rebuild ) {
					LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
					row = inflater.inflate(R.layout.kb_sku_row,null);
				} else {
					row = convertView;
				}

				if (item != null) {	
					TextView nameText = (TextView)row.findViewById(R.id.kb_age_check_textview);
					TextView priceText = (TextView)row.findViewById(R.id.textView2);
					TextView pointText = (TextView)row.findViewById(R.id.textView3);

					ImageView imageView = (ImageView)row.findViewById(R.id.iconImage);

					if(nameText != null) {
						nameText.setText(item.title);
					}

					if(priceText != null) {
						if( item.priceString != null && !"".equals(item.priceString) ) {
							priceText.setText(item.priceString);
						} else {
							// The price is shown without decimals when it is whole: 300.0 shows as
							// 300 and 1.99 as 1.99, between the currency prefix and suffix
							// strings.
							if(Math.ceil(item.price) != Math.floor(item.price)) {//小数点が存在するとき
								priceText.setText(getString(R.string.kb_front_currency) + item.price + getString(R.string.kb_back_currency));
							} else {
								priceText.setText(getString(R.string.kb_front_currency) + (int)item.price + getString(R.string.kb_back_currency));
							}
						}
					}
					if(pointText != null) {
						// Items worth no points get a fixed label instead of a point count.
						if (item.point <= 0) {
							pointText.setText(getString(R.string.kb_purchase_item));
						} else {
							if( item.pointString != null && !"".equals(item.pointString) ) {
								pointText.setText(item.pointString);
							} else {
								pointText.setText(getString(R.string.kb_front_point) + item.point + getString(R.string.kb_back_point));
							}
						}
					}
					if(imageView != null) {
						if(item.iconImage != null) {
							imageView.setImageDrawable(item.iconImage);
						}else {
							imageView.setVisibility(View.GONE);
						}
					}
				} 
				
			} else {
				// The AsctUtil row reuses a recycled view only when it is not an item row, tested
				// by the absence of textView2.
				boolean rebuild = convertView == null;
				if ( convertView != null ) {
					if ( convertView.findViewById(R.id.textView2) != null  ) {
						rebuild = true;
					}
				}

				if( rebuild ) {
					LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
					row = inflater.inflate(R.layout.kb_asct_row,null);
				} else {
					row = convertView;
				}

			}
			
			return row;
			
		}
		
		
	}


	protected enum Mode {
		PURCHASE,
		UPDATE,
		;

	}
}
