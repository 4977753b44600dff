// Stand-in for com.google.api.translate.Language (google-api-translate-java, not served by any registry).
package com.google.api.translate;

import java.util.Locale;

/** The languages the app offers, by ISO 639-1 code (with a region for the Chinese scripts). */
public enum Language {
	AUTO_DETECT(""), AFRIKAANS("af"), BELARUSIAN("be"), CATALAN("ca"), CHINESE("zh"), CHINESE_SIMPLIFIED("zh-CN"),
	CHINESE_TRADITIONAL("zh-TW"), CROATIAN("hr"), CZECH("cs"), DANISH("da"), DUTCH("nl"), ENGLISH("en"),
	ESTONIAN("et"), FINNISH("fi"), FRENCH("fr"), GALICIAN("gl"), GERMAN("de"), GREEK("el"), HUNGARIAN("hu"),
	ICELANDIC("is"), INDONESIAN("id"), IRISH("ga"), ITALIAN("it"), JAPANESE("ja"), KOREAN("ko"), LITHUANIAN("lt"),
	MACEDONIAN("mk"), MALAY("ms"), MALTESE("mt"), NORWEGIAN("no"), POLISH("pl"), PORTUGUESE("pt"), ROMANIAN("ro"),
	RUSSIAN("ru"), SERBIAN("sr"), SLOVAK("sk"), SLOVENIAN("sl"), SPANISH("es"), SWAHILI("sw"), SWEDISH("sv"),
	TAGALOG("tl"), TURKISH("tr"), UKRANIAN("uk"), VIETNAMESE("vi"), WELSH("cy"), ALBANIAN("sq"), ARABIC("ar"),
	HEBREW("he"), HINDI("hi"), LATVIAN("lv"), PERSIAN("fa"), THAI("th");

	private final String code;

	Language(String code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return code;
	}

	/** Whether an Apertium language name (two-letter "en" or three-letter "eng") means this language. */
	boolean isNamed(String apertiumName) {
		if (this == AUTO_DETECT) {
			return false;
		}
		String base = code.split("-")[0];
		return apertiumName.equals(base) || apertiumName.equals(new Locale(base).getISO3Language());
	}
}
