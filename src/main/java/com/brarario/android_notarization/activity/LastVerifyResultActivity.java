/*
 * Read-only result screen. It fills its text views and image from the Intent extras "name",
 * "idnum", "similar", "verify_result", "verify_time" and "sp_pic", and closes when closePage is
 * tapped.
 */
package com.brarario.android_notarization.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.util.CommonUtils;

/**
 * 信息对比结果
 */
public class LastVerifyResultActivity extends AbstractActivity{

    private TextView titleView;
    private TextView nameView;
    private TextView idNumView;
    private TextView similarityView;
    private TextView resultView;
    private TextView timeView;
    private ImageView spImage;

    /**
     * Must be present. bindViews reads every value from it and will throw a NullPointerException
     * on a missing bundle.
     */
    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_last_verify_result);
        extras = getIntent().getExtras();

        bindViews();
    }

    private void bindViews(){
        titleView = (TextView) findViewById(R.id.title_head);
        nameView = (TextView) findViewById(R.id.verify_name);
        idNumView = (TextView) findViewById(R.id.verify_idnum);
        similarityView = (TextView) findViewById(R.id.verify_fs);
        resultView = (TextView) findViewById(R.id.verify_result);
        timeView = (TextView) findViewById(R.id.verify_time);
        spImage = (ImageView) findViewById(R.id.sp_img);

        titleView.setText("信息查询");

        nameView.setText(extras.getString("name"));
        idNumView.setText(extras.getString("idnum"));
        similarityView.setText(extras.getString("similar"));
        resultView.setText(extras.getString("verify_result"));
        timeView.setText(extras.getString("verify_time"));
        // sp_pic is a Base64 image string, decoded to a bitmap for display.
        spImage.setImageBitmap(CommonUtils.decodeBase64ToBitmap(extras.getString("sp_pic")));
    }

    /**
     * Layout click handler. It only finishes the screen and returns no result.
     */
    public void closePage(View view){
        finish();
    }
}
