/*
 * Keeps the billing state in one private SharedPreferences file and starts the purchase screen.
 * The state is the chosen market, the point balance, its upper limit and the comma-joined list of
 * owned items. Instances wrap a Context for these reads and writes, and the static helpers do the
 * same work with a Context passed in. requestBilling and requestRestore first fix the market
 * through checkMarket, then launch SyronorBillingBaseActivity with the market and the caller's
 * class name. The screen reports its outcome through the single static SyronorBillingCallback.
 */
package jp.syronor.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;

public class SyronorBilling {
	/**
	 * Name of the preferences file holding the keys MARKET, MAX_POINT, POINT and ENTITLED_ITEM;
	 * every accessor below opens it in MODE_PRIVATE.
	 */
	public static final String PREFERENCE_NAME = "SyronorBilling";

	/**
	 * Stored under MARKET; 0 is also what getMarket returns when nothing has been saved yet.
	 */
	public static final int MARKET_PACKAGE_AUTO	= 0;
	public static final int MARKET_GOOGLE_PLAY	= 1;
	public static final int MARKET_SYRONOR		= 2;
	public static final int MARKET_AMAZON		= 3;

	/**
	 * Returned by getMaxPoint and setMaxPoint when MAX_POINT has never been written.
	 */
	public static final int DEFAULT_MAX_POINT	= 13000;

	/**
	 * Source of the preferences and of the class name sent with each launch intent.
	 */
	protected Context context;

	public SyronorBilling(Context context) {
		super();
		this.context = context;
	}

	/**
	 * SyronorBillingのコンストラクタ
	 * @param context 呼び出し元のContext
	 * @param defaultMarketId デフォルトのマーケットID
	 * @param defaultPoint ポイントの上限値
	 */
	public SyronorBilling(Context context, int defaultMarketId, int defaultPoint) {
		super();
		this.context = context;

		// Both values are written to preferences on every construction, replacing what was stored;
		// passing MARKET_PACKAGE_AUTO makes the next checkMarket detect the market again.
		setMarket(defaultMarketId);
		setMaxPoint(defaultPoint);
	}

	/**
	 * リクエストするプロダクトID一覧
	 * @param itemIds
	 */
	public void requestBilling(String[] itemIds) {
		// Resolves AUTO to a concrete market before launch, so the activity reads a market it can
		// map to a billing observer.
		checkMarket();
		Intent intent = new Intent(context, SyronorBillingBaseActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Sending ITEM_ID is what puts the activity in purchase mode and limits its list to these
		// codes; a null array gives the same result as requestRestore.
		intent.putExtra("ITEM_ID", itemIds);
		intent.putExtra("CLASS_NAME", context.getClass().getName());
		intent.putExtra("MARKET", getMarket());
		context.startActivity(intent);
	}
	
	/**
	 * リストア処理
	 */
	public void requestRestore() {
		checkMarket();
		Intent intent = new Intent(context, SyronorBillingBaseActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// No ITEM_ID extra here, so the activity reads a null array and switches to restore
		// (UPDATE) mode.
		intent.putExtra("CLASS_NAME", context.getClass().getName());
		intent.putExtra("MARKET", getMarket());
		context.startActivity(intent);
	}
	
	/**
	 * Turns the stored market into a concrete one and saves it, so auto detection happens only
	 * once. Any value other than SYRONOR or AMAZON, including unknown ids, ends up as
	 * MARKET_GOOGLE_PLAY.
	 */
	public void checkMarket() {
		int market = getMarket();
		// The "teikoku" test comes first, so a package name containing both words resolves to
		// MARKET_SYRONOR.
		if( ( market == MARKET_PACKAGE_AUTO && context.getPackageName().contains("teikoku")) ||
		      market == MARKET_SYRONOR ) {
			setMarket(MARKET_SYRONOR);
		} else if((market == MARKET_PACKAGE_AUTO && context.getPackageName().contains("amazon")) ||
				  market == MARKET_AMAZON ) {
			setMarket(MARKET_AMAZON);
		} else {
			setMarket(MARKET_GOOGLE_PLAY);
		}
	}

	/**
	 * 所持済みのプロダクトIDを追加
	 * @param productIds
	 * @param context
	 */
	public static void appendEntitledItem(String[] productIds, Context context) {
		// Merges into the stored set, so duplicates collapse: stored "a,b" plus {"b","c"} gives
		// the set {a,b,c}.
		HashSet<String> ownedItem = getEntitledItem(context);

		for(String id : productIds) {
			ownedItem.add(id);
		}

		// Joins in HashSet iteration order, so the saved order can differ from the input order.
		StringBuffer sb = new StringBuffer();

		int count = 0;
		for(String itemCode : ownedItem) {
			sb.append(itemCode);
			count++;

			// Stops after the last element so no trailing comma is written; "a,b,c" rather than
			// "a,b,c,".
			if(count == ownedItem.size() ) {
				break;
			}

			sb.append(",");
		}

		SharedPreferences pref = context.getSharedPreferences(SyronorBilling.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("ENTITLED_ITEM", sb.toString());
		editor.commit();
	}

	/**
	 * マーケットIDを設定
	 * @param market
	 * @return
	 */
	public synchronized int setMarket(int market) {
		SharedPreferences pref = context.getSharedPreferences(SyronorBilling.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("MARKET", market);
		editor.commit();

		pref	= context.getSharedPreferences(SyronorBilling.PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Reads the value back from the file just written; with commit done this returns the
		// argument.
		return pref.getInt("MARKET", MARKET_PACKAGE_AUTO);
	}

	/**
	 * 設定されたマーケットIDを取得
	 * @return マーケットID
	 */
	public synchronized int getMarket() {
		SharedPreferences pref	= context.getSharedPreferences(SyronorBilling.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return pref.getInt("MARKET", MARKET_PACKAGE_AUTO);
	}

	/**
	 * ポイントの上限を設定
	 * @param max_point 上限値
	 * @return 新しい上限値
	 */
	public synchronized int setMaxPoint(int max_point) {
		SharedPreferences pref = context.getSharedPreferences(SyronorBilling.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("MAX_POINT", max_point);
		editor.commit();

		pref	= context.getSharedPreferences(SyronorBilling.PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Same write-then-read pattern as setMarket, falling back to DEFAULT_MAX_POINT.
		return pref.getInt("MAX_POINT", DEFAULT_MAX_POINT);
	}

	/**
	 * ポイントの上限を取得
	 * @return 上限値
	 */
	public synchronized int getMaxPoint() {
		SharedPreferences pref	= context.getSharedPreferences(SyronorBilling.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return pref.getInt("MAX_POINT", DEFAULT_MAX_POINT);
	}

	/**
	 * ポイントを設定
	 * @param point 設定値
	 */
	public void setPoint(int point) {
		SharedPreferences pref	= context.getSharedPreferences(SyronorBilling.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("POINT", point);
		editor.commit();
	}

	/**
	 * 現在のポイントを取得
	 * @return 保持しているポイントを取得します
	 */
	public int getPoint() {
		SharedPreferences pref	= context.getSharedPreferences(SyronorBilling.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return pref.getInt("POINT", 0);
	}

	/**
	 * ポイントを追加
	 * @param count 追加するポイント
	 * @return 追加後のポイント
	 */
	public int appendPoint(int count) {
		// Adding is spending a negative amount: with 100 stored, appendPoint(30) calls
		// usePoint(-30) and stores 130.
		return usePoint(-count);
	}

	/**
	 * ポイントを追加
	 * @param count 追加するポイント
	 * @return 追加後のポイント
	 */
	protected static int appendPoint(int count, Context context) {
		return usePoint(-count, context);
	}

	/**
	 * ポイントを消費する
	 * @param count 消費するポイント
	 * @return 合計ポイント
	 */
	public int usePoint(int count) {
		return usePoint(count, context);
	}

	/**
	 * ポイントを消費する
	 * @param count 消費するポイント
	 * @return 合計ポイント
	 */
	protected synchronized static int usePoint(int count, Context context) {
		// Static synchronized, so callers share one lock on the class for the read-modify-write;
		// no lower or upper bound is applied, and the balance may go below zero or past
		// getMaxPoint.
		SharedPreferences pref	= context.getSharedPreferences(SyronorBilling.PREFERENCE_NAME, Context.MODE_PRIVATE);

		int current = pref.getInt("POINT", 0);
		// With 100 stored, usePoint(40) stores and returns 60.
		current -= count;

		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("POINT", current);
		editor.commit();
		return current;
	}

	/**
	 * 所持済みのアイテムを取得
	 * @param context
	 * @return
	 */
	public static HashSet<String> getEntitledItem(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SyronorBilling.PREFERENCE_NAME, Context.MODE_PRIVATE);
		String itemCodes = pref.getString("ENTITLED_ITEM", "");
		HashSet<String> ownedItem = new HashSet<String>();

		// Splits the format written by appendEntitledItem back into codes.
		String[] entitledItemCode = itemCodes.split(",");

		for(String itemCode : entitledItemCode) {
			ownedItem.add(itemCode);
		}
		return ownedItem;
	}

	/**
	 * コールバック処理設定
	 * @param callback
	 */
	public static void setCallback(SyronorBillingCallback callback) {
		SyronorBilling.callback = callback;
	}
	/**
	 * One callback for the whole process; the billing activity reads it when a purchase succeeds
	 * or fails, and null means nobody is notified.
	 */
	static SyronorBillingCallback callback = null;
	public interface SyronorBillingCallback {
		// 課金成功
		public void onBillingSuccess(String productId);
		// 課金失敗
		public void onBillingFailed(String errorCode);
	}
}
