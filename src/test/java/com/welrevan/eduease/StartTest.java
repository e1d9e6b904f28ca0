package com.welrevan.eduease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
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
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(start).getInt("pre_soft_police", 2));
        assertTrue(start.isFinishing());

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(Activity2.class.getName(), next.getComponent().getClassName());
        Activity2 main = Robolectric.buildActivity(Activity2.class, next).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        assertEquals("https://www.schoolsite.example/mob/weixin.php", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void disagreeClosesAndStoresNothing() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.disagree).performClick();
        assertTrue(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(start).contains("pre_soft_police"));
    }

    @Test
    public void laterLaunchGoesStraightToMainScreen() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("pre_soft_police", 1).apply();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(start.isFinishing());
        assertEquals(Activity2.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
