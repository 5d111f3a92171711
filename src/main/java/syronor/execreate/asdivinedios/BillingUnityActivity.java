/*
 * Connects a Unity game activity to platform services: a single-instance guard, immersive full
 * screen, an ad overlay, in-app point billing through SyronorBilling, Google Analytics events, a
 * browser launcher and a signing-certificate check. Billing works by polling: syronor_point_buy or
 * syronor_point_chk sets the static syronor_dialog_mode, then the billing callbacks or onResume
 * move it to a result state, and syronor_point_dialog reads it and resets it. syronor_kakin_init
 * must run before any other billing method, because each one does nothing or returns 0 while
 * mBilling is null. Point deltas are measured against the static snapshot user_kakin_point_now.
 */
package syronor.execreate.asdivinedios;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Locale;

import jp.syronor.billing.SyronorBilling;
import jp.syronor.sendmail.SendMail;

import unnamed.u5104;

public class BillingUnityActivity extends UnityPlayerActivity
{

	/**
	 * Set to this in onCreate and used for every system call below; it stays null in an instance
	 * that finishes early as a duplicate.
	 */
	public BillingUnityActivity myact;
	/**
	 * Static, so it is shared across instances. It is 1 while a live instance exists and makes any
	 * later onCreate finish at once.
	 */
	static int create_flg = 0;
	/**
	 * Static analytics switch. analytics_create sets it and analytics_destroy clears it; while it
	 * is 0, EasyTracker is never called.
	 */
	static int ana_create_flg = 0;

    Handler handler = new Handler();
	/**
	 * Target URL for exe_page_dialog. jump_web_page2 overwrites it with web_err_url when the first
	 * launch fails.
	 */
	public String web_url;
	public String web_err_url;
	private boolean showingNews = false;//広告表示フラグ
	private boolean showingAds = false;//広告表示
	/**
	 * news_x and news_y hold -1 until showNews gets non-negative coordinates; onResume replays
	 * them when showingNews is true.
	 */
	private int news_x;//広告表示x座標
	private int news_y;//広告表示y座標
	private String la;//表示言語
	
	//広告表示オブジェクト
	private syronorAdvPop adv;	


	//課金
	private SyronorBilling mBilling = null;//課金管理オブジェクト
	/**
	 * Static and written by the billing callbacks. It is read and reset only by syronor_point_dialog
	 * polling.
	 */
	public static int syronor_dialog_mode = 0;//課金ダイアログ種別フラグ
	
	/**
	 * Baseline snapshot. user_syronor_point_add_get reports the difference from it.
	 */
	public static int user_kakin_point_now = 0;//現在のポイント数
	/**
	 * Written only by user_syronor_point_add_get; syronor_point_buy, syronor_point_chk and
	 * syronor_kakin_init reset it to 0.
	 */
	public static int user_kakin_point_add = 0;//加算ポイント数
	
	private static final int DlogModeNull = 0;//課金ダイアログなし
	private static final int DlogModePointChk = 1;//ポイント数確認ダイアログ
	private static final int DlogModePointBuy = 2;//ポイント購入ダイアログ
	private static final int DlogModeBillingSuccess = 3;//課金成功ダイアログ
	private static final int DlogModeBillingFailed = 4;//課金失敗ダイアログ
	/**
	 * Set by onBillingResume when the activity returns while a buy or check is still pending.
	 * syronor_point_dialog resets it to DlogModeNull, just like the success and failure modes.
	 */
	private static final int DlogModeBillingResume = 5;
	
	private static final String TAG = "BillingUnityActivity";


	static String sec_key00 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0WwajI3C83fulyAqG85PRtWF8L9no6ENsx9iPd";
	static String sec_key01 = "WAq3OCKZoEtESluAv49yTvMEB7NSUQND3h1XneSsNDlyv9rJO41PH2aBydhNytf5NOqINi5Yb+9PZLzjho";
	static String src_key02 = "FAPtvpF0pxtZ60sYzBLsq5ewdqyjVq70V1knHC5YthPpSzhnd9ZL5nj0Ky0XZQr1clQbXd/CnfcLuLFTeu";
	static String sec_key02_01 = "PTcnqZpLc60y9Pq811+ruLzF0zakz/ULPDUvqAKQj9xFXV7hDZfd3gOninLk/6lzxG78verb/Uu+ZHQslB";
	static String sec_key03 = "AFAPtvpF0pxtZ60sYzBLsq5ewdqyjVq70V1knHC5YthPpSzhnd9ZL5nj0Ky0XZQr1clQbXd/CnfcLuLFTeu";
	static String sec_key03_01 = "FAPtvpF0pxtZ60sYzBLsq5ewdqyjVq70V1knHC5YthPpSzhnd9ZL5nj0Ky0XZQr1clQbXd/CnfcLuLFTeu";
	static String sec_key04 = "OoYxmO5/JHdFGqUw1O96k4xEZz3sWU5q3HWkH43cNG9dW12BWNIrM6xcYwIDAQAB";

	static String sec_key00_ = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0WwajI3C83fulyAq";
	static String sec_key01_ = "G85PRtWF8L9no6ENsx9iPdWAq3OCKZoEtESluAv49yTvMEB7NSUQND3h1Xne";
	static String sec_key02_ = "SsNDlyv9rJO41PH2aBydhNytf5NOqINi5Yb+9PZLzjhoPTcnqZpLc60y9Pq8";
	static String sec_key03_ = "11+ruLzF0zakz/ULPDUvqAKQj9xFXV7hDZfd3gOninLk/6lzxG78verb/Uu+";
	static String sec_key04_ = "ZHQslBFAPtvpF0pxtZ60sYzBLsq5ewdqyjVq70V1knHC5YthPpSzhnd9ZL5n";
	static String sec_key05_ = "j0Ky0XZQr1clQbXd/CnfcLuLFTeuOoYxmO5/JHdFGqUw1O96k4xEZz3sWU5q";
	static String sec_key06_ = "3HWkH43cNG9dW12BWNIrM6xcYwIDAQAB";


	static String sec_key01_1 = "308202bf30820228a00302010202044b4d2edf300d06092a864886f70d01";
	static String sec_key02_1 = "010505003081a2310b3009060355040613024a5031123010060355040813";
	static String sec_key03_1 = "094869726f7368696d613119301706035504071310486967617368696869";
	static String sec_key04_1 = "726f7368696d61311e301c060355040a13154b6f746f62756b6920536f6c";
	static String sec_key05_1 = "7574696f6e20436f2e311e301c060355040b13154d6f62696c6520427573";
	static String sec_key06_1 = "696e65737320446570742e312430220603550403131b4b6f746f62756b69";

	static String sec_key01_2 = "20536f6c7574696f6e20436f2e2c204c74642e3020170d31303031313330";
	static String sec_key02_2 = "32323433315a180f32303634313031363032323433315a3081a2310b3009";
	static String sec_key03_2 = "060355040613024a5031123010060355040813094869726f7368696d6131";
	static String sec_key04_2 = "19301706035504071310486967617368696869726f7368696d61311e301c";
	static String sec_key05_2 = "060355040a13154b6f746f62756b6920536f6c7574696f6e20436f2e311e";
	static String sec_key06_2 = "301c060355040b13154d6f62696c6520427573696e65737320446570742e";

	static String sec_key01_3 = "312430220603550403131b4b6f746f62756b6920536f6c7574696f6e2043";
	static String sec_key02_3 = "6f2e2c204c74642e30819f300d06092a864886f70d010101050003818d00";
	static String sec_key03_3 = "30818902818100a4def48d75e36d80c009a17f626eba999fcc70291c5d42";
	static String sec_key04_3 = "454aa4a19fb3c1194555c646702b4911e0f38a8348c2c9517a3ce8353648";
	static String sec_key05_3 = "06140c75ca19083e2407b174f2cb789d3413bbe903ab58d4fd9ce694d1b8";
	static String sec_key06_3 = "5882ac468b59cc0bf5bd6e33f1abe969ddc63947780df2e45b39108151ab";

	static String sec_key01_4 = "130f584363327d1aa20580422c88870203010001300d06092a864886f70d";
	static String sec_key02_4 = "0101050500038181001f4dfc65b7cdf24f1964a8539e5e81a81c2503205c";
	static String sec_key03_4 = "257b68a430f2b46d41e8a0f31dcac31cce6535a992a7b3e731298e87e467";
	static String sec_key04_4 = "50cd04413a986a0b0db54c7829fc00b6dbfe85eaf14730a288d81d400fc3";
	static String sec_key05_4 = "133bb2451ba70cb40ce7e8106580e3dd106840b48d2516be055d6aec9244";
	static String sec_key06_4 = "16afaf6eadf057e47d55d37c15428b799e";
	
	////////////////////////////////////////////////////////////////////
	//  create & destroy 
	////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		// super.onCreate runs even for a duplicate, because an activity must call it before
		// finish.
		super.onCreate(savedInstanceState);

		//多重起動防止
    	if( create_flg != 0 ){
    		// Returns before myact is set, so this duplicate's onDestroy will not clear
    		// create_flg.
    		finish();
    		return;
    	}
		full_screen_chg();


		myact = this;
		create_flg = 1;

		
		// Locale.JAPAN is ja_JP only. A device set to plain "ja" gets "en" here, while
		// isEnglishMode returns false for it.
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			la = "ja";
		} else {
			la = "en";
		}

		// Negative values mark "no position yet"; showNews rejects them.
		news_y = -1;
		news_x = -1;
		
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Only the instance that owns the flag clears it, so destroying a finished duplicate
		// leaves the running instance guarded.
		if (myact == this) create_flg = 0;

		if (adv != null) {
			adv.freeAdvView();
			adv = null;
		}
	}
	////////////////////////////////////////////////////////////////////
	//  start & stop 
	////////////////////////////////////////////////////////////////////
	@Override
	public void onStart()
	{
		super.onStart();
		// Does nothing until analytics_create has set ana_create_flg.
		EasyTracker_start();

	}

	@Override
	protected void onStop() {
        super.onStop();
		EasyTracker_stop();
	}
	////////////////////////////////////////////////////////////////////
	//  pause & resume 
	////////////////////////////////////////////////////////////////////
    @Override
    protected void onPause() {
        super.onPause();
        // showingNews is left unchanged, so onResume can show the ad again at the stored position.
        hide();
        
    }
    @Override
    public void onResume() {
        super.onResume();
		full_screen_chg();
        // If showNews was called before this point, it only stored the coordinates without setting
        // showingNews, so nothing is replayed here.
        if( adv == null){
        	adv = new syronorAdvPop(this, la);
        }
        if (showingNews) {
        	showNews(news_x, news_y);
        }
        
        // Runs on every resume, turning a buy or check that was in progress when the activity left
        // the foreground into DlogModeBillingResume.
        onBillingResume();

    }
    ////////////////////////////////////////////////////////////////////
    //  タッチ 
    ////////////////////////////////////////////////////////////////////
	
    @Override
	public boolean onTouchEvent( MotionEvent e)
	{

		switch( e.getAction()){
		case MotionEvent.ACTION_DOWN:
			// Immersive mode is reapplied on each touch-down, in case the system bars came back.
			full_screen_chg();
		}

	       return super.onTouchEvent(e);
	    }
	////////////////////////////////////////////////////////////////////
	//  全画面化対応(APIレベルに応じて) 
	////////////////////////////////////////////////////////////////////
	 public void full_screen_chg(){

		 // IMMERSIVE_STICKY needs API 19 (KITKAT), so older devices keep the default window.
		 if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;

		 final View decor = this.getWindow().getDecorView();
		 decor.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				 						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				 						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				 						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				 						View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
			    						View.SYSTEM_UI_FLAG_FULLSCREEN );
		 // Only one listener is kept per view, so calling this again replaces the listener instead
		 // of stacking another one.
		 decor.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
		            @Override
		            public void onSystemUiVisibilityChange(int visibility) {
		                //ステータスバーが表示されたら再び全画面化する
		                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
		                	decor.setSystemUiVisibility( 
						              View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
						               | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						               | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						               | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						               | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						               | View.SYSTEM_UI_FLAG_FULLSCREEN
						               );
		                }
		            }
		        });
	 }
	////////////////////////////////////////////////////////////////////
	//  表示言語  
	////////////////////////////////////////////////////////////////////
	public boolean isEnglishMode(){
		Locale mLocale = Locale.getDefault();
		// Either ja_JP or plain ja gives false. For example, ja_JP gives false and en_US gives
		// true.
		if(mLocale.equals(Locale.JAPAN) || mLocale.equals(Locale.JAPANESE)){
			return false;
		}
		else {
			return true;
		}
	}


	////////////////////////////////////////////////////////////////////
	//  ブラウザ起動 
	////////////////////////////////////////////////////////////////////
	
	public int jump_web_page2( String url, String err_url )
	{
    	//ブラウザ起動
		web_url = url;
		// Always returns 0. The result of the fallback launch is not reported.
		web_err_url = err_url;

		//ページ動作
		if( exe_page_dialog() < 0 ){
			//リトライ
			if( web_err_url.equals("") != true ){
				// An empty err_url means no retry; otherwise exactly one second attempt is made
				// with it.
				web_url = web_err_url;
				exe_page_dialog();
			}
		}
		return 0;
	}
	public int exe_page_dialog()
	{
		int ret = 0;
    	try{
    		// Any exception, such as no activity able to handle the URI, makes the result -1.
    		Intent mIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(web_url));
    		myact.startActivity(mIntent);
    	}catch(Exception e){
    		ret = -1;
    	}			

    	return ret;
	}
	
	public boolean netWorkCheck() {
		ConnectivityManager cm =
		(ConnectivityManager) myact.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, info is null and the method returns false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (null!=info) {
			return info.isConnected();
		}
		
		return false;
	}

	/**
	 * Returns 0 when the first signing certificate's hex form (Signature.toCharsString) equals
	 * src_org, and 1 otherwise. src_org joins sec_key01_1 to sec_key06_1, then the _2, _3 and _4
	 * groups, in that order.
	 */
	public int crack_chk() {

    	int ret = 0;

		PackageManager pm = myact.getPackageManager();
		PackageInfo packageInfo = null;
		Signature[] sig = null;

		//リスト
		String src_org;
		String src_tmp;
		
		src_org  = sec_key01_1;
		src_org += sec_key02_1;
		src_org += sec_key03_1;
		src_org += sec_key04_1;
		src_org += sec_key05_1;
		src_org += sec_key06_1;

		src_tmp  = sec_key01_2;
		src_tmp += sec_key02_2;
		src_tmp += sec_key03_2;
		src_tmp += sec_key04_2;
		src_tmp += sec_key05_2;
		src_tmp += sec_key06_2;

		src_org += src_tmp;

		src_tmp  = sec_key01_3;
		src_tmp += sec_key02_3;
		src_tmp += sec_key03_3;
		src_tmp += sec_key04_3;
		src_tmp += sec_key05_3;
		src_tmp += sec_key06_3;

		src_org += src_tmp;

		src_tmp  = sec_key01_4;
		src_tmp += sec_key02_4;
		src_tmp += sec_key03_4;
		src_tmp += sec_key04_4;
		src_tmp += sec_key05_4;
		src_tmp += sec_key06_4;

		src_org += src_tmp;


		// This concatenation becomes the comparison value only when the package reports an empty
		// signature array.
		src_tmp  = sec_key00;
		src_tmp += sec_key01;
		src_tmp += sec_key02_01;

		src_tmp += sec_key03_01;

		
		src_tmp += sec_key04;

		//署名が取れない場合は不一致とする
		String src_ret = src_tmp;
		
		try {
			packageInfo = u5104.getPackageInfo(pm, myact.getPackageName(), PackageManager.GET_SIGNATURES);
			sig = packageInfo.signatures;
			if( sig.length > 0 ){
				// Only the first signature is compared; any further ones are ignored.
				src_ret =  sig[0].toCharsString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			// An empty string never equals the non-empty src_org, so a failed lookup yields 1.
			src_ret = "";
		}
		
		if( src_ret.equals(src_org)==false ){
			ret = 1;//合致せず
		}

    	return ret;
	}
	//パッケージバージョン取得
	public String ver_str_get(){

	      PackageManager pm = myact.getPackageManager();
	      PackageInfo packageInfo = null;

	      // "0.0.0" is returned when the lookup throws; otherwise the manifest versionName is
	      // returned.
	      String ret_str = "0.0.0";
	      
	      try {
	    	  packageInfo = u5104.getPackageInfo(pm, myact.getPackageName(), PackageManager.GET_META_DATA);
	    	  ret_str  = packageInfo.versionName;
	      } catch (Exception e) {
	    	  ret_str = "0.0.0";
	      }
	      return ret_str;
	 }

	//-------------
	//機種名取得
	//-------------
	public String model_name_get(){
		return Build.MODEL;
	}
	//-------------
	//XPlay用チェック 該当機種の場合１を返す
	//-------------
	public int xplay_chk(){
		String model_name;
		int ret_code = 0;

		model_name = model_name_get();
		
		// The first model is matched by prefix and the second only by exact equality.
		if( model_name.startsWith("R800") == true || model_name.equals("SO-01D") == true){
			ret_code = 1;
		}
		return ret_code;
	}
	//
	public int xplay_key_chk(){
		Configuration config = getResources().getConfiguration();
		//ナビゲーションキーが隠れていない場合１を返す
		if (config.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO) {
			return 1;
		}
		return 0;
	}
	////////////////////////////////////////////////////////////////////
	//  課金セット 
	////////////////////////////////////////////////////////////////////

	public void syronor_billing_req(){
		String codes[];

		// Does nothing until syronor_kakin_init has created mBilling.
		if (mBilling != null) {
			//リソースの商品ID配列を渡す。
			codes = getResources().getStringArray(R.array.kb_item_code);
			for (String code: codes) { Log.e(TAG, "BillingItemID = " + code); }
			mBilling.requestBilling(codes);

		} else {
			return;
		}
	}

	public void syronor_point_buy(){
		Log.e(TAG, "syronor_point_buy");
		// Snapshot taken before the request, so user_syronor_point_add_get can report what the
		// purchase added.
		user_kakin_point_now = syronor_point_get();
		// The mode is set before the request so that the billing callbacks, or onBillingResume,
		// can overwrite it.
		user_kakin_point_add = 0;
		syronor_dialog_mode = DlogModePointBuy;
		syronor_billing_req();	

	}
	public void syronor_point_chk(){
		Log.e(TAG, "syronor_point_chk");
		user_kakin_point_now = syronor_point_get();
		user_kakin_point_add = 0;
		syronor_dialog_mode = DlogModePointChk;
		// A point check goes through the restore request, not a purchase request.
		syronor_restore_req();

	}
	public void syronor_restore_req(){
		if (mBilling != null) {
			Log.e(TAG, "syronor_restore_req");
			mBilling.requestRestore();
		} else {
			return;
		}
	}
	public int syronor_kakin_init(){
		Log.e(TAG, "syronor_kakin_init");
		syronor_dialog_mode = DlogModeNull;
	
		// Must come first: syronor_point_get returns 0 while mBilling is null.
		syronor_billing_create();

		// Holds the balance from before the reset below. For example, with 30 points stored this
		// returns 30 and leaves the store at 0 with user_kakin_point_now at 30.
		user_kakin_point_now = syronor_point_get();
	
		if (mBilling != null) {
			mBilling.setPoint(0);
		}

		user_kakin_point_add = 0;
		return user_kakin_point_now;

	}
	public void syronor_billing_create() {

		if( null==mBilling ){
			
			// Only the first call creates the billing object and registers the callback; later
			// calls keep both.
			mBilling = new SyronorBilling(this, SyronorBilling.MARKET_PACKAGE_AUTO, 5000);
			// Static callback. It only sets the mode, and the caller learns the outcome by polling
			// syronor_point_dialog.
			SyronorBilling.setCallback(new SyronorBilling.SyronorBillingCallback() {
				//------------------------------------------------------------------
				@Override
				public void onBillingFailed(String errorCode) {
					Log.e(TAG, "onBillingFailed");
					
					// errorCode is discarded, so callers can only see that a failure happened.
					syronor_dialog_mode = DlogModeBillingFailed;
				}
				//------------------------------------------------------------------
				@Override
				public void onBillingSuccess(String productId) {
					Log.e(TAG, "onBillingSuccess");

					// productId is not used; a success looks the same for any item.
					syronor_dialog_mode = DlogModeBillingSuccess;
				}
			});
			//------------------------------------------------------------------
		}

	}

	public void syronor_point_max_set(int max){
		if (mBilling != null) {
			Log.e(TAG, "setMaxPoint("+max+");");
			// Ignored when billing has not been initialised.
			mBilling.setMaxPoint(max);
		}
	}

	public int syronor_point_get(){
		int point = 0;
		if (mBilling != null) {
			// Returns 0 both for an empty balance and for uninitialised billing.
			point = mBilling.getPoint();
		}
		return point;
	}
	/**
	 * Returns -1 only in DlogModeNull and 0 in every other mode. Buy and check stay pending across
	 * polls. Success, failure and resume are each reported once and then reset to Null, so the
	 * next poll returns -1.
	 */
	public int syronor_point_dialog(){
		int ans_ret = 0;

		switch(syronor_dialog_mode){
		case DlogModeNull:
			ans_ret = -1;
			break;
		case DlogModePointChk:
			break;
		case DlogModePointBuy:
			break;
		case DlogModeBillingSuccess:
			syronor_dialog_mode = DlogModeNull;
			break;					
		case DlogModeBillingFailed:
			syronor_dialog_mode = DlogModeNull;
			break;		
		case DlogModeBillingResume:
			syronor_dialog_mode = DlogModeNull;
			break;
		}					

		return	ans_ret;

	}
	
	
	//課金後の復帰
	public void onBillingResume(){
		// Other modes are left alone, so a success or failure set by a callback is not
		// overwritten.
		if(syronor_dialog_mode==DlogModePointBuy || syronor_dialog_mode==DlogModePointChk){
			Log.e(TAG, "onBillingResume");
			syronor_dialog_mode = DlogModeBillingResume;
		}
		
	}

	public void syronor_point_use(int point){
		if (mBilling != null) {
			Log.e(TAG, "usePoint("+point+");");
			mBilling.usePoint(point);
		}
	}
	public void syronor_point_add(int point){
		if (mBilling != null) {
			Log.e(TAG, "appendPoint("+point+");");
			mBilling.appendPoint(point);
		}
	}

	/**
	 * Reports the change since the last snapshot. For example, a snapshot of 10 and a current
	 * balance of 25 return 15.
	 */
	public int user_syronor_point_add_get(){
		Log.e(TAG, "user_syronor_point_add_get");
		int result = 0;
		result = syronor_point_get() - user_kakin_point_now;
		user_kakin_point_add = result;
		return result;
	}

	public void user_syronor_point_update(int user_kakin_point){
		
		
		Log.e(TAG, "user_syronor_point_update("+user_kakin_point+");");
		int k_add_point = 0;

		// Converts the target balance into a signed delta. With a target of 40 and a current
		// balance of 25 it appends 15; with a target of 10 it uses 15; an equal target changes
		// nothing.
		k_add_point = user_kakin_point - syronor_point_get();

		if( k_add_point > 0 ){
			syronor_point_add( k_add_point );
		}else if( k_add_point < 0 ){
			syronor_point_use( k_add_point*(-1) );
		}		

		// Refreshes the snapshot, so the next user_syronor_point_add_get measures from this
		// balance.
		user_kakin_point_now = syronor_point_get();

	}
	
	////////////////////////////////////////////////////////////////////
	//  Fw広告 
	////////////////////////////////////////////////////////////////////

	private void hide() {
		if (adv != null) {
			// Ad view changes are posted to the UI thread because Unity may call this from another
			// thread.
			runOnUiThread(new Runnable() {
			    public void run() {
			    	adv.adv_view_off();
			    }
			});
		}

	}

    /**
    * Fw広告表示
     * @param x
     * @param y
     */
    public void showNews(final int x, final int y) {
    	
    	// Rejecting negatives keeps the -1 defaults from being shown or replayed.
    	if ((x < 0) || (y < 0)) {
    		return;
    	}
    	news_x = x;
    	news_y = y;
    	
        if (adv != null) {
        	// showingNews is set only when an ad view exists, so onResume replays only positions
        	// that were actually shown.
        	showingNews = true;
        	this.runOnUiThread(new Runnable() {
    	        public void run() {
    	        	adv.adv_view(x,y); 
    	        }
    	      });
        	
        }
    }
    
    /**
    * Fw広告非表示
     */
    public void hideEverything() {
    	// Clearing showingNews stops onResume from showing the ad again.
    	showingNews = false;
    	showingAds = false;
    	hide();
    	
    }
    ////////////////////////////////////////////////////////////////////
	//  Analytics用 
 	////////////////////////////////////////////////////////////////////
    
	void EasyTracker_start(){
		if( ana_create_flg != 0 )
		EasyTracker.getInstance(myact).activityStart(myact);
	}
	void EasyTracker_stop(){
		if( ana_create_flg != 0 )
		EasyTracker.getInstance(myact).activityStop(myact);
	}
    public void analytics_create( )
	{
    	// Only the first call starts tracking; repeated calls do nothing until analytics_destroy.
    	if( ana_create_flg == 0 ){
			ana_create_flg = 1;
			
			EasyTracker_start();
    	}
	}
	public void analytics_destroy( )
	{
		// Stops tracking before clearing the flag, because EasyTracker_stop checks the flag first.
		if( ana_create_flg != 0 ){
			EasyTracker_stop();
			ana_create_flg = 0;
		}
	}

    public void analytics_send( String category, String action, String label, long param )
	{
		// Events are sent only while analytics is enabled; otherwise they are silently dropped.
		if( ana_create_flg != 0 ){
			EasyTracker.getInstance(myact).send(MapBuilder
									.createEvent(category,  // Event category (required)
    										action,  // Event action (required)
    										label,   // Event label
    										param)            // Event value
    										.build());
		}
	    }
    ////////////////////////////////////////////////////////////////////
  	//  問い合わせメール 
   	////////////////////////////////////////////////////////////////////
   	public void sendMail(String appId) {

   		// Passes this activity, the caller's appId and an empty third argument to
   		// SendMail.otoiawase.
   		SendMail.otoiawase(this, appId, "");
   	}

}
