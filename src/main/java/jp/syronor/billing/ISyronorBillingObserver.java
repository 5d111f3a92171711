/*
 * Contract that the billing activity drives for one market: begin store work, and receive the
 * activity's result and resume callbacks.
 */
package jp.syronor.billing;

import android.content.Intent;

/**
 * The store work of one market, driven by SyronorBillingBaseActivity.
 */
public interface ISyronorBillingObserver {
	// マーケットに接続し、終わったらactivity.showBillingList()を呼ぶ
	public void initializeBilling();
	// 購入処理
	public void startBilling(String itemCode);
	// リストア処理
	public void startRestore();
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	public void onResume();
}
