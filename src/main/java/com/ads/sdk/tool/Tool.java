/*
 * Static helpers for debug-gated logging and toasts, file and directory work under an external
 * video root, APK install and package checks, unit conversions, and network, MAC address and
 * screen state queries. The static appContext must be set before getVideoRootPath,
 * getWifiMacAddress, isScreenOn or isScreenOnAndUnlocked run. The screen checks report true while
 * it is null, and getVideoRootPath catches the failure and returns an empty string. The video root
 * path is resolved once and memoized in videoRootDir, and createOutputStream and the APK path
 * helpers build their files under it.
 */
package com.ads.sdk.tool;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.ads.sdk.api.MobileAdSDK;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class Tool {
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static String cachePath;
	public static String userAgent = "";
	public static String lastUrl = "";
	public static final String DOWNLOAD_SCHEME = "download://";
	public static int sdkState = 1;
	/** Sent as for_advertising_id; no advertising id source is linked, so it stays empty. */
	public static String advertisingId = "";

	/**
	 * Writes only when MobileAdSDK.isDebug is set, under the tag videoSdk; logError and showToast
	 * follow the same flag.
	 */
	public static void logInfo(String msg) {
		if (MobileAdSDK.isDebug) {
			Log.i("videoSdk", msg);
		}
	}

	public static void logError(String msg) {
		if (MobileAdSDK.isDebug) {
			Log.e("videoSdk", msg);
		}
	}

	public static void resetState() {
		sdkState = 1;
	}

	public static void showToast(Context context, String msg) {
		if (MobileAdSDK.isDebug)
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// The size bucket is an ordered value, so LARGE and XLARGE layouts both count as tablets.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isExternalStorageMounted() {
		String status = Environment.getExternalStorageState();
		return status.equals(Environment.MEDIA_MOUNTED);
	}

	public static void deletePath(String dir) {
		logInfo("删除文件 " + dir);
		deleteFile(new File(dir));
	}

	public static void deleteFile(File file) {
		try {
			// Removes children depth-first because File.delete fails on a non-empty directory; if
			// listFiles returns null, the loop throws, the catch logs it and the directory stays.
			if (file.isDirectory()) {
				for (File item : file.listFiles()) {
					deleteFile(item);
				}
				file.delete();
			} else {
				file.delete();
			}
		} catch (Exception ex) {
			logInfo("deleteFile " + ex.toString());
		}
	}

	/**
	 * Joins dir and the names with no separator, so dir must end with one; the rename result is
	 * ignored.
	 */
	public static void renameFile(String dir, String oldname, String newname) {
		File oldfile = new File(dir + oldname);
		File newfile = new File(dir + newname);
		oldfile.renameTo(newfile);
	}

	static private String videoRootDir = null;

	public static String getVideoRootPath() {
		if (!TextUtils.isEmpty(videoRootDir)) {
			return videoRootDir;
		}
		File videoRootFile = null;
		String videoRootPath = "";
		try {
			// Needs appContext. If it is null, or this returns null, the exception lands in the
			// catch, an empty string is returned and nothing is memoized, so the next call tries
			// again.
			videoRootFile = appContext.getExternalFilesDir("SVideo");
			if (videoRootFile != null) {
				if (!videoRootFile.exists()) {
					videoRootFile.mkdirs();
				}
			}
			videoRootPath = videoRootFile.toString();
			videoRootDir = videoRootPath;
		} catch (Exception e) {
			e.printStackTrace();
			logInfo("getVideoRootPath error : ExternalFilesDir can't write");
		}
		return videoRootPath;
	}

	public static OutputStream createOutputStream(String fileName)
			throws FileNotFoundException {
		// After the first successful lookup, both calls return the memoized path; FileOutputStream
		// truncates an existing file, and the caller must close the stream, for example with
		// closeQuietly.
		File rootPath = new File(Tool.getVideoRootPath());
		if (!rootPath.exists()) {
			rootPath.mkdirs();
		}
		File file = new File(Tool.getVideoRootPath(), fileName);
		OutputStream out = new FileOutputStream(file);

		return out;
	}

	public static void closeQuietly(InputStream input) {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void closeQuietly(OutputStream output) {
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void installApk(Context context, String fileLocation) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// 解决Android 7.0 FileProvider问题
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			logInfo("Android 7.0 installApk need FileProvider");
			File file = new File(fileLocation);
			if (file == null || context == null) {
				logInfo("installApk file is null: " + fileLocation);
				return;
			}
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// FileProvider is looked up by name, so the support library is needed only at run
			// time; without it the method logs and returns without starting an installer.
			Class<?> providerClass = null;
			try {
				providerClass = Class.forName("android.support.v4.content.FileProvider");
			} catch (ClassNotFoundException e) {
				logError("ClassNotFoundException FileProvider");
			}
			if (null == providerClass) {
				logError("can't find class android.support.v4.content.FileProvider");
				return;
			}

			String authorities = (TextUtils.isEmpty(MobileAdSDK.fileProviderAuthorities)) ? context.getPackageName() + ".download.fileProvider"
					: MobileAdSDK.fileProviderAuthorities; // 如果没有设置authority,则为包名+download.fileProvider

			// getUriForFile is static, so the target is null; any failure inside it is caught by
			// invokeReflectMethod and shows up here as a null Uri.
			Uri contentUri = (Uri) invokeReflectMethod("android.support.v4.content.FileProvider", "getUriForFile", null, new Class<?>[] { Context.class, String.class, File.class },
					new Object[] { context, authorities, file });
			if (contentUri == null) {
				logInfo("file location is " + file.toString());
				logInfo("AUTHORITIES is " + context.getPackageName() + ".download.STVideoSdk.fileProvider");
				logError("install failed, contentUri is null, please check FileProvider setting.");
				return;
			} else {
				logInfo("contentUri is " + contentUri.toString());
			}
			intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(Uri.parse("file://" + fileLocation), "application/vnd.android.package-archive");
		}
		// NEW_TASK lets startActivity run from a non-Activity context such as the application
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

	}

	public static boolean fileExists(String fileLocation) {
		File file = new File(fileLocation);
		return file.exists();
	}

	public static int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to nearest for non-negative values: 7dp at density
		// 1.5 gives 10.5 + 0.5 = 11px, and pxToDp turns 11px into 7.33 + 0.5, truncated to 7.
		return (int) (dp * scale + 0.5f);
	}

	public static int pxToDp(Context context, float px) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (px / scale + 0.5f);
	}

	public static int pxToSp(Context context, float pxValue) {
		// scaledDensity includes the user's font size setting, so sp results change with it while
		// dp results don't.
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (pxValue / fontScale + 0.5f);
	}

	public static int spToPx(Context context, float spValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}

	/**
	 * Sums file lengths recursively; when listFiles returns null (not a directory, or unreadable),
	 * that level adds 0.
	 */
	private static long computeDirSize(File dir) throws Exception {
		long size = 0;
		File flist[] = dir.listFiles();
		if (flist != null) {
			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isDirectory()) {
					size = size + computeDirSize(flist[i]);
				} else {
					size = size + flist[i].length();
				}
			}
		}
		return size;
	}

	/**
	 * 计算文件夹的大小，单位为MB
	 */
	public static long getDirSizeMb(File dir) {
		long fileSize = 0;
		try {
			fileSize = computeDirSize(dir);
			// Integer division truncates: 1,572,864 bytes (1.5 MiB) gives 1, and any exception
			// leaves 0.
			fileSize = fileSize / 1024 / 1024;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return fileSize;
	}

	/**
	 * 计算folder所在磁盘的可用空间，单位为MB
	 */
	public static long getUsableSpaceMb(File folder) {
		long usable = folder.getUsableSpace();
		// Also truncates to whole MiB, so 1,048,575 usable bytes give 0.
		return usable / 1024 / 1024;
	}

	// 获取文件夹中第一个文件的名字
	public static String getFirstChildName(String path) {
		File file = new File(path);
		if (file.exists() && file.isDirectory()) {
			File[] files = file.listFiles();
			// listFiles gives no guaranteed order, so this is whichever entry the file system
			// lists first; an empty directory yields null.
			for (File f : files) {
				if (f != null) {
					return f.getName();
				}
			}
		}
		return null;
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		// Null or empty names return false without asking PackageManager; GET_UNINSTALLED_PACKAGES
		// also matches apps uninstalled with their data kept.
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void openApp(Context context, String name) {
		// Null when the package is missing or has no launcher activity; the failure toast appears
		// only in debug mode.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(name);

		if (intent == null) {
			System.out.println("APP not found!");
			showToast(context, "打开应用失败");
			return;
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// 兼容>=Android M 获取Mac地址
	@TargetApi(Build.VERSION_CODES.M)
	public static String getMacAddress() {
		String macAddress = null;
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			// Each interface with a hardware address overwrites macAddress, so the last one listed
			// wins; null means none had one or enumeration failed.
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaces.nextElement();
				byte[] hardwareAddress = networkInterface.getHardwareAddress();
				if (hardwareAddress == null || hardwareAddress.length == 0) {
					continue;
				}
				StringBuilder buf = new StringBuilder();
				for (byte b : hardwareAddress) {
					/*
					 * Convert each byte of the mac address to two hex digits,
					 * separated by colons.
					 */
					buf.append(String.format("%02X:", b));
				}
				// Drops the trailing colon: bytes 0x0A and 0xFF become "0A:FF:" and then "0A:FF".
				if (buf.length() > 0) {
					buf.deleteCharAt(buf.length() - 1);
				}
				macAddress = buf.toString();
			}
		} catch (SocketException ex) {
			logError("> Android M getMacAddress Exception" + ex.toString());
			macAddress = null;
		}
		return macAddress;

	}

	@SuppressLint("HardwareIds")
	@TargetApi(Build.VERSION_CODES.N)
	public static String getWifiMacAddress() {
		String macAddress = null;
		WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.getConnectionInfo() != null) {
			macAddress = wifiManager.getConnectionInfo().getMacAddress();
		}
		return macAddress;
	}

	/**
	 * Read by getVideoRootPath, getWifiMacAddress, the screen checks and ReportCache; nothing in
	 * this class assigns it.
	 */
	public static Context appContext = null;

	public static int getOrientation(Context context) {
		int orientation = context.getResources().getConfiguration().orientation;
		return orientation;
	}

	public static boolean openUrl(Context context, String url) {
		boolean result = false;
		logInfo("openurl " + url);
		Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Returns true only when an activity started; with no handler for the Uri it shows a
		// toast, even outside debug mode, and returns false.
		try {
			context.startActivity(intent);
			result = true;
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "Failed to launch custom protocol", Toast.LENGTH_SHORT).show();
		}
		return result;
	}

	// 判断是否有wifi链接
	public static boolean isWifiConnected(Context context) {
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			// Counts only an active Wi-Fi network that is connected and in the CONNECTED state; a
			// null context gives false.
			if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI && activeNetInfo.isConnected()) {
				if (activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

	public static void showToastMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static String getApkPathForUrl(String url) {
		// The name is the hash of the URL path alone, so host and query are ignored: path "/a"
		// hashes to 47 × 31 + 97 = 1554, giving 1554.apk, and a negative hash keeps its minus
		// sign.
		Uri fileUri = Uri.parse(url);
		String fileName = fileUri.getPath();
		int hashcode = fileName.hashCode();
		String hashName = hashcode + ".apk";
		String apkPath = getVideoRootPath() + File.separator + hashName;
		logInfo("apk path = " + apkPath);
		// Null means no APK for this URL has been saved under the video root.
		if (!fileExists(apkPath))
			return null;
		return apkPath;
	}
	public static String getApkNameForUrl(String url) {
		// Same naming as getApkPathForUrl, without checking that the file exists.
		Uri fileUri = Uri.parse(url);
		String fileName = fileUri.getPath();
		int hashcode = fileName.hashCode();
		String hashName = hashcode + ".apk";
		logInfo("apk name = " + hashName);
		if (TextUtils.isEmpty(hashName))
			return null;
		return hashName;
	}

	// 判断联网状态
	public static boolean isNetworkConnected(Context context) {
		boolean isNetConnected = false;
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mConnectivityManager != null) {
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			// Any active network type counts, unlike isWifiConnected.
			if (mNetworkInfo != null && mNetworkInfo.isConnected() && (mNetworkInfo.getState() == NetworkInfo.State.CONNECTED)) {
				isNetConnected = true;
			}
		}
		return isNetConnected;
	}

	@SuppressWarnings("unused")
	public static boolean isApkParsable(Context context, String filePath) {
		boolean result = true;
		try {
			PackageManager pckMan = context.getPackageManager();
			Tool.logInfo("APK filePath:" + filePath);

			// Returns null when the file can't be parsed as an APK; that and any exception both
			// give false.
			PackageInfo packageInfo = pckMan.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);

			if (null == packageInfo) {
				result = false;
			}
		} catch (Exception e) {
			Tool.logInfo("解析未安装的apk 出现异常: " + e.getMessage());
			result = false;
		}
		return result;
	}

	@SuppressWarnings("rawtypes")
	public static Object invokeReflectMethod(String className, String methodName, Object reflectObj, Class<?>[] parameterTypes, Object[] parameterValues) {
		Object result = null;
		try {
			Class reflectClass = Class.forName(className);
			// getDeclaredMethod sees only methods declared on that class, not inherited ones;
			// setAccessible allows private ones to be called.
			Method reflectMethod = reflectClass.getDeclaredMethod(methodName, parameterTypes);
			reflectMethod.setAccessible(true);
			result = reflectMethod.invoke(reflectObj, parameterValues);
		} catch (Exception e) {
			// Any failure, including an exception thrown by the target, is logged and yields null,
			// so callers can't tell it from a method that returned null.
			logError("invokeReflectMethod: " + Log.getStackTraceString(e));
		}
		return result;
	}

	public static boolean isScreenOnAndUnlocked() {
		boolean result = true;
		// With no appContext the screen is assumed on and unlocked.
		if (appContext == null) {
			logError("isScreenOnAndUnlock context is null");
		} else {
			KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
			logInfo("isScreenOn() " + isScreenOn());
			// isDeviceLocked needs API 22; older versions fall back to
			// inKeyguardRestrictedInputMode.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				result = !keyguardManager.isDeviceLocked() && isScreenOn();
			} else {
				result = !keyguardManager.inKeyguardRestrictedInputMode() && isScreenOn(); // isScreenOn()是判断屏幕是否点亮
			}
		}
		return result;
	}

	// 判断屏幕是否点亮
	@SuppressWarnings("deprecation")
	public static boolean isScreenOn() {
		boolean result = true;
		if (appContext == null) {
			logError("isScreenOn context is null");
			return result;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			DisplayManager dm = (DisplayManager) appContext.getSystemService(Context.DISPLAY_SERVICE);
			for (Display display : dm.getDisplays()) {
				// A display in STATE_UNKNOWN counts as on; one lit display is enough, and none
				// gives false.
				if (display.getState() == Display.STATE_ON || display.getState() == Display.STATE_UNKNOWN) {
					return true;
				}
			}
			return false;
		} else {
			PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
			// Display.getState exists from API 20; older versions use PowerManager.isScreenOn.
			result = pm.isScreenOn();
		}
		return result;
	}

}
