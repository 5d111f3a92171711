/*
 * Shows a three-button dialog that either sends an inquiry email prefilled with app and device
 * details or opens an FAQ page in a browser. otoiawase fills in a purchase ID from stored
 * preferences when the caller passes none, then dialog builds the buttons. The inquiry button
 * leads to send, which builds the mail body and starts an ACTION_SENDTO intent. The FAQ button
 * leads to launchBrowser. All texts and the FAQ address are looked up by resource name at run
 * time, so the running package must define each of them.
 */
package jp.syronor.sendmail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

import unnamed.u5104;

public class SendMail
{
	public static void dialog(Context context, String appId, String purchaseId)
	{
		AlertDialog.Builder builder = null;
		
		// The constructor that takes a theme exists only from Honeycomb on, so older versions fall
		// back to the default builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			builder = new AlertDialog.Builder(context,AlertDialog.THEME_TRADITIONAL);
		}
		else
		{
			builder = new AlertDialog.Builder(context);
		}
		
		builder.setMessage(getString(context, "sm_dialog_body"));
		builder.setPositiveButton(
			getString(context, "sm_button_inquiry"),
		    new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which)
			    {
					send(context, appId, purchaseId);
					return;
				}
			}
		);
		builder.setNeutralButton(
			getString(context, "sm_button_faq"),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int arg1)
			    {
					launchBrowser(context);
			    }
		    }
		);
		builder.setNegativeButton(
			getString(context, "sm_button_cancel"),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
			    {
			    }
		    }
		);
	
		// builder is assigned twice, so it is not effectively final and cannot be captured by the
		// Runnable; this final copy can.
		final AlertDialog.Builder b = builder;
		// For an Activity the dialog is shown on its UI thread, so callers on other threads work
		// too; any other context shows it on the calling thread.
		if(context instanceof Activity)
		{
			Activity activity = (Activity)context;
			activity.runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					b.create().show();
				}
			});
		}
		else
		{
			builder.create().show();
		}
	}
  
	/**
	 * Returns the label the package manager reports, or an empty string when the package lookup
	 * fails.
	 */
	public static final String getApplicationName(Context context)
	{
		PackageManager packageManager = context.getPackageManager();
		
		String APP = "";
	    try
	    {
		    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
		    APP = packageManager.getApplicationLabel(applicationInfo).toString();
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
		    e.printStackTrace();
	    }
		
	    return APP;
	}
	
	
	/**
	 * Concatenates one value from each of three preference files in a fixed order, and a missing
	 * key adds nothing. For example, if only UUID_KEY holds "abc", the result is "abc"; if none
	 * are set, it is empty.
	 */
	private static String getPurchaseID(Context context)
	{
		SharedPreferences pref;
		SharedPreferences pref2;
		SharedPreferences pref3;
	    String s1 = "";  
	    String s2 = "";
	    String s3 = "";
	    
		pref  = context.getSharedPreferences("syronorPref", Context.MODE_PRIVATE);
		pref2 = context.getSharedPreferences("PAYLIB_KEY", Context.MODE_PRIVATE);
		pref3 = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	    
	    s1 = pref.getString("SYRONOR_ID", "");
		s2 = pref2.getString("UUID_KEY", "");
		s3 = pref3.getString("SYRONOR_UUID", "");
	    
	   return s1 + s2 + s3;
	}
	
	
	/**
	 * getIdentifier returns 0 when no string of that name exists in the current package, and
	 * getString(0) then throws Resources.NotFoundException.
	 */
	private static String getString(Context context, String name)
	{
		Resources resources = context.getResources();
		return context.getString(resources.getIdentifier(name, "string", context.getPackageName()));
	}
  
	
	private static  final void launchBrowser(Context context)
	{
		Intent intent = new  Intent(Intent.ACTION_VIEW, Uri.parse(getString(context, "sm_faq_url")));
        // With NO_HISTORY the browser activity is not kept on the back stack once the user leaves
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
	}

	
	public static void otoiawase(Context context, String appId, String purchaseId)
	{
		String buyid = purchaseId;
		// Both null and "" count as missing here.
		if((buyid == null)||(buyid.isEmpty()))
		{
			buyid = getPurchaseID(context);
		}
		dialog(context, appId, buyid);

	}
	
	
	private static final void send(Context context, String appId, String purchaseId)
	{
		// The body is the resource text followed by Package, AppID, Version, Device, OS and
		// PurchaseID lines and a blank line. If anything in the block throws, the exception text
		// is appended in place of the remaining lines and the mail is still offered.
		StringBuffer b = new StringBuffer();
		try
		{
			b.append(getString(context, "sm_mail_body"));
			
			b.append("Package:" + context.getPackageName() + "\n");
			
			b.append("AppID:" + appId + "\n");
			
			String version = "";
			PackageManager packageManager = context.getPackageManager();
			try
			{
				version = u5104.getPackageInfo(packageManager, context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			// version stays empty when the package lookup fails.
			b.append("Version:" + version + "\n");

			b.append("Device:" + Build.MODEL + "\n");
			
			b.append("OS:" + Build.VERSION.RELEASE + "\n");
			
			b.append("PurchaseID:" + purchaseId + "\n");
	
			b.append("\n");
		}
		catch (Exception e)
		{
			b.append(e.toString());
		}
		
		Intent intent = new Intent();
		
		intent.setAction(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:support@inquiry.example"));
		// The subject has the form "(MODEL)AppName", with no space between the two parts.
		intent.putExtra(Intent.EXTRA_SUBJECT, "(" + Build.MODEL + ")" + getApplicationName(context));
		intent.putExtra(Intent.EXTRA_TEXT, b.toString());
		
		// NEW_TASK is required when the context is not an Activity, such as an application
		// context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(intent);
	}
	
}
