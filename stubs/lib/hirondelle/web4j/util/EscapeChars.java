// Stand-in for web4j's EscapeChars, which no registry here serves.
// forHTML hands on to Android's own HTML escaping.
package hirondelle.web4j.util;

import android.text.TextUtils;

public final class EscapeChars {
	public static String forHTML(String text) {
		// Escapes fewer characters than web4j's forHTML, which also escapes other punctuation.
		return TextUtils.htmlEncode(text);
	}
}
