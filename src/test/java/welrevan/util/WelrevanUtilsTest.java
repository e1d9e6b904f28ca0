package welrevan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WelrevanUtilsTest {
    @Test
    @Config(qualifiers = "420dpi")
    public void dp2pxRoundsToNearestPixel() {
        // 420dpi is a density of 2.625: 2.625, 5.25 and 7.875 pixels.
        assertEquals(3, WelrevanUtils.dp2px(RuntimeEnvironment.getApplication(), 1));
        assertEquals(5, WelrevanUtils.dp2px(RuntimeEnvironment.getApplication(), 2));
        assertEquals(8, WelrevanUtils.dp2px(RuntimeEnvironment.getApplication(), 3));
    }

    @Test
    public void isMobileNumberFollowsItsPattern() {
        for (String number : new String[] {"13012345678", "13912345678", "15012345678", "15912345678", "18012345678", "18512345678", "18912345678"}) {
            assertTrue(number, WelrevanUtils.isMobileNumber(number));
        }
        for (String number : new String[] {"15412345678", "18112345678", "18412345678", "17012345678", "1301234567", "130123456789", "1301234567a"}) {
            assertFalse(number, WelrevanUtils.isMobileNumber(number));
        }
    }

    @Test
    public void logTagsCallerAndPointsAtIt() {
        WelrevanLog.e("failed %d times", 2);
        WelrevanLog.d("done");
        ShadowLog.LogItem error = ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 2);
        assertEquals(Log.ERROR, error.type);
        assertEquals("WelrevanUtilsTest", error.tag);
        assertTrue(error.msg, error.msg.matches("logTagsCallerAndPointsAtIt: failed 2 times\\(WelrevanUtilsTest.java:\\d+\\)"));
        ShadowLog.LogItem debug = ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1);
        assertEquals(Log.DEBUG, debug.type);
        assertEquals("WelrevanUtilsTest", debug.tag);
        assertTrue(debug.msg, debug.msg.matches("logTagsCallerAndPointsAtIt: done\\(WelrevanUtilsTest.java:\\d+\\)"));
    }
}
