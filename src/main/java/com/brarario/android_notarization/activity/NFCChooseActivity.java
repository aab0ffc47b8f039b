/*
 * Routes the user from the NFC type choice to card reading, after checking that the device has an
 * NFC adapter and that it is switched on. The intent extras captured in onCreate are forwarded
 * unchanged, and the "nfc_info_hint" preference decides whether the hint screen comes before the
 * reading screen.
 */
package com.brarario.android_notarization.activity;

import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.util.PreferenceHelper;

public class NFCChooseActivity extends AbstractActivity {

	private PreferenceHelper prefs;
	private TextView titleView;
	private Bundle extras;

	private RelativeLayout nfcOpenHint;
	
	public void chooseNFCClick(View view) {//点击事件
		switch (view.getId()) {
		case R.id.choose_nfc_phone_nfc://手机NFC读取
			NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
			if(nfcAdapter == null){
				//得不到NFC适配器，设备不支持NFC
				showErrorDialog("此设备不支持NFC");
				return;
			}
			boolean enable = nfcAdapter.isEnabled();
			if(enable){
				//如果开启了nfc就去做NFC读取操作
				if(!prefs.getBoolean("nfc_info_hint")) {
					gotoActivity(NFCInfoHintActivity.class, false, extras);
					return;
				}
				gotoActivity(NFCInfoActivity.class, false, extras);
			}else{
				//如果没有开启NFC就显示开启提示
				nfcOpenHint.setVisibility(View.VISIBLE);
				showErrorDialog("请打开NFC");
			}
			break;
		default:
			break;
		}
	}
	
	public void closeNfcOpenHint(View view) {
		nfcOpenHint.setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nfcchoose);

		nfcOpenHint = findViewById(R.id.nfc_open_hint);
		titleView = findViewById(R.id.title_head);
		titleView.setText("NFC类型选择");
		prefs = PreferenceHelper.getInstance(this);
		extras = getIntent().getExtras();

	}

}
