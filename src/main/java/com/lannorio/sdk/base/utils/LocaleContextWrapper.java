/*
 * Builds a ContextWrapper whose resources use a chosen language. createForLanguage maps "tw" to
 * Locale.TAIWAN, "zh" to Locale.SIMPLIFIED_CHINESE, and any other code to new Locale(lang).
 * updateLocale records the country in PhoneInfo and applies the locale, through a configuration
 * context on API 24+ or by updating the existing Resources below that.
 */
package com.lannorio.sdk.base.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import com.lannorio.sdk.base.entity.PhoneInfo;

import java.util.Locale;

@SuppressLint("NewApi")
public class LocaleContextWrapper extends ContextWrapper
{
	public LocaleContextWrapper(Context base) {
		super(base);
	}

	@SuppressLint("NewApi")
	private static LocaleContextWrapper updateLocale(Context context, Locale locale) {
		// Example: Locale.TAIWAN stores "TW" and SIMPLIFIED_CHINESE stores "CN".
		PhoneInfo.instance().lang_area = locale.getCountry();

		Configuration config;
		Resources res = context.getResources();
		config = res.getConfiguration();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// A non-null list from LocaleListHelper becomes the process default. setLocale then
			// runs after it, making locale the configuration's locale.
			LocaleList localeList = LocaleListHelper.getLocaleList();
			if(localeList != null){
				LocaleList.setDefault(localeList);
				config.setLocales(localeList);
			}
			config.setLocale(locale);
			context = context.createConfigurationContext(config);
		} else {
			config.locale = locale;
			// Below API 24 this changes the given context's Resources in place, and the wrapper
			// wraps that same context.
			res.updateConfiguration(config, res.getDisplayMetrics());
		}

		LocaleContextWrapper wrapper = new LocaleContextWrapper(context);
		wrapper.getResources().flushLayoutCache();
		return wrapper;
	}

	public static LocaleContextWrapper createForLanguage(Context base, String lang) {
		if("tw".equals(lang)) {
			return updateLocale(base, Locale.TAIWAN);
		} else if("zh".equals(lang)) {
			return updateLocale(base, Locale.SIMPLIFIED_CHINESE);
		} else {
			// Other codes are passed through unchanged; a null lang makes the Locale constructor
			// throw NullPointerException.
			Locale locale = new Locale(lang);
			return updateLocale(base, locale);
		}
	}

}
