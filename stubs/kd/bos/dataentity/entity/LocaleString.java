// Stand-in for the host platform's LocaleString: a text in the current language (the stand-in
// keeps one language).
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements ILocaleString, Serializable {
	private static final long serialVersionUID = 1L;
	private final String value;

	public LocaleString(String value) {
		this.value = value;
	}

	public String getLocaleValue() {
		return value;
	}

	/** The text in a language: the stand-in keeps one language, so any language gives it. */
	public String get(String lang) {
		return value;
	}

	/** The text of the current language from texts by language (the first one when it is missing). */
	public static LocaleString fromMap(java.util.Map<String, String> texts) {
		String lang = kd.bos.context.RequestContext.get().getLang().name();
		String text = texts.containsKey(lang) ? texts.get(lang)
				: texts.isEmpty() ? null : texts.values().iterator().next();
		return new LocaleString(text);
	}

	@Override
	public String toString() {
		return value;
	}
}
