/*
 * Shows a face comparison result taken from the intent extras: name, ID number, score and
 * similarity, beside the card photo and the live photo held in the inherited Base64 fields
 * cardHeadImg and headPic. onCreate reads the extras and stores sn only for self-verification,
 * then showResult binds the views and fills them.
 */
package com.brarario.android_notarization.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.util.CommonUtils;

/**
 * 显示人像比对结果
 * 
 */
public class EngineResultActivity extends AbstractActivity {
	private TextView nameView, idNumView,markView,titleView,resultView;
	private ImageView ocrImage,cameraImage;
	private Bundle extras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_engine_result);
		extras = getIntent().getExtras();
		// The sn is stored only when launched for self-verification.
		if(extras.getBoolean("isSelfverify",false)){
			sn = extras.getString("sn");
		}
		showResult();

	}

	private void showResult() {
		bindViews();
		nameView.setText(extras.getString("name"));
		idNumView.setText(extras.getString("idnum"));
		// "mark" and "xsd" are read as "label:value" and only the part after the first colon is
		// shown, so "mark:85" displays "85"; a value with no colon throws
		// ArrayIndexOutOfBoundsException.
		markView.setText(extras.getString("mark").split(":")[1]);
		resultView.setText(extras.getString("xsd").split(":")[1]);
		// cardHeadImg and headPic are inherited Base64 images. The OCR image is scaled to
		// 480x640.
		Bitmap ocrBitmap = CommonUtils.decodeBase64ToBitmap(cardHeadImg);
		ocrImage.setImageBitmap(scaleBitmap(ocrBitmap,480.0,640.0));
		cameraImage.setImageBitmap(CommonUtils.decodeBase64ToBitmap(headPic));
	}

	private void bindViews() {
		nameView = (TextView) findViewById(R.id.engine_name);
		idNumView = (TextView) findViewById(R.id.engine_idnum);
		markView = (TextView) findViewById(R.id.engine_mark);
		cameraImage = (ImageView) findViewById(R.id.engine_camera);
		ocrImage = (ImageView) findViewById(R.id.engine_ocr);
		titleView = (TextView) findViewById(R.id.title_head);
		TextView nameStrView = (TextView) findViewById(R.id.engine_result_name_str);
		TextView idNumStrView = (TextView) findViewById(R.id.engine_result_idnum_str);
		resultView = (TextView) findViewById(R.id.engine_result);
		// The title is fixed here, so every launch shows the same heading.
		titleView.setText("人像比对结果");
	}
}
