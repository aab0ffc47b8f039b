/*
 * Shows an explanation before NFC reading and then opens NFCInfoActivity with the extras it
 * received. If the box is ticked, it saves "nfc_info_hint" as true, so NFCChooseActivity skips
 * this screen from then on.
 */
package com.brarario.android_notarization.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.util.PreferenceHelper;

public class NFCInfoHintActivity extends AbstractActivity {

	private CheckBox checkBox;
	private Bundle extras;
	
	public void nfcInfoHintBtnClick(View view) {//点击事件
		if(checkBox.isChecked()) {
			PreferenceHelper.getInstance(this).putBoolean("nfc_info_hint", true);
		}
		gotoActivity(NFCInfoActivity.class, true, extras);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nfcinfo_hint);
		extras = getIntent().getExtras();
		checkBox = findViewById(R.id.nfc_info_hint_checkbox);
	}
	
}
