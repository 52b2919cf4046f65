/*
 * Inflates the blocked layout and wires its exit button's click through ButterKnife.
 */
package com.tordevo.vpnvklite.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevo.vpnvklite.R;

/**
 * Shown instead of the app to a user the server reports as blocked; the only action is leaving.
 */
public class BlockedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked);
        // Binding must come after setContentView, because it looks up buttonExit among the
        // inflated views; the returned unbinder is not kept.
        ButterKnife.bind(this);
    }

    @OnClick(R.id.buttonExit)
    public void onClick() {
        // Closes every activity of the task, so the app is left entirely.
        finishAffinity();
    }
}
