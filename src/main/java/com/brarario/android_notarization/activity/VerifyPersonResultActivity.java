/*
 * Shows the outcome of a real-person check: name, ID number and result text from the Intent
 * extras, plus comparison scores and the compared images when the extras carry them. onCreate
 * stores the extras and calls showResult, which binds the views first and then fills them. A
 * failed check arrives without scores, so the detail section is hidden and no image is decoded.
 */
package com.brarario.android_notarization.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.util.CommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 实人核验结果
 */
public class VerifyPersonResultActivity extends AbstractActivity {

    private TextView titleView;
    private TextView nameView;
    private TextView idNumView;
    private TextView resultView;
    private TextView ocrAndCameraMarkView, ocrAndCameraXSDView;
    private TextView swAndCameraMarkView, swAndCameraXSDView;
    private TextView swAndOcrMarkView, swAndOcrXSDView;
    private ImageView ocrImage, cameraImage, swImage;
    private LinearLayout detailLayout;

    /**
     * Set once in onCreate, before showResult reads it.
     */
    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_person_result);
        extras = getIntent().getExtras();
        showResult();
    }

    private void showResult() {
        // Views must be bound before any of the setText calls below.
        bindViews();
        nameView.setText(extras.getString("name"));
        idNumView.setText(extras.getString("idnum"));
        resultView.setText(extras.getString("result"));

        // 核验失败时只带回错误信息，没有比对结果
        if (StringUtils.isEmpty(extras.getString("ocrAndCameraMark"))) {
            // Only ocrAndCameraMark is tested; when it is empty, the whole detail block is hidden
            // and none of the other scores or images are read.
            detailLayout.setVisibility(View.GONE);
            return;
        }
        // Each of the three comparisons has a Mark and an XSD value, shown in a pair of text
        // views.
        ocrAndCameraMarkView.setText(extras.getString("ocrAndCameraMark"));
        ocrAndCameraXSDView.setText(extras.getString("ocrAndCameraXSD"));
        swAndCameraMarkView.setText(extras.getString("swAndCameraMark"));
        swAndCameraXSDView.setText(extras.getString("swAndCameraXSD"));
        swAndOcrMarkView.setText(extras.getString("swAndOcrMark"));
        swAndOcrXSDView.setText(extras.getString("swAndOcrXSD"));

        // decodeBase64ToBitmap returns null for a null or empty string instead of decoding it.
        Bitmap ocrBitmap = CommonUtils.decodeBase64ToBitmap(cardHeadImg);
        ocrImage.setImageBitmap(scaleBitmap(ocrBitmap, 480.0, 640.0));
        cameraImage.setImageBitmap(CommonUtils.decodeBase64ToBitmap(headPic));
        // The third image is optional; without it, its view is removed from the layout rather than
        // left blank.
        String swPhoto = extras.getString("swPhoto");
        if (StringUtils.isNotEmpty(swPhoto)) {
            swImage.setImageBitmap(CommonUtils.decodeBase64ToBitmap(swPhoto));
        } else {
            swImage.setVisibility(View.GONE);
        }
    }

    /**
     * Binds every view that showResult touches and sets the title, so it must run before
     * showResult writes anything.
     */
    private void bindViews() {
        titleView = (TextView) findViewById(R.id.title_head);
        nameView = (TextView) findViewById(R.id.person_name);
        idNumView = (TextView) findViewById(R.id.person_idnum);
        resultView = (TextView) findViewById(R.id.person_result);
        detailLayout = (LinearLayout) findViewById(R.id.person_detail);
        ocrAndCameraMarkView = (TextView) findViewById(R.id.person_ocr_camera_mark);
        ocrAndCameraXSDView = (TextView) findViewById(R.id.person_ocr_camera_xsd);
        swAndCameraMarkView = (TextView) findViewById(R.id.person_sw_camera_mark);
        swAndCameraXSDView = (TextView) findViewById(R.id.person_sw_camera_xsd);
        swAndOcrMarkView = (TextView) findViewById(R.id.person_sw_ocr_mark);
        swAndOcrXSDView = (TextView) findViewById(R.id.person_sw_ocr_xsd);
        ocrImage = (ImageView) findViewById(R.id.person_ocr);
        cameraImage = (ImageView) findViewById(R.id.person_camera);
        swImage = (ImageView) findViewById(R.id.person_sw);
        titleView.setText("实人核验结果");
    }
}
