/*
 * Static Android helpers with little shared state: bitmap sample-size math, alert-dialog builders,
 * device and package queries, unit conversions, time and size formatting, file and image helpers,
 * and routines that act on other installed packages. The package-wide routines chain together:
 * killAllProcess force-stops each unfiltered installed app through reflection and then calls
 * setBroadcastReceiversEnabled, which disables matching boot-completed receivers.
 * clearOtherAppCache clears each app's cache directory through MApplication, then scans external
 * storage into the shared allApkFiles list and deletes what it found. hasAppInstall and
 * isPkgInstalled cache results in static fields under the class lock, and many helpers print and
 * swallow exceptions, returning an empty string, zero, -1, null or false instead.
 */
package com.calsavex.mystyle.boardktv.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calsavex.mystyle.boardktv.application.MApplication;
import com.obtazo.library.manager.ThreadPoolManager;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class Util {
    private static final String TAG = "Util";
	/**
	 * Turns the raw ratio from computeInitialSampleSize into an inSampleSize. Ratios up to 8 are
	 * raised to the next power of two, and larger ones to the next multiple of 8; for example 3
	 * becomes 4, 5 becomes 8 and 13 becomes 16. The second and third parameters are passed on
	 * positionally as minSideLength and maxNumOfPixels.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) 
	{ 		
		int initialSize = computeInitialSampleSize(options, reqWidth, reqHeight); 		
		int roundedSize;		
		if (initialSize <= 8)
		{ 			
			roundedSize = 1;			
			// Doubles from 1 until reaching initialSize; an initialSize of 1 or less leaves 1.
			while (roundedSize < initialSize)
			{				
				roundedSize <<= 1;			
			}		
		}
		else 		
		{			
			// Integer division rounds up to a multiple of 8: 9 gives 16 and 16 stays 16.
			roundedSize = (initialSize + 7) / 8 * 8; 
		}		
		return roundedSize; 
	}
	
	/**
	 * Computes a raw downscale ratio from options.outWidth and outHeight, so those must already be
	 * filled in. A value of -1 in either limit turns that limit off.
	 */
	public static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) 
	{
		double w = options.outWidth;
		double h = options.outHeight;
		// lowerBound is the smallest ratio that keeps the pixel count within maxNumOfPixels: a
		// 4000x3000 image with a limit of 1,000,000 pixels gives ceil(sqrt(12)) = 4.
		int lowerBound = (maxNumOfPixels == -1) ? 1 :(int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		// upperBound is the largest ratio that keeps both sides at least minSideLength: 4000x3000
		// with 500 gives min(8, 6) = 6. When minSideLength is -1, 128 is used.
		int upperBound = (minSideLength == -1) ? 128 :(int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength)); 
		// When the two limits conflict, the pixel limit wins, so the result never lets the image
		// exceed maxNumOfPixels.
		if (upperBound < lowerBound) 
		{ 
			
			return lowerBound; 		
		} 		
		// With both limits off, no downscaling is done. With only the side limit off, the pixel
		// bound is used; otherwise the side bound is used.
		if ((maxNumOfPixels == -1) && (minSideLength == -1))
		{ 
			
			return 1; 		
		} 		
		else if (minSideLength == -1) 		
		{ 			
			return lowerBound; 		
		} 		
		else 		
		{ 			
			return upperBound; 		
		}
	} 
    /**
     * Truncates Math.random()*range, so a positive range gives 0 to range-1 and a range of 0 gives
     * 0.
     */
    public static int RandomInt(int range){
        return (int)(Math.random()*range);
    }
	
	/**
	 * Builds and shows the dialog at once. Both buttons report to the same listener, which must
	 * check the which argument to tell them apart.
	 */
	public static AlertDialog showDialog(
			String msg,
			DialogInterface.OnClickListener listener,Context mContext){
		AlertDialog dialog = new AlertDialog.Builder(mContext).create();
        dialog.setMessage(msg);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "", listener);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "", listener);
        dialog.show();
        return  dialog;
	}
	
	/**
	 * 两个按钮更新的方法
	 */
	public static AlertDialog showDialog(String msg,String posText, String negaText,
			DialogInterface.OnClickListener listener, Context mContext) {
		AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		dialog.setMessage(msg);
		// The same listener serves both buttons; it receives BUTTON_NEGATIVE or BUTTON_POSITIVE in
		// which.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negaText, listener);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, posText,listener);
		dialog.show();
		return dialog;
	}
	
	/**
	 * 不可取消的对话框
	 */
	public static AlertDialog showDialog2(String msg,
			DialogInterface.OnClickListener listener, Context mContext) {
		AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		dialog.setMessage(msg);
		// The back key and outside touches cannot dismiss this dialog, so the only way out is one
		// of its buttons.
		dialog.setCancelable(false);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "", listener);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "", listener);
		dialog.show();
		return dialog;
	}

	/**
	 * @param title //弹窗消息
	 * @param positiveBtnText //按钮
	 * @param negativeBtnText //按钮
	 * @param onClickListener
	 * @param context
	 * @return
	 */
	public static AlertDialog createAlertDialog(Context context, String title, OnClickListener onClickListener, String positiveBtnText, String negativeBtnText){
		// Delegates with no title and both dismissal modes enabled. The dialog is only created, so
		// the caller must call show().
		return createAlertDialog(context, title, false, "", onClickListener, positiveBtnText, negativeBtnText,true,true);
	}

	public static AlertDialog createAlertDialog(Context context, String title,OnClickListener onClickListener,
			String positiveBtnText, String negativeBtnText,boolean canceledOnTouchOutside,boolean cancelable) {
		return createAlertDialog(context, title, false, "", onClickListener, positiveBtnText, negativeBtnText,canceledOnTouchOutside,cancelable);
	}

	/**
	 * Sets a title only when hasTitle is true. A null negativeBtnText leaves only the positive
	 * button. The dialog is returned without being shown.
	 */
	public static AlertDialog createAlertDialog(Context context, String title, boolean hasTitle, String titleText, OnClickListener onClickListener, String positiveBtnText, String negativeBtnText,boolean canceledOnTouchOutside,boolean cancelable){
		AlertDialog mAlertDialog = new AlertDialog.Builder(context).create();
		if(hasTitle){
			mAlertDialog.setTitle(titleText);
		}	
		mAlertDialog.setMessage(title);
		mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveBtnText, onClickListener);
		if(negativeBtnText!=null){
			mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeBtnText, onClickListener);
		}
		mAlertDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		mAlertDialog.setCancelable(cancelable);
		
		return mAlertDialog;
	}	
	
	/**
	 * Ignores a null or finishing activity; the three-argument form checks the same condition
	 * again.
	 */
	public static void showForceExitDialog(String title, final Activity activity){
		if(activity!=null && !activity.isFinishing()){
			showForceExitDialog(title, "", activity);
		}
	}
	
	/**
	 * 强制退出
	 * @param title
	 * @param btnTitle
	 * @param activity
	 */
	public static void showForceExitDialog(String title, String btnTitle, final Activity activity){
		// A finishing activity cannot host a new dialog window, so nothing is shown in that case.
		if(activity!=null && !activity.isFinishing()){
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(false);
			builder.setMessage(title);
			AlertDialog alertDialog = builder.create();
			// The only button finishes the hosting activity. Because the dialog cannot be
			// cancelled, pressing this button is the only way to leave it, which forces the exit.
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, btnTitle, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			});
			alertDialog.show();
			
			// The message view exists only after show(), so the centering must come after that
			// call.
			TextView msgText = (TextView) alertDialog.findViewById(android.R.id.message);
			msgText.setGravity(Gravity.CENTER);
		}
	}
	
	/**
	 * Reads the telephony device identifier. This needs the phone-state permission and may yield
	 * null on devices without one.
	 */
	public static String getDeviceId(Activity mContext){
		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE); 
		String DEVICE_ID = telephonyManager.getDeviceId();
		return DEVICE_ID;
	}
	
	/**
	 * Uses the application instance from MApplication, so no activity is needed.
	 */
	public static String getIMSI() {
		TelephonyManager tm = (TelephonyManager)MApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSubscriberId();
	}
	/**
	 * Returns the manifest meta-data string for id, or an empty string when the key is absent.
	 * Only NameNotFoundException is caught.
	 */
	public static String getMeta_Data(String id) {
		String val="";
		try {
			ApplicationInfo appInfo = MApplication.getInstance().getPackageManager().getApplicationInfo(MApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
			val = appInfo.metaData.getString(id, "");
		} catch (NameNotFoundException e) {
		}
		return val;
	}

	/**
	 * Returns this app's versionName, or an empty string if the package lookup fails.
	 */
	public static String getVersion(Context context) {
	    try {
	        PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_CONFIGURATIONS);
	        return packInfo.versionName;
	    } catch (NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
	
	/**
	 * Same lookup as getVersion, but returns versionCode, or 0 on failure.
	 */
	public static int getVersionCode(Context context){
		try {
	        PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_CONFIGURATIONS);
	        return packInfo.versionCode;
	    } catch (NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    return 0;
	}
	
	/**
	 * Packs the model, app version, device id, phone number, screen width and height, SDK level
	 * and CPU ABI into one semicolon-separated string of key:value pairs.
	 */
	public static String getDeviceInfo(Context context) {
		String model =android.os.Build.MODEL;//版本型号
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		PackageManager packageManager = context.getPackageManager();  
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		String VersionName = sdkVersion+"";//sdk版本
		String DEVICE_ID="";//设备id
		String Line1Number = "";
		String appversion = "";
		// Both lookups share one try block. If getPackageInfo throws, the phone number is never
		// read and both values stay empty; the failure is reported through MobclickAgent.
		try {
			appversion = packageManager.getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS).versionName;
			Line1Number = tm.getLine1Number();//手机号
		} catch (NameNotFoundException e) {
			e.printStackTrace();

			MobclickAgent.reportError(MApplication.getInstance(), e);
		}catch (Exception e){
			e.printStackTrace();
			MobclickAgent.reportError(MApplication.getInstance(), e);
		}
		// Read outside the try block, so an exception here propagates to the caller.
		DEVICE_ID = tm.getDeviceId();
		return "Device:"+model+";Appversion:"+appversion+";DeviceId:"+DEVICE_ID+";Line1Number:"+Line1Number+";ScreenWidth:"+DipUtil.getScreenWidth()
				+";ScreenHight:"+DipUtil.getScreenHeight()+";SdkVersion:"+VersionName+";CPU:"+Build.CPU_ABI;
	}

	
	
	/**
	 * 将字符串写入文件
	 */
	public static void writeToFile(String filePath, String source) {  
		// Deletes and recreates any existing file before writing. The parent directory must exist,
		// and any failure is only printed.
		File f = new File(filePath);
		try {
			if (f.exists()) {
				f.delete();
				f.createNewFile();
			}
			try (OutputStream fout = new FileOutputStream(f)) {
				// Encodes explicitly as UTF-8, so the written bytes do not depend on the platform
				// default charset.
				fout.write(source.getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * sha1摘要
	 * @param strToEnc
	 * @return
	 */
	public static String sha1(String strToEnc)	{
		// Null or empty input returns null instead of a digest.
		if (strToEnc == null || strToEnc.length() == 0)
			return null;
		
		char hexDigits[]={
			'0','1', '2', '3', '4',
			'5','6', '7', '8', '9',
			'a','b', 'c', 'd', 'e', 'f'
		};
		
		try{
			MessageDigest messageDigest=MessageDigest.getInstance("SHA1");
			// getBytes() uses the platform default charset, so the hash of non-ASCII text depends
			// on that charset.
			messageDigest.update(strToEnc.getBytes());
			byte[] byteArray=messageDigest.digest();
			char[] md5Bytes=new char[byteArray.length*2];
			int k=0;
			// Each digest byte becomes two lowercase hex characters, high nibble first, so 0x3c
			// gives '3' then 'c'. The & 0xf mask keeps the high nibble correct after a negative
			// byte is sign-extended. A 20-byte SHA-1 digest yields 40 characters.
			for (int i = 0; i < byteArray.length; i++){
					byte byte0=byteArray[i];
					md5Bytes[k++]=hexDigits[byte0>>>4&0xf];
					md5Bytes[k++]=hexDigits[byte0&0xf];
			}
			return new String(md5Bytes);
		}catch(Exception e){
			return null;
		}
	}
	
	/**
     * 跳转权限设置界面
     */
	public static void goToSetting(Context mContext) {
		// Opens the system app-details screen for the package named in this URI. A non-activity
		// context would need FLAG_ACTIVITY_NEW_TASK, which is not set here.
		Uri packageURI = Uri.parse("package:com.fenteria.mystyle");
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				packageURI);
		mContext.startActivity(intent);
	}

	public static void setTextViewDrawableLeft(TextView textView,int resId,Context mContext){
		// Places the drawable at its intrinsic size on the left and clears the other three sides.
		textView.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(resId), null, null, null);
	}
	
	/**
	 * 根据手机的分辨率从 sp 的单位 转成为 px(像素)
	 */
	public static int sp2px(Context mContext, int spValue) {
		// Multiplies by scaledDensity, which includes the user's font scale, and adds 0.5 before
		// truncating so the value rounds: 15sp at 2.75 gives 41.25 + 0.5, which becomes 41.
		final float fontScale = mContext.getResources()
				.getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}
	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dip(Context mContext, float pxValue) {
		final float scale = mContext.getResources()
				.getDisplayMetrics().density;
		// Divides by density and rounds the same way: 100px at density 2.75 gives 36.36 + 0.5,
		// which becomes 36.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context mContext, float dpValue) {
		final float scale = mContext.getResources()
				.getDisplayMetrics().density;
		// Logs the density, densityDpi, screen height and result on every call.
		LogUtils.i("getHeightPx",new Object[]{scale+"-->"+mContext.getResources().getDisplayMetrics().densityDpi+"-->"+mContext.getResources().getDisplayMetrics().heightPixels+"-->"+(int) (dpValue * scale + 0.5f)});
		return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 sp
	 */
	public static int px2sp(Context mContext, float pxValue) {
		final float fontScale = mContext.getResources()
				.getDisplayMetrics().scaledDensity;
		return (int) (pxValue / fontScale + 0.5f);
	}
/**
 * 返回高度 全屏
 * @param activity
 */
	public static int getHeightPx(Activity activity) {

		// Logs the density values, then returns heightPixels from the default display's metrics.
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		LogUtils.i("getHeightPx",dm.density+"-->"+dm.densityDpi+"-->"+dm.heightPixels+"-->"+dm.widthPixels);
		return dm.heightPixels;
	}
	
	/**
	 * 返回宽度 全屏
	 * @param activity
	 */
	public static int getWidthPx(Activity activity){
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
	
	public static int getStatusBarHeight(Context context) {  
	      int result = 0;  
	      // Looks up the framework's status_bar_height dimension by name. An id of 0 means it was
	      // not found, and 0 is returned.
	      int resourceId = context.getResources().getIdentifier("status_bar_height","dimen", "android");  
	      if (resourceId > 0) {  
	          result = context.getResources().getDimensionPixelSize(resourceId);  
	      }  
	      return result;  
		}  
	
	/**
	 * Shared counter for generateViewId. It starts at 1, so the first id handed out is 1.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
	/**
	 * 动态生成id
	 * @return
	 */
	public static int generateViewId() {
	    // Lock-free retry loop: it reads the counter, computes the successor and retries if
	    // another thread changed the counter in between. Each caller therefore gets a distinct id
	    // until the counter wraps.
	    for (;;) {
	        final int result = sNextGeneratedId.get();
	        // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
	        int newValue = result + 1;
	        // The old value is the one returned, so 0x00FFFFFF is handed out once before the
	        // counter restarts; ids repeat after 16,777,215 calls.
	        if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
	        if (sNextGeneratedId.compareAndSet(result, newValue)) {
	            return result;
	        }
	    }
	}
	
	 /**
	  * Null or empty text returns false. Otherwise the result is true when the pattern matches
	  * anywhere in source.
	  */
	 public static boolean containsEmoji(String source) {  
		 	if(TextUtils.isEmpty(source)){
		 		return false;
		 	}
	        Pattern emoji = Pattern.compile("");  
	        Matcher emojiMatcher = emoji.matcher(source);  
	        if (emojiMatcher.find()) {  
	            return true;  
	        } else{  
	            return false;  
	        }    
	 }  
	 
	 /**
	  * This Context overload reads heightPixels from the resources' display metrics without
	  * logging.
	  */
	 public static int getHeightPx(Context context) {
			return context.getResources().getDisplayMetrics().heightPixels;
		}
	 
	 public static String keepTwoFloat(double sourceDouble)
	 {
	     // Always shows two decimals, so 3 becomes 3.00. The decimal separator follows the default
	     // locale.
	     DecimalFormat df = new DecimalFormat("0.00");   
	     String valueDouble = df.format(sourceDouble);
	     return valueDouble;
	 }
	 
	 public static boolean sameNetwork(String destination,
				String localAddress, String mask) throws Exception {
		    byte[] destinationArr = InetAddress.getByName(destination).getAddress();
		    byte[] localAddressArr = InetAddress.getByName(localAddress).getAddress();
		    byte[] maskArr = InetAddress.getByName(mask).getAddress();
		    for (int i = 0; i < destinationArr.length; i++) {
		        if ((destinationArr[i] & maskArr[i]) != (localAddressArr[i] & maskArr[i])) {
		            return false;
		        }
		    }
		    return true;
		}
	 
	 public static String convertToReadableDuration(long duration) {
	        // Rounds milliseconds up to whole seconds: 61,001 ms gives 62 s, which splits into 1
	        // minute and 2 seconds; 0 stays 0.
	        long second = (duration + 999) / (1000);

	        int min = (int) (second / 60);
	        int sec = (int) (second % 60);

	        String instanceDurationReadable = String.format("", min, sec);
	        return instanceDurationReadable;
	    } 
	 
	 public static final String getMessageDigest(String url) {

			// Uses the same hex encoding as sha1. Any exception, including one from a null url,
			// ends in a null result.
			final char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
					'9', 'a', 'b', 'c', 'd', 'e', 'f' };
			MessageDigest digester;

			try {
				digester = MessageDigest.getInstance("");
				digester.update(url.getBytes());
				final byte[] digest = digester.digest();
				final char[] str = new char[digest.length * 2];
				int index = 0;

				for (final byte element : digest) {
					str[index++] = digits[(element >>> 4) & 0xf];
					str[index++] = digits[element & 0xf];
				}
				return new String(str);
			} catch (final Exception e) {
				return null;
			}
		}
	 
	 
	 public static String formatFileSize(double fileSize)
	 {
		  // Divides a byte count by 1,048,576 and keeps two decimals: 1,572,864 gives 1.50.
		  long megaByte = 1024 * 1024;
	      DecimalFormat df = new DecimalFormat("#0.00");
	      String sizeStr = "";
	      fileSize=fileSize/megaByte;
	      sizeStr = df.format(fileSize);
	      return sizeStr;
	 }
	 
	    /** 检查设备是否具有摄像机硬件 */
	    public static boolean checkCameraHardware(Context context) {
	        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
	            // 这个设备有一个相机
	            return true;
	        } else {
	            // 这个设备没有摄像头
	            return false;
	        }
	    }
	 
	    /**
	     * Returns null when the camera at index cannot be opened. A non-null camera must be
	     * released by the caller before others can open it.
	     */
	    public static Camera getCameraInstance(int index){
	        Camera c = null;
	        try {
	            c = Camera.open(index); // 尝试得到一个相机实例。
	        }
	        catch (Exception e){
	            // 相机不可用。(被占用或者是不存在)
	        }
	        return c;
	    }

		    public static void  setMuteAll(Context ctx,boolean isStfopMusic){
			// Passing true mutes, and false unmutes, the voice call, system, ring, music, DTMF and
			// notification streams together.
			AudioManager  mAudioManager =  (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
			int [] mStream={AudioManager.STREAM_VOICE_CALL,AudioManager.STREAM_SYSTEM,
					AudioManager.STREAM_RING,AudioManager.STREAM_MUSIC,
					AudioManager.STREAM_DTMF,AudioManager.STREAM_NOTIFICATION};
				 for(int i=0;i<mStream.length;i++){
					 mAudioManager.setStreamMute(mStream[i],isStfopMusic);
				 }
			}

		/**
		 * Calls the hidden getWifiApState method and reads the WIFI_AP_STATE_ENABLED field by
		 * reflection, then compares them. The four caught reflection failures return false.
		 * getDeclaredMethod finds only methods declared on the runtime class itself.
		 */
		public static boolean isWifiApOpen(Context context) {
			try {
				WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				Method method = manager.getClass().getDeclaredMethod("getWifiApState");
				int stateNumber = (Integer) method.invoke(manager);

				/**
				 *  这里使用反射来获得属性值，保证与操作系统的版本兼容问题。
				 * 若用常数值比较的话，若操作系统修改了数字定义，app就不行了。
				 */
				int enabledState = (Integer) manager.getClass().getDeclaredField("WIFI_AP_STATE_ENABLED").get(manager);
				return stateNumber == enabledState;
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				return false;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return false;
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				return false;
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * Fits the aspect ratio of secondV inside the box video. If video is as wide or wider, its
		 * height is kept and the width scaled; otherwise its width is kept. For example, 1920x1080
		 * with 4x3 gives 1440x1080, and 1080x1920 with 16x9 gives 1080x607.
		 */
		public static Point calculateProperSize(PointF video, PointF secondV) {
			//获取宽高比
			Point p=new Point();
			if (video.x / video.y >= secondV.x / secondV.y) {
				p.y = (int) (video.y);
				p.x =(int)(secondV.x / secondV.y * video.y);
			}else {
				p.x = (int)(video.x);
				p.y =(int)(secondV.y / secondV.x * video.x);
			}
			return p;
		}

		/**
		 * Always produces HH:MM:SS with zero padding: 3725 gives 01:02:05. Hours above 99 print
		 * all of their digits.
		 */
		public static String formatSeconds(long second){
			String formatString="";
			long h,m,s;
			h=second/3600;
			m=(second-h*3600)/60;
			s=(second-h*3600-m*60);
			if(h<10){
				formatString+="0";
			}
			formatString+=h+":";
			if(m<10){
				formatString+="0";
			}
			formatString+=m+":";
			if(s<10){
				formatString+="0";
			}
			formatString+=s;
			return formatString;
		}
	/**
	 * Leaves out the hour field when it is zero: 125 gives 02:05, while 3725 gives 01:02:05.
	 */
	public static String formatSeconds2(long second){
		String formatString="";
		long h,m,s;
		h=second/3600;
		m=(second-h*3600)/60;
		s=(second-h*3600-m*60);
		if(h>0){
			if(h<10){
				formatString+="0";
			}
			formatString+=h+":";
		}

		if(m<10){
			formatString+="0";
		}
		formatString+=m+":";
		if(s<10){
			formatString+="0";
		}
		formatString+=s;
		return formatString;
	}
	/**
	 * Converts currentPosinMs to microseconds for getFrameAtTime. If no frame comes back there, it
	 * falls back to the retriever's default frame. Throwable is caught so a bad path returns null,
	 * and the finally block always releases the retriever.
	 */
	public static Bitmap getCoverFromVideo(String localPath,long currentPosinMs){
		MediaMetadataRetriever media = null;
		Bitmap bmp = null;
		try {
			media = new MediaMetadataRetriever();
			media.setDataSource(localPath);
			bmp = media.getFrameAtTime(currentPosinMs * 1000);
			if(bmp==null){
				bmp = media.getFrameAtTime();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}finally{
			if(media!=null) try { media.release(); } catch (IOException e) { e.printStackTrace(); }
		}
		return bmp;
	}
    /**
     * Writes the bitmap returned by createScaledBitmap, at the original size, as PNG, where the
     * quality value is ignored, and then recycles that bitmap. A missing directory is only
     * printed.
     */
    public static void saveBitmapToFile(Bitmap bmp,String saveName){
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(saveName);
			Bitmap nbmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), false);
			nbmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
			if(nbmp!=null && !nbmp.isRecycled()){
				nbmp.recycle();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}finally{
			if(fileOutputStream!=null){
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
    /**
     * 根据时间戳确定时长
     * @param msec
     * @return
     */
    public static String duration2Time(long msec){
    	// Non-positive input returns 00:00 directly.
    	if(msec<=0){
			return "00:00";
		}
    	StringBuilder sb = new StringBuilder();
    	// Splits whole seconds into ss, mm and hh, with hh taken modulo 60; 3,725,000 ms gives hh
    	// 1, mm 2, ss 5. The hour part is appended only when it is nonzero.
    	long tsec = msec/1000;
    	long ss = tsec%60;
    	long diff = tsec/60;
    	long mm = diff%60;
    	long hh = diff/60%60;
    	String.format("", hh);
    	if(hh!=0){
    		sb.append(String.format("", hh));
    		sb.append(":");
    	}
    	sb.append(String.format("", mm));
    	sb.append(":");
    	sb.append(String.format("", ss));
    	return sb.toString();
    }
    
    /**
     * Returns the raw resource id for a name given without its extension, or 0 when none exists.
     */
    public static int getRawResource(String fileName) {
		Context mContext = MApplication.getInstance().getApplicationContext();
		return mContext.getResources().getIdentifier(fileName, "raw",
				mContext.getPackageName());
	}
    
    /**
     * Counts each character of result that occurs anywhere in correctStr, so repeats count every
     * time: aab against ab gives 3. An empty correctStr returns 0, while a null result throws.
     */
    public static int getCorrectCount(String result, String correctStr){
    	int count = 0;
    	if(TextUtils.isEmpty(correctStr)){
    		return 0;
    	}
    	char [] charArray = result.toCharArray();
    	for(char c:charArray){
    		if(correctStr.contains(String.valueOf(c))) {
    			count++;
    		}
    	}
    	return count;
    }
	/**
	 * Treats both preinstalled apps and updated system apps as system apps; null info is not one.
	 */
	public static boolean isSystemApp(ApplicationInfo info) {
		if (info == null) {
			return false;
		} else {
			if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
					|| (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
				return true;
			} else {
				return false;
			}
		}
	}

/**
 * Calls the hidden ActivityManager.forceStopPackage through reflection. Without the needed system
 * permission, the SecurityException from the call arrives as InvocationTargetException and is only
 * printed.
 */
public static void forceStopPackage(String pkgName) {
	Context ctx = MApplication.getInstance().getApplicationContext();
    ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
    Class<?> amClass = null;
	try {
		amClass = Class.forName("android.app.ActivityManager");
		Method forceStopPackage = amClass.getMethod("forceStopPackage", String.class);
		forceStopPackage.invoke(am, pkgName);
	} catch (NoSuchMethodException e) {
		e.printStackTrace();
	} catch (ClassNotFoundException e) {
		e.printStackTrace();
	} catch (IllegalAccessException e) {
		e.printStackTrace();
	} catch (InvocationTargetException e) {
		e.printStackTrace();
	}
}

public static void killAllProcess(final Context mContext){
	// The Runnable passed to ThreadPoolManager.cacheExecute force-stops each installed app that is
	// not filtered out, then calls setBroadcastReceiversEnabled.
	ThreadPoolManager.cacheExecute(new Runnable() {

		@Override
		public void run() {
			PackageManager pm = mContext.getPackageManager();
			List<ApplicationInfo> appInfos = pm.getInstalledApplications(0);
			for (ApplicationInfo info : appInfos) {
				// System apps and packages under com.android are skipped.
				if(isSystemApp(info))
				continue;
				if (info.packageName.startsWith("com.android"))
					continue;
				if (info.packageName.startsWith(""))
					continue;
				forceStopPackage(info.packageName);
			}
			setBroadcastReceiversEnabled(mContext);
		}
		
	});
}

/**
 * Considers only packages holding the given permission, and runs on the calling thread. A null
 * list leaves nothing to do.
 */
public static void killAllProcess(Context context, String permission) {
	PackageManager pm = context.getPackageManager();
	List<PackageInfo>  appInfos = pm.getPackagesHoldingPermissions(new String[] { permission },
			PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
	if (appInfos != null) {
		for (PackageInfo info : appInfos) {
				if(isSystemApp(info.applicationInfo))
				continue;
			if (info.packageName.startsWith(""))
				continue;
			forceStopPackage(info.packageName);
			Log.d(TAG,"killAllProcess: "+info.packageName);
		}
	}
}

/**
 * Diagnostic only: lists boot-completed receivers, including disabled ones, and logs each
 * component's enabled setting without changing it.
 */
public static void queryBroadcastReceivers(Context mContext) {
	Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
	PackageManager pm = mContext.getPackageManager();
	List<ResolveInfo> resolveInfos = pm.queryBroadcastReceivers(intent,
			PackageManager.GET_DISABLED_COMPONENTS);
	for (ResolveInfo info : resolveInfos) {
			String packageName = info.activityInfo.packageName;
			if(isSystemApp(info.activityInfo.applicationInfo))
				continue;
			if(packageName.startsWith("com.android"))
				continue;
			if (packageName.startsWith(""))
				continue;
			ComponentName com = new ComponentName(info.activityInfo.packageName,
					info.activityInfo.name);
			Log.d(TAG, "COMPONENT_ENABLED_STATE:" + pm.getComponentEnabledSetting(com)
					+ "\tpackageName:" + info.activityInfo.packageName + "\tclass:" + info.activityInfo.name);
		
	}
}
	/**
	 * Every matching boot-completed receiver outside the filters is passed false, so this disables
	 * them. A null context returns at once, and the work goes through
	 * ThreadPoolManager.cacheExecute.
	 */
	public static void setBroadcastReceiversEnabled(final Context mContext) {
		if(mContext==null) return;
		ThreadPoolManager.cacheExecute(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
				PackageManager pm = mContext.getPackageManager();
				List<ResolveInfo> resolveInfos = pm.queryBroadcastReceivers(intent,
						PackageManager.GET_SIGNATURES);
				if(resolveInfos==null||resolveInfos.size() == 0)
					return;
				for (ResolveInfo info : resolveInfos) {
						String packageName = info.activityInfo.packageName;
						if(isSystemApp(info.activityInfo.applicationInfo))
							continue;
						if(packageName.startsWith("com.android"))
							continue;
						if (packageName.startsWith(""))
							continue;
						ComponentName com = new ComponentName(info.activityInfo.packageName,
								info.activityInfo.name);
						LogUtil.d(TAG, "COMPONENT_ENABLED_STATE:" + pm.getComponentEnabledSetting(com)
								+ "\tpackageName:" + info.activityInfo.packageName + "\tclass:" + info.activityInfo.name);
						setComponentEnabled(pm, com, false);
					}
				
			}
		});
		
	}

	/**
	 * Maps flag to the explicit enabled or disabled state. DONT_KILL_APP keeps the owning app's
	 * process running while the change applies.
	 */
	private static void setComponentEnabled(PackageManager pm, ComponentName com, boolean flag) {
		pm.setComponentEnabledSetting(com, flag ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
	
	/**
	 * Only logs whether checkPermission reports SYSTEM_ALERT_WINDOW as granted for packageName;
	 * the result is not returned.
	 */
	public static void CheckPermission(Context context,String packageName){
		PackageManager pm = context.getPackageManager();
		boolean permission = (PackageManager.PERMISSION_GRANTED == pm.checkPermission("android.permission.SYSTEM_ALERT_WINDOW", packageName));
		if(permission){
			Log.d(TAG, "Permission Granted!");
		}else{
			Log.d(TAG, "Permission Denied!");
		}
	}
	
	/**
	 * Logs every permission group the package manager reports; a null list returns early.
	 */
	public static void getAllPermissionGroups(){
		PackageManager pm = MApplication.getInstance().getApplicationContext().getPackageManager();
		List<PermissionGroupInfo> permissionGroupInfos = pm.getAllPermissionGroups(PackageManager.GET_META_DATA);
		if(permissionGroupInfos==null) return;
		for(PermissionGroupInfo info:permissionGroupInfos){
			Log.d(TAG, "PermissionGroupInfo:"+info.toString());
		}
	}

	/**
	 * One Runnable passed to ThreadPoolManager.cacheExecute clears each unfiltered app's cache
	 * directory through a package context. It adds the cleared sizes to clearBandiFolder(0),
	 * reports the total through showClearSize, and then deletes each .apk found on external
	 * storage.
	 */
	public static void clearOtherAppCache() {
		ThreadPoolManager.cacheExecute(new Runnable() {

			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				Context context = MApplication.getInstance().getApplicationContext();
				PackageManager pm = context.getPackageManager();
				List<ApplicationInfo> appInfos = pm.getInstalledApplications(0);
				long totalClearSize=0;
				for (ApplicationInfo info : appInfos) {
					if(isSystemApp(info))
					continue;
					if (info.packageName.startsWith("com.android"))
						continue;
					Log.d(TAG, "packageName:" + info.packageName);
					try {
						// CONTEXT_IGNORE_SECURITY lets a context for another package be created. A
						// NameNotFoundException skips that app and the loop continues.
						Context other = context.createPackageContext(info.packageName, Context.CONTEXT_INCLUDE_CODE
								| Context.CONTEXT_IGNORE_SECURITY);
						File f = Util.getDiskCacheDir(other);
						long workSize = MApplication.getInstance().clearCacheFolder(f);
						totalClearSize+=workSize;
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
				}
				totalClearSize+=MApplication.getInstance().clearBandiFolder(0);
				MApplication.getInstance().showClearSize(totalClearSize);

				// 查找所有apk文件
				getAllApkFile(Environment.getExternalStorageDirectory());
				try {
					// Each entry is checked again as an existing regular file before deletion, and
					// the list is emptied afterwards so the next scan starts fresh.
					for (File file : allApkFiles) {
						if (file.isFile() && file.exists()) { // 判断是否为文件
							long size = file.length();
							boolean result = file.delete();

						}
					}
					allApkFiles.clear();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage());
				}
			}
		});
	}

	public static File getDiskCacheDir(Context context) {
		// Uses the external cache directory when external storage is mounted or not removable, and
		// the internal cache directory otherwise.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
			return context.getExternalCacheDir();
		} else {
			return context.getCacheDir();
		}
	}

	/**
	 * True while a scan is within its 60-second cool-down. It is a plain static flag, read and
	 * written without a lock.
	 */
	private static boolean isScan;
	/**
	 * Collects the results of findApkFile. The list is filled by the scan and cleared by
	 * clearOtherAppCache after deletion.
	 */
	public final static List<File> allApkFiles = Collections.synchronizedList(new ArrayList<File>());

	public static void getAllApkFile(File file) {
		if (isScan) {
			return;
		}
		// A post delayed by 60,000 ms resets the flag, so repeated calls within a minute do not
		// scan.
		isScan = true;
		MainHandlerUtil.postDelayed(new Runnable() {
			public void run() {
				isScan = false;
			}
		}, 60000);
		// The scan itself runs on the calling thread.
		findApkFile(file);
	}

	/**
	 * Recursive walk: files whose lowercased name ends in .apk are added as absolute files, and
	 * directories recurse. A null or empty listFiles result ends that branch.
	 */
	private static void findApkFile(File file) {
		if (file.isFile()) {
			// 是文件, 判断后缀名
			String name = file.getName().toLowerCase();
			if (name.endsWith(".apk")) {
				Log.e(TAG, String.format("dsadsadsadsaf2222 = %s", file.getPath()));
				allApkFiles.add(file.getAbsoluteFile());
			}
		} else {
			// 是文件夹, 再细分
			File[] files = file.listFiles();
			if (files != null && files.length > 0) {
				for (File f : files) // 递归
					findApkFile(f);
			}
		}
	}
	/**
	 * The two sysfs locations tried for the HDMI switch state; the second is used when the first
	 * file is absent.
	 */
	static final String SWITCH_STATUS_PATH1 = "/sys/devices/virtual/switch/hdmi/state";
	static final String SWITCH_STATUS_PATH2 = "/sys/class/switch/hdmi/state";
	public static boolean isHdmiSwitchSet() {
		File hdmiStatusFile = new File(SWITCH_STATUS_PATH1);
		if (!hdmiStatusFile.exists()) {
			hdmiStatusFile = new File(SWITCH_STATUS_PATH2);
		}

		boolean isHdmiSetMirror = false;

		// Reads the first integer, and any value above 0 means true. Any failure, such as a
		// missing file or non-numeric content, leaves the result false.
		try {
			Scanner hdmiStatusScanner = new Scanner(hdmiStatusFile);
			int i = hdmiStatusScanner.nextInt();
			hdmiStatusScanner.close();
			isHdmiSetMirror = i > 0;
		} catch (Exception localException) {
		}
		return isHdmiSetMirror;
	}

	/**
	 * Cached result of hasAppInstall and the time it was taken. A lastTime of -1 forces a lookup
	 * on the first call.
	 */
	private static boolean hasApp;
	private static long lastTime = -1;
	public synchronized static boolean hasAppInstall(){
		// 缓存检查结果，避免频繁查询
		if ((System.currentTimeMillis() - lastTime) > (hasApp?60000:6000)) {
			hasApp = isPkgInstalled(MApplication.getInstance(), "com.calsavex.mystyle.coursewareh5");
			lastTime = System.currentTimeMillis();
		}
		return hasApp;
	}

	public static int versionCode = -1;

	/**
	 * Besides returning the boolean, this stores the package's versionCode in the static
	 * versionCode field, or -1 when it is missing. Callers read that field after this returns.
	 */
	public synchronized static boolean isPkgInstalled(Context ctx, String packageName) {

		PackageInfo info = null;
		try {
			info = ctx.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_CONFIGURATIONS);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (info == null) {
			versionCode = -1;
			return false;
		} else {
			versionCode = info.versionCode;
			Log.i(TAG,"Installed versionCode:"+versionCode);
			return true;
		}
	}

	/**
	 * Same lookup, but leaves the shared versionCode field untouched. A result of -1 means the
	 * package is not installed or the lookup failed.
	 */
	public synchronized static int getAppVersion(Context ctx, String packageName) {
		PackageInfo info = null;
		try {
			info = ctx.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_CONFIGURATIONS);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (info == null) {
			return -1;
		} else {
			return info.versionCode;
		}
	}


    /**
     * Lists only the direct children of path that have an image extension; a missing path gives an
     * empty list. listFiles returns null for a plain file, so an existing path must be a
     * directory.
     */
    public static List<String> getImageFilePaths(String path) {
    	List<String> filePaths = new ArrayList<String>();
    	File dirs = new File(path);
    	if(!dirs.exists()) {
    		return filePaths;
    	}
    	File files[] = dirs.listFiles();
    	File file = null;
    	for(int i=0;i<files.length;i++) {
    		file = files[i];
    		if(checkIsImageFile(file.getPath())) {
    			filePaths.add(file.getPath());
    		}
    	}
    	return filePaths;
	}
    
    public static boolean checkIsImageFile(String fileName) {
        boolean isImageFile = false;

            // 获取扩展名
        String fileEndName = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        if (fileEndName.equals("jpg") || fileEndName.equals("png") || fileEndName.equals("gif")
            || fileEndName.equals("jpeg") || fileEndName.equals("bmp")) {
            isImageFile = true;
        } else {
            isImageFile = false;
        }
        return isImageFile;
    }
    
    public static boolean checkIsAudioFile(String fileName) {
        boolean isImageFile = false;

            // 获取扩展名
        String fileEndName = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        if (fileEndName.equals("") || fileEndName.equals("")) {
            isImageFile = true;
        } else {
            isImageFile = false;
        }
        return isImageFile;
    }
    
    /**
     * Same directory listing as getImageFilePaths, filtered by checkIsAudioFile.
     */
    public static List<String> getAudioFilePaths(String path) {
    	List<String> filePaths = new ArrayList<String>();
    	File dirs = new File(path);
    	if(!dirs.exists()) {
    		return filePaths;
    	}
    	File files[] = dirs.listFiles();
    	File file = null;
    	for(int i=0;i<files.length;i++) {
    		file = files[i];
    		if(checkIsAudioFile(file.getPath())) {
    			filePaths.add(file.getPath());
    		}
    	}
    	return filePaths;
	}

	/**
	 * 读取文件内容
	 * @param filename
	 * @param context
	 * @return
	 */
	public static String getJson(String filename ,Context context){
		// Joins the lines with their line breaks removed, decoding with the platform default
		// charset. On IOException it returns whatever was read so far, which is nothing if the
		// file could not be opened.
		StringBuilder builder = new StringBuilder();
		File file = new File(filename);
		try (FileInputStream inputStream = new FileInputStream(file);
			 BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
			String str = null;
			while((str = reader.readLine())!=null){
				builder.append(str);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return builder.toString();

	}

	/**
	 * 获取系统版本
	 * @return
     */
	public static String getSystemVersion(){
		return Build.VERSION.RELEASE;
	}

	/**
	 * 获取设备型号
	 * @return
     */
	public static String getSystemModel(){
		return Build.MODEL;
	}

	/**
	 * 获取手机品牌
	 * @return
     */
	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	/**
	 * Orders strings by character code from the first position, logging each one before and after.
	 * For example, b, a, c becomes a, b, c: at i=0, b and a swap, and no later pair needs one.
	 * When one string is a prefix of another, no swap happens, so that pair keeps its incoming
	 * order.
	 */
	public static List<String> order(List<String> sorts) throws Exception {
		List<String> orderSorts = new ArrayList<String>();
		for(String s :sorts){
			LogUtils.i("",s);
		}

		// 集合嵌套数组
		List<char[]> charSorts = new ArrayList<char[]>();
		for (int i = 0; i < sorts.size(); i++) {
			charSorts.add(sorts.get(i).toCharArray());
		}

		// 按字符逐位比较排序
		for (int i = 0; i < charSorts.size(); i++) {
			for (int j = 0; j < charSorts.size(); j++) {
				char args1[] = charSorts.get(i);
				char args2[] = charSorts.get(j);
				// Reference comparison: it skips only when i and j hold the same array object.
				if (args1 == args2) {// 同一个元素
					continue;
				}
				int limit = args1.length > args2.length ? args2.length : args1.length;
				for (int k = 0; k < limit; k++) {
					// A larger character swaps the pair only when i < j. When i > j, the k loop
					// just goes on, which can never lead to a swap.
					if (args1[k] > args2[k]) {
						if (i < j) {// 逆序，交换
							charSorts.set(j, args1);
							charSorts.set(i, args2);
							break;
						}
					} else if (args1[k] == args2[k]) {// 相同，比较下一个
						continue;
					} else {// 顺序，无需交换
						break;
					}

				}
			}
		}
		for (char[] chars : charSorts) {
			orderSorts.add(String.valueOf(chars));
			LogUtils.i("", String.valueOf(chars));
		}
		return orderSorts;
	}

	/**
	 * 从机器特征文件获取机器码ID
	 *
	 * @return
	 */
	public static String getDeviceId() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(""));
			return reader.readLine();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// safeClose tolerates the null reader left behind when opening failed.
			safeClose(reader);
		}
		return "";
	}

	/**
	 * 安全关闭流
	 *
	 * @param close
	 * @return true代表关闭成功，否则失败
	 */
	public static boolean safeClose(Closeable close) {
		try {
			if (close != null) {
				close.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Apache HttpClient socket factory whose sockets come from a TLS SSLContext built on the trust
	 * managers of the given truststore. The sslContext field is assigned before the constructor
	 * body runs, and the body then initializes it. Both createSocket overrides delegate to that
	 * context's socket factory.
	 */
	private static class SSLSocketFactoryEx extends SSLSocketFactory {

		SSLContext sslContext = SSLContext.getInstance("TLS");

		public SSLSocketFactoryEx(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			super(truststore);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(truststore);

			// No key managers are passed, so the client presents no certificate; the default
			// random source is used and server certificates are checked against the truststore.
			sslContext.init(null, tmf.getTrustManagers(), null);
		}

		@Override
		public Socket createSocket(Socket socket, String host,
								   int port, boolean autoClose) throws IOException {
			// Layers TLS over an already connected socket, such as one through a proxy. autoClose
			// decides whether closing the TLS socket also closes the underlying one.
			return sslContext.getSocketFactory().createSocket(socket, host, port,
					autoClose);
		}
		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}



}
