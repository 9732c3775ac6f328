/*
 * Static entry point of the SDK: init checks its arguments, then sets up app configuration,
 * registers the install receiver and starts screen-state tracking, while the other setters store
 * global debug, location and file-provider options.
 */
package com.zenvelio.sdk;

import android.app.Activity;
import android.text.TextUtils;

import com.zenvelio.sdk.core.SDKSettings;
import com.zenvelio.sdk.core.ScreenState;
import com.zenvelio.sdk.receiver.InstallReceiver;
import com.zenvelio.sdk.util.AppConfig;
import com.zenvelio.sdk.util.Util;

public class AdService {
	/**
	 * Error codes with fixed values; 201 and 202 sit apart from the small codes, so they cannot
	 * collide with them.
	 */
	public static final int CODE_BAD_NETWORK = 0;
	public static final int CODE_HTTP_ERROR = 1;
	public static final int CODE_PRELOAD_FAILED = 2;
	public static final int CODE_UNKNOWN_ERROR = -1;
	public static final int CODE_BLANK_RESPONSE = 201;
	public static final int CODE_BACK_AMOUNT = 202;

	/**
	 * 初始化SDK
	 * @param selfContext 当前上下文
	 * @param code 应用代码标识
	 */
	public static void init(Activity selfContext, String code) {
		// A null activity or an empty code stops init with a logged error, and configuration,
		// receiver and screen tracking are then left untouched.
		if (selfContext == null) {
			Util.logError("AdService init activity is null.");
			return;
		}
		if (TextUtils.isEmpty(code)) {
			Util.logError("AdService init appSecret is null.");
			return;
		}
		AppConfig.getInstance().init(selfContext, code);
		InstallReceiver.register(Util.context);
		ScreenState.getInstance().start();
	}

	/**
	 * 配置 setFileProviderAuthorities
	 * 定义全局配置
	 */
	public static String fileProviderAuthorities = null;

	public static void setFileProviderAuthorities(String authorities) {
		// Null or empty authorities are rejected and the previous value is kept, so this setter
		// can never clear a value once it is set.
		if (TextUtils.isEmpty(authorities)) {
			Util.logError("setFileProviderAuthorities is null.");
			return;
		}
		fileProviderAuthorities = authorities;
	}

	/**
	 * 调试模式
	 * @param enabled true or false
	 */
	public static void setDebug(boolean enabled) {
		SDKSettings.setIsDebugModel(enabled);
	}

	/**
	 * 定位配置
	 * @param enabled true or false
	 */
	public static void setLocationEnable(boolean enabled) {
		SDKSettings.setLocationEnabled(enabled);
	}
}
