/*
 * Displays the text from the "badinfo" Intent extra under a fixed title, inside a scrollable
 * layout.
 */
package com.brarario.android_notarization.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brarario.android_notarization.R;

/**
 * 关注评分
 */
public class LllegalActivity extends AbstractActivity {

    private Button badButton;
    private TextView titleView;
    private TextView badInfoView;
    private ScrollView scrollView;

    /**
     * Required. bindViews reads "badinfo" from it, so a missing bundle throws a
     * NullPointerException.
     */
    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lllegal);

        extras = getIntent().getExtras();

        bindViews();
    }

    /**
     * Must run after setContentView, because every view is looked up in the inflated layout.
     */
    private void bindViews(){
        titleView = (TextView) findViewById(R.id.title_head);
        badButton = (Button)findViewById(R.id.bad_btn);
        badInfoView = (TextView) findViewById(R.id.badinfo);
        scrollView = (ScrollView)findViewById(R.id.wfwginfo);

        titleView.setText("关注评分");
        badInfoView.setText(extras.getString("badinfo"));
    }

}
