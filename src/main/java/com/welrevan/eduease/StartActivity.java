/*
 * Shows the license agreement until the user accepts it. A stored preference value of 1 sends the
 * app straight to Activity2, while any other value, including the default 2 when nothing is
 * stored, shows the agreement with clickable links.
 */
package com.welrevan.eduease;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class StartActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int code = PreferenceManager.getDefaultSharedPreferences(this).getInt("pre_soft_police", 2);
        if (code == 1) {
            startActivity(new Intent(this, Activity2.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_start);
        TextView content = findViewById(R.id.agreementContent);
        content.setLinkTextColor(0xFF0EA1FF);
        content.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        // Agree stores 1 and opens Activity2. Any other clicked view, such as disagree, only
        // finishes the activity.
        if (v.getId() == R.id.agree) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("pre_soft_police", 1).apply();
            startActivity(new Intent(this, Activity2.class));
        }
        finish();
    }
}
