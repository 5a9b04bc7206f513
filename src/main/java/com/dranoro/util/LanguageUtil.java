/*
 * Applies a language code to the app's resources and stores it with SharePreferenceUtil. Known
 * codes map to fixed locales, and any other code leaves the locale as it was but still updates the
 * configuration and saves the code.
 */
package com.dranoro.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LanguageUtil {

	public static void switchLanguage(Context context, String language) {
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		if (language.equals("zh")) {
			configuration.locale = Locale.SIMPLIFIED_CHINESE;
		} else if (language.equals("en")) {
			configuration.locale = Locale.ENGLISH;
		} else if (language.equals("zh-tw")) {
			configuration.locale = Locale.TAIWAN;
		} else if (language.equals("fr")) {
			configuration.locale = Locale.FRANCE;
		} else if (language.equals("jp")) {
			configuration.locale = Locale.JAPAN;
		} else if (language.equals("ko")) {
			configuration.locale = Locale.KOREA;
		} else if (language.equals("es")) {
			configuration.locale = new Locale("es", "ES");
		} else if (language.equals("ru")) {
			configuration.locale = new Locale("ru", "RU");
		} else if (language.endsWith("de")) {
			configuration.locale = Locale.GERMANY;
		} else if (language.equals("pt")) {
			configuration.locale = new Locale("pt", "PT");
		}
		// Resources loaded after this call use the new locale.
		resources.updateConfiguration(configuration, dm);
		SharePreferenceUtil.saveLanguage(context, language);
	}
}
