/*
 * Helpers with lazily cached statics: dp2px rounds dp times density, so 10 dp at density 2.75
 * gives 27.5 + 0.5, which is 28 px; isMobileNumber accepts 11 digits starting 13, 14, 15 (not
 * 154), 17, 18 or 19.
 */
package welrevan.util;

import android.content.Context;

import java.util.regex.Pattern;

public class WelrevanUtils {
    private static float sDensity;
    private static Pattern sMobileNumberPattern;

    public static int dp2px(Context context, int dp) {
        if (sDensity == 0) {
            sDensity = context.getResources().getDisplayMetrics().density;
        }
        return (int) (dp * sDensity + 0.5f);
    }

    public static boolean isMobileNumber(String number) {
        if (sMobileNumberPattern == null) {
            sMobileNumberPattern = Pattern.compile("^((13[0-9])|(14[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9])|(19[0-9]))\\d{8}$");
        }
        return sMobileNumberPattern.matcher(number).matches();
    }
}
