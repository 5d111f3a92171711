/*
 * Extends the Unity player activity with public methods for point-based in-app billing, analytics
 * events, opening web pages, a news overlay, inquiry mail, device checks and full-screen mode. A
 * billing round starts with syronor_kakin_init. syronor_point_buy or syronor_point_chk then
 * snapshots the points, sets a pending mode and sends a purchase or restore request. The billing
 * callbacks and onBillingResume replace that mode with a result, which the caller polls through
 * syronor_point_dialog and reads through user_syronor_point_add_get. create_flg, ana_create_flg
 * and syronor_dialog_mode are static and shared by every instance in the process. myact is
 * assigned only in onCreate, so methods that use it must run after that.
 */
package syronor.execreate.alphadiagenesis2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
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

import java.util.Locale;

import jp.syronor.billing.SyronorBilling;
import jp.syronor.sendmail.SendMail;

import unnamed.u5104;

public class BillingUnityActivity extends com.unity3d.player.UnityPlayerActivity
{
	private static final String TAG = "BillingUnityActivity";
	/**
	 * Created in onResume and freed in onDestroy; hide and showNews do nothing while it is null.
	 */
	private syronorAdvPop adv;
	/**
	 * news_x and news_y hold the last accepted news position and are -1 until showNews gets
	 * non-negative values; onResume replays them.
	 */
	private int news_x;
	private int news_y;

	public String web_url;
	public String web_err_url;

	/**
	 * Point count snapshot taken before a check or buy; user_kakin_point_add is the gain measured
	 * against it.
	 */
	public static int user_kakin_point_now;
	public static int user_kakin_point_add; 
    
	/**
	 * 1 from the first onCreate until that instance is destroyed. Because it is static, a second
	 * instance created in the meantime finishes itself.
	 */
	static int create_flg = 0;
	/**
	 * 1 while analytics tracking is started; every EasyTracker call is gated on it.
	 */
	static int ana_create_flg = 0;
	
	/**
	 * "ja" or "en", chosen in onCreate and passed to the popup constructor.
	 */
	private String la;
	/**
	 * null until onCreate runs, so crack_chk, exe_page_dialog and the other methods that use it
	 * fail before then.
	 */
	public BillingUnityActivity myact;
	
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
		
	/**
	 * The _1 to _4 rows are joined row by row, each from key01 to key06, into the value crack_chk
	 * expects.
	 */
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
	
	// 署名証明書が埋め込みの値と一致しなければ1を返す
	public int crack_chk()
	{
		// 0 means the first signature's text matched the expected value; a lookup failure sets
		// sig_str to "" and so yields 1.
		int re_code = 0;
		
		PackageManager pm = myact.getPackageManager();
		String sig_str = "";		
		
		String sec_com_1 = "";
		String sec_com_2 = ""; 
		String sec_new = ""; 
		
		sec_com_1 = sec_key01_1+sec_key02_1+sec_key03_1+sec_key04_1+sec_key05_1+sec_key06_1;
		sec_com_1 = sec_com_1 + sec_key01_2+sec_key02_2+sec_key03_2+sec_key04_2+sec_key05_2+sec_key06_2;
		sec_com_2 = sec_key01_3+sec_key02_3+sec_key03_3+sec_key04_3+sec_key05_3+sec_key06_3;
		sec_com_2 = sec_com_2 + sec_key01_4+sec_key02_4+sec_key03_4+sec_key04_4+sec_key05_4+sec_key06_4;
				
		// This starting value survives only when the package reports no signatures.
		sig_str = sec_key00+sec_key01+sec_key02_01+sec_key03_01+sec_key04;
		sec_new = sec_com_1 + sec_com_2;
		
		try
		{					
			PackageInfo pkg_info = u5104.getPackageInfo(pm, myact.getPackageName(), PackageManager.GET_SIGNATURES);
			
			Signature[] sigs = pkg_info.signatures;
			
			if (sigs.length > 0)
			{			
				// toCharsString gives the signature bytes as hex text, the same form as the
				// expected value.
				sig_str = sigs[0].toCharsString();
			}
		}
		catch (PackageManager.NameNotFoundException e)
	    {
	        sig_str = "";
	    }	
		
		if(!sig_str.equals(sec_new))
			{
				re_code = 1;
			}
		
		return re_code;
	
	}
	
	/**
	 * Returns 0 when the view intent starts. Any exception, including one from a null web_url or
	 * from having no handling activity, returns -1.
	 */
	public int exe_page_dialog()
	{
		int re = 0x00;

		try
		{            
			Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(web_url));
			myact.startActivity(intent);

		}
		catch (Exception e)
		{
			re = -1;
		}
		return re;
	}

	
	/**
	 * Returns false when there is no active network.
	 */
	public boolean netWorkCheck() {        
	    ConnectivityManager cm = (ConnectivityManager)myact.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = cm.getActiveNetworkInfo();
	    if (info != null) {
	    	return info.isConnected();
	    }
	 
	    return false;
	}
	
	public String model_name_get()
	{
		return Build.MODEL;
	}
	
	
	public String ver_str_get()
	{
		String version = "0.0.0";
		PackageManager packageManager = myact.getPackageManager();
		try
		{
			version = u5104.getPackageInfo(packageManager, myact.getPackageName(), PackageManager.GET_META_DATA).versionName;
		}
		catch (Exception e)
		{

		}
		return version;
	}
	

	/**
	 * Returns 1 for models that start with "R800" or equal "SO-01D", and 0 for all others.
	 */
	public int xplay_chk()
	{		
		String model_name = model_name_get();
		if( (model_name.startsWith("R800")) || (model_name.equals("SO-01D")) )
		{
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * Returns 1 when the configuration reports navigation keys as not hidden.
	 */
	public int xplay_key_chk()
	{
		int re = 0;
		
		Resources res = this.getResources();
		Configuration conf = res.getConfiguration();
		if(conf.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO)
		{
			re = 1;
		}

		return re;
	}
	
	/**
	 * Does nothing below KitKat. Each call replaces the decor view's visibility listener.
	 */
	public void full_screen_chg()
	{
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			final View decor = getWindow().getDecorView();
			decor.setSystemUiVisibility(0
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

			// 全画面表示が解除されたら再設定する
			decor.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() 
			{
				@Override
				public void onSystemUiVisibilityChange(int visibility)
				{
					// Reapplies the flags once the system clears the fullscreen bit, for example
					// after the bars are shown.
					if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
					{
						decor.setSystemUiVisibility(
								0
								| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						);
					}
				}
			});
		} 		
	}
	
	public void analytics_create()
	{
		if(ana_create_flg == 0)
		{
			// The flag must be set first because EasyTracker_start does nothing while it is 0.
			ana_create_flg = 1;
			EasyTracker_start();	
		}		
	}
	
	public void analytics_destroy()
	{
		if(ana_create_flg != 0)
		{
			// Stops tracking before clearing the flag, since EasyTracker_stop checks it.
			EasyTracker_stop();
			ana_create_flg = 0;
		}
	}
	
	/**
	 * Events are dropped while analytics is not created.
	 */
	public void analytics_send(String cate, String act, String ack_name, long val)
	{
		if(ana_create_flg != 0)
		{			
			EasyTracker tra = EasyTracker.getInstance(myact);
			tra.send(MapBuilder.createEvent(cate, act, ack_name, val).build());
		}
	}
	
	void EasyTracker_start()
	{
		if(ana_create_flg != 0)
		{
	        EasyTracker.getInstance(myact).activityStart(myact);
		}
    }

    void EasyTracker_stop()
    {
    	if(ana_create_flg != 0)
    	{
    		EasyTracker.getInstance(myact).activityStop(myact);
    	}
    }
    
	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker_start();
	}
    
    @Override
    protected void onStop()
    {
    	  super.onStop();
    	  EasyTracker_stop();

    }
    
    /**
     * Every touch-down reapplies full screen before normal handling.
     */
    public boolean onTouchEvent(MotionEvent event) 
    {
    	
        switch (event.getAction()) 
        {
            case MotionEvent.ACTION_DOWN: 
            	
            	full_screen_chg();
            	
                break;
        }
        return super.onTouchEvent(event);
    }

	public void syronor_point_max_set(int point)
	{
		// The point methods do nothing before syronor_billing_create, and syronor_point_get returns 0
		// then.
		if (mBilling != null)
		{
			Log.e(TAG, "setMaxPoint("+point+");");
			mBilling.setMaxPoint(point);
		}
		
	}
	public void syronor_point_add(int point)
	{
		if (mBilling != null)
		{
			Log.e(TAG, "appendPoint("+point+");");
			mBilling.appendPoint(point);
		}
	}
	public void syronor_point_use(int point)
	{
		if (mBilling != null)
		{
			Log.e(TAG, "usePoint("+point+");");
			mBilling.usePoint(point);
		
		}
	}
	
	public int syronor_point_get()
	{
		if (mBilling != null)
		{
			return mBilling.getPoint();
		}
		return 0;
	}	

	public void syronor_billing_create()
	{
		if (mBilling == null) 
		{
			// Created once; later calls keep the existing instance.
			mBilling = new SyronorBilling(this, SyronorBilling.MARKET_PACKAGE_AUTO, 5000);

			// 課金結果のコールバック
			SyronorBilling.setCallback( new SyronorBilling.SyronorBillingCallback() {
				@Override
				public void onBillingSuccess(String productId) 
				{
					Log.e(TAG, "onBillingSuccess");
					// The callbacks only record a result mode, which syronor_point_dialog
					// consumes.
					syronor_dialog_mode = DlogModeBillingSuccess;
				}
				@Override
				public void onBillingFailed(String errorCode) 
				{
					Log.e(TAG, "onBillingFailed");
					syronor_dialog_mode = DlogModeBillingFailed;
				}
			});
		}
	}
	
	public void onBillingResume()
	{
		// Only a pending check or buy becomes Resume; a success or failure that has already
		// arrived is kept.
		if( (syronor_dialog_mode != DlogModeNull)&&(
				(syronor_dialog_mode == DlogModePointBuy)||
				(syronor_dialog_mode == DlogModePointChk))
				)
		{
			Log.e(TAG, "onBillingResume");
			syronor_dialog_mode = DlogModeBillingResume;
		}
	}
	
	public void syronor_billing_req()
	{
		if (mBilling != null) 
		{
			// Every item code in the kb_item_code array is logged and requested in a single call.
			String[] items = getResources().getStringArray(R.array.kb_item_code);
			int count = items.length;
			for (int i = 0; i < count; i++)
			{
				Log.e(TAG, "BillingItemID = "+items[i]);
			}
			mBilling.requestBilling(items);
		}
	}
	public void syronor_restore_req()
	{
		if (mBilling != null)
		{
			Log.e(TAG, "syronor_restore_req");
			mBilling.requestRestore();
		}
	}

	public int syronor_kakin_init()
	{
		Log.e(TAG, "syronor_kakin_init");
		
		// The mode is reset first, so a stale result cannot be polled after initialization.
		syronor_dialog_mode = DlogModeNull;
		
		syronor_billing_create();
		
		// The snapshot is taken before the stored count is set to 0. For example, a stored 30
		// returns 30 while the billing helper then holds 0.
		user_kakin_point_now = syronor_point_get();
		
		if (mBilling != null)
		{
			mBilling.setPoint(0);
		}
		user_kakin_point_add = 0;
		
		return user_kakin_point_now;
	}
	
	
	public void syronor_point_chk()
	{
		Log.e(TAG, "syronor_point_chk");
		// The snapshot is taken before the restore, so user_syronor_point_add_get can measure the
		// points it restores.
		user_kakin_point_now = syronor_point_get();
		user_kakin_point_add = 0;
		syronor_dialog_mode = DlogModePointChk;
		syronor_restore_req();
	}
	
	public void syronor_point_buy()
	{
		Log.e(TAG, "syronor_point_buy");
		
		user_kakin_point_now = syronor_point_get();
		user_kakin_point_add = 0;
		syronor_dialog_mode = DlogModePointBuy;
		syronor_billing_req();
	}
	
	public int user_syronor_point_add_get()
	{
		Log.e(TAG, "user_syronor_point_add_get");
		// For example, a snapshot of 0 and 100 points after a purchase returns 100; before billing
		// is created it returns 0 minus the snapshot.
		user_kakin_point_add = syronor_point_get() - user_kakin_point_now;
		return user_kakin_point_add;
	}
	public void user_syronor_point_update(int u_point)
	{
		Log.e(TAG, "user_syronor_point_update("+u_point+");");
		int up_cnt;
		// Moves the helper's count to u_point. For example, holding 40 with u_point 25 gives -15,
		// so 15 points are used.
		up_cnt = u_point - syronor_point_get();
		
		if(up_cnt > 0)
		{
			syronor_point_add(up_cnt);
		}
		else if(up_cnt < 0)
		{
			
			syronor_point_use(up_cnt * -1);
		}
		user_kakin_point_now = syronor_point_get();
	}
	
	public int syronor_point_dialog()
	{
		int re_dialog = 0;
		
		// Idle returns -1, pending check or buy returns 0, and a finished result resets to idle and
		// returns 0.
		switch(syronor_dialog_mode)
		{
		case DlogModeNull:

			re_dialog = -1;
			break;
			
		case DlogModePointChk:
		case DlogModePointBuy:
		default:
			break;

		// Result modes are consumed once, so the next poll returns -1.
		case DlogModeBillingSuccess:
		case DlogModeBillingFailed:
		case DlogModeBillingResume:
			syronor_dialog_mode = DlogModeNull;
			break;
		}
		return re_dialog;		
	}

	public int jump_web_page2(String url, String err_url)
	{
		web_url = url;
		web_err_url = err_url;
		
		// Falls back to err_url only when opening url fails and err_url is not empty. The return
		// is always 0.
		if(exe_page_dialog() < 0)
		{
			if(!web_err_url.equals(""))
			{
				web_url = web_err_url;
				exe_page_dialog();
			}
		}		
		return 0;
	}
	
	Handler handler = new Handler();
	
	/**
	 * Set by showNews only when the popup exists and cleared by hideEverything; onPause leaves it
	 * set so onResume can show the news again.
	 */
	private boolean showingNews = false;
	private boolean showingAds = false;

    private static final int DlogModeNull = 0;
    private static final int DlogModePointChk = 1;
    private static final int DlogModePointBuy = 2;
    private static final int DlogModeBillingSuccess = 3;
    private static final int DlogModeBillingFailed = 4;
    private static final int DlogModeBillingResume = 5;
    
    /**
     * Static and written from the billing callbacks, onBillingResume and the request methods, then
     * read by polling.
     */
    public static int syronor_dialog_mode = DlogModeNull;
    
    
    /**
     * null until syronor_billing_create; every point method checks for that.
     */
    private SyronorBilling mBilling = null;
		
	
	/**
	 * @brief		非表示化処理
	 */	
	private void hide()
	{
		if (adv != null)
		{
			// Popup views are changed only on the UI thread.
			runOnUiThread( new Runnable()
			{
		    	public void run() 
		    	{
		    		adv.adv_view_off();
		    	}
		    } );
		}
	}

	/**
	 * @brief		ニュース表示
	 * @param		x	座標
	 * @param		y	座標
	 * @note		負の座標が指定された場合は何もしない
	 */
	public void showNews( final int x, final int y)
	{
		if ( (x >= 0)&&(y >= 0) )
		{
			news_x = x;
			news_y = y;
			
			if (adv != null)
			{
				showingNews = true;
				runOnUiThread( new Runnable() 
				{ 
					public void run() 
					{ 
						adv.adv_view(x,y);
					} 
				} 
				);
			}
		}

	}

	
	public void hideEverything()
	{
		showingNews = false;
		showingAds = false;
		hide();
	}
	
	/**
	 * @brief		問い合わせメール送信ダイアログ表示
	 * @param		appId	アプリID
	 */	
	public void sendMail(String appId)
	{
		// An empty purchase ID makes otoiawase use the stored IDs.
		SendMail.otoiawase(this, appId, "");		
	}
    
    /**
	 * @brief		動作言語日本設定確認
	 * @return	日本語以外で動作している場合にtrueを返す。
	 */	
    public boolean isEnglishMode() 
    {
        // Only the exact locales ja_JP and ja count as Japanese, so ja_JP returns false and en_US
        // returns true.
        if( !Locale.getDefault().equals(Locale.JAPAN) && !Locale.getDefault().equals(Locale.JAPANESE) )
        	return true;
        else
        	return false;       
    }
	
	@Override
	public void onConfigurationChanged(Configuration configuration)
	{
		super.onConfigurationChanged(configuration);
	}

	/**
	 * @brief		起動時処理
	 * @note		既に起動済みの場合は終了する
	 */
	@Override
	public void onCreate(Bundle icicle)
	{		
		super.onCreate(icicle);
		
		if(create_flg != 0)
		{			
			// A duplicate instance leaves myact null and create_flg unchanged.
			finish();
		}
		else
			
		{
			full_screen_chg();

			myact = this;
			create_flg = 1;
			
			// Only exact ja_JP gives "ja"; plain "ja" gives "en", unlike in isEnglishMode.
			if(Locale.JAPAN.equals(Locale.getDefault()))
			{
				la = "ja";
			}else
			{
				la = "en";
			} 
			
			// -1 marks that no news position has been set yet.
			news_y = -1;
			news_x = -1;
		}
	}
	
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // Cleared so the next instance may start, unless this one finished as a duplicate.
        if(myact == this) create_flg = 0;        
			// The popup is released and cleared so no later call reaches a freed view.
			if(adv != null)
			{
				adv.freeAdvView();
				adv = null;	
			}
    }

    
    @Override
    protected void onPause() 
    { 
        super.onPause();
       	
       	// Hides the popup without clearing showingNews, so the news returns on resume.
       	hide();
    } 

    @Override
    public void onResume() 
    { 
        super.onResume();
        
    	full_screen_chg();
    	
        // Created here rather than in onCreate, and only once per instance; la is already set by
        // then.
        if( adv == null )
        {
        	adv = new syronorAdvPop(this, la);
        }
        
        if( showingNews )
		{
         showNews(news_x, news_y);
		}
        
    	// Runs last, turning a pending check or buy into a Resume result when the user returns to
    	// the activity.
    	onBillingResume();        
    } 

}
