/*
 * Text helpers for the feed UI: safe number parsing, styled spans, macro expansion in server
 * messages, CSV query params and m:ss durations. buildMacroText is the main one. It puts an
 * optional bold header first, then splits the message at ${key} placeholders and replaces each
 * with the value from the macro map, styled through styledText. Colors are resolved from resource
 * ids against the application instance, so the application must exist before these helpers are
 * called.
 */
package mobi.quarador.music.standard.util;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import quarador.android.a637.R;

import io.swagger.client.CollectionFormats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mobi.quarador.music.standard.application.SysApplication;

public final class TextFormatUtil {

	/**
	 * Accepts anything Double.parseDouble accepts, so 1e3, NaN and text with surrounding spaces
	 * all count as numeric.
	 */
	public static boolean isNumeric(String str) {
		if (TextUtils.isEmpty(str)) {
			return false;
		}

		try {
			Double.parseDouble(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static long parseLongOrZero(String str) {
		if (TextUtils.isEmpty(str)) {
			return 0L;
		}
		try {
			// Parses as a double and then truncates toward zero, so 12.9 gives 12 and -3.7 gives
			// -3; input that cannot be parsed gives 0.
			return Double.valueOf(str).longValue();
		} catch (Exception e) {
			return 0L;
		}
	}

	public static SpannableString styledText(String text, boolean bold, int colorResId) {
		if (TextUtils.isEmpty(text)) {
			return new SpannableString("");
		}

		SpannableString mystr = new SpannableString(text);

		if (bold) {
			mystr.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
		}

		// A zero or negative id means no color span is added.
		if (colorResId > 0) {
			mystr.setSpan(new ForegroundColorSpan(ContextCompat.getColor(SysApplication.getInstance(), colorResId)), 0, text.length(), 0);
		}

		return mystr;
	}

	public static SpannableStringBuilder buildMacroText(String header, String msg, Map<String, Object> macro) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		SysApplication mainApp = SysApplication.getInstance();
		boolean isRTL = mainApp.isRtl();
		if (!TextUtils.isEmpty(header)) {
			SpannableString title = TextFormatUtil.styledText(header, true, R.color.main_color);
			// In RTL layouts the header is wrapped in a right-to-left isolate (U+2067) and a pop
			// isolate (U+2069), so it keeps its direction beside the message.
			if (isRTL) ssb.append("\u2067");
			ssb.append(title).append(" ");
			if (isRTL) ssb.append("\u2069");
		}

		if (TextUtils.isEmpty(msg)) {
			// An empty message returns only the header part.
			return ssb;
		}

		if (macro == null) {
			// Without macros the message is shown as it is, in the secondary color.
			ssb.append(TextFormatUtil.styledText(msg, false, R.color.secondary_color));
			return ssb;
		}

		String msgStr = new String(msg);
		String splitSep = "<parseMacroX>";
		String pattern = "";
		for (String key : macro.keySet()) {
			"macro ==> key = ".concat(String.valueOf(key)).concat(", value = ").concat(String.valueOf(macro.get(key)));
			// Each key becomes the regex \$\{key\}, and every match is wrapped in the split
			// marker. Example: key name turns Hi ${name}! into Hi
			// <parseMacroX>${name}<parseMacroX>!, which splits into Hi , ${name} and !. The same
			// regexes are joined with | to recognise placeholder pieces later.
			String macroKey = "\\$\\{" + key + "\\}";
			msgStr = msgStr.replaceAll(macroKey, splitSep + macroKey + splitSep);
			if (pattern.isEmpty()) {
				pattern = macroKey;
			} else {
				pattern += "|" + macroKey;
			}
		}

		String[] splitMsg = msgStr.split(splitSep);
		"splitMsg = ".concat(String.valueOf(java.util.Arrays.toString(splitMsg)));
		for (String part : splitMsg) {
			// Markers that are adjacent or at either end leave empty pieces, which are skipped.
			if (part.isEmpty()) {
				continue;
			}

			if (part.matches(pattern)) {
				// The piece's ${ and } are stripped to recover the key. Each macro value must be a
				// map with type and value entries.
				Map<String, Object> variable = (Map<String, Object>) macro.get(part.replaceAll("\\$\\{", "").replaceAll("\\}", ""));
				String variableType = String.valueOf(variable.get("type"));
				String variableValue = String.valueOf(variable.get("value"));
				switch (variableType) {
					case "USER": {
						long userId = parseLongOrZero(String.valueOf(variable.get("userId")));
						// A USER placeholder for the signed-in user shows the local nickname
						// instead of the server's value. A userId of 0, or one that cannot be
						// parsed, never matches.
						if (userId > 0 && userId == SysApplication.userId) {
							variableValue = SysApplication.getInstance().getMyNickName();
						}
						// In RTL layouts the first-strong isolate U+2068 lets the name keep its
						// own direction inside the surrounding text.
						if (isRTL) ssb.append("\u2068");
						ssb.append(TextFormatUtil.styledText(variableValue, false, R.color.secondary_color));
						if (isRTL) ssb.append("\u2069");
					}
					break;
					default: {
						ssb.append(TextFormatUtil.styledText(variableValue, false, R.color.secondary_color));
					}
					break;
				}
			} else {
				ssb.append(TextFormatUtil.styledText(part, false, R.color.secondary_color));
			}
		}
		return ssb;
	}

	public static <T> CollectionFormats.CSVParams toCsvParams(List<T> types) {
		// Each element is turned into text with String.valueOf, so null elements become the text
		// null.
		List<String> values = new ArrayList<>(types.size());
		for (T type : types) {
			values.add(String.valueOf(type));
		}
		return new CollectionFormats.CSVParams(values);
	}

	public static String formatDuration(long value) {
		// Example: 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, printed as 2:05. Minutes
		// are not capped at 59, so one hour prints as 60:00.
		return String.format(Locale.US, "%d:%02d", TimeUnit.MILLISECONDS.toMinutes(value), TimeUnit.MILLISECONDS.toSeconds(value) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(value)));
	}

}
