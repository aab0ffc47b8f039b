/*
 * Shows an explanation before OCR capture and then opens OCRInfoActivity with the extras it
 * received. If the box is ticked, it saves "ocr_info_hint" as true, the same key OCRInfoActivity
 * reads to decide whether to show its inline hint.
 */
package com.brarario.android_notarization.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.util.PreferenceHelper;

public class OCRInfoHintActivity extends AbstractActivity {

	private CheckBox checkBox;
	private Bundle extras;
	
	public void ocrInfoHintBtnClick(View view) {//点击事件
		if(checkBox.isChecked()) {
			PreferenceHelper.getInstance(this).putBoolean("ocr_info_hint", true);
		}
		gotoActivity(OCRInfoActivity.class, true, extras);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ocrinfo_hint);
		extras = getIntent().getExtras();
		checkBox = findViewById(R.id.ocr_info_hint_checkbox);
	}
	
}
