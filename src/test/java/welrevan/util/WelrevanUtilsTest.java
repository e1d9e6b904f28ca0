/*
 * Checks three utilities: dp-to-pixel rounding at a known screen density, which strings count as
 * mobile numbers, and that log lines are tagged with the calling class.
 */
package welrevan.util;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelrevanUtilsTest {
    @Test
    @Config(qualifiers = "420dpi")
    public void dp2pxRoundsToNearestPixel() {
        // 420dpi is a density of 2.625: 5.25 and 7.875 pixels.
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(5, WelrevanUtils.dp2px(context, 2));
        assertEquals(8, WelrevanUtils.dp2px(context, 3));
    }

    @Test
    public void isMobileNumberFollowsItsPattern() {
        // Accepted second and third digits are 3, 45, 59, 70, 81 and 99, each followed by eight
        // more digits for 11 in all.
        for (String number : new String[] {"13912345678", "14512345678", "15912345678", "17012345678", "18112345678", "19912345678"}) {
            assertTrue(number, WelrevanUtils.isMobileNumber(number));
        }
        // Rejected: prefix 154, a non-digit, and 10 or 12 digits instead of 11.
        for (String number : new String[] {"15412345678", "18,12345678", "1301234567", "130123456789"}) {
            assertFalse(number, WelrevanUtils.isMobileNumber(number));
        }
    }

    @Test
    public void logTagsCallerAndPointsAtIt() {
        WelrevanLog.e("failed %d times", 2);
        WelrevanLog.d("done");
        // The tag is the calling class's simple name, not a fixed tag.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WelrevanUtilsTest");
        assertEquals(Log.ERROR, logs.get(0).type);
        // Each line is the calling method's name, a colon, the formatted text, then the caller's
        // file and line in parentheses.
        assertTrue(logs.get(0).msg, logs.get(0).msg.matches("logTagsCallerAndPointsAtIt: failed 2 times\\(WelrevanUtilsTest.java:\\d+\\)"));
        assertEquals(Log.DEBUG, logs.get(1).type);
        assertTrue(logs.get(1).msg, logs.get(1).msg.matches("logTagsCallerAndPointsAtIt: done\\(WelrevanUtilsTest.java:\\d+\\)"));
    }
}
