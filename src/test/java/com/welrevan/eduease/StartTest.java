package com.welrevan.eduease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start, as Android's launcher runs it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsAgreementAndAgreeOpensStartPage() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welrevan.eduease");
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();

        TextView content = start.findViewById(R.id.agreementContent);
        assertTrue(((Spanned) content.getText()).getSpans(0, content.length(), URLSpan.class).length > 0);
        start.findViewById(R.id.agree).performClick();

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(Activity2.class.getName(), next.getComponent().getClassName());
        Activity2 main = Robolectric.buildActivity(Activity2.class, next).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        assertEquals("https://www.schoolsite.example/mob/weixin.php", shadowOf(webView).getLastLoadedUrl());
    }
}
