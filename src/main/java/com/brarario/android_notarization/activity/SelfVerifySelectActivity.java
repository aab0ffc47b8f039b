/*
 * Self-verification screen that reads a name and ID number from its two fields and, when both are
 * filled, adds them to the received extras bundle and opens ShowInfoActivity. If either is blank,
 * an error dialog tells the user to read the card by NFC or go back and use a QR code. No code
 * here writes to those fields.
 */
package com.brarario.android_notarization.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.util.PreferenceHelper;
import org.apache.commons.lang3.StringUtils;

/*
 * 		自证-选择获取身份证信息方式
 */
public class SelfVerifySelectActivity extends AbstractActivity {
	
	private EditText nameInput, idNumInput;
	private TextView titleView;
	/**
	 * Bundle from the launching intent, extended with name and idnum and passed on to the next
	 * screen.
	 */
	private Bundle intentExtras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_self_verify_select);
		
		intentExtras = this.getIntent().getExtras();
		
		initData();
		
		PreferenceHelper.getInstance(this);
	}
	
	private void initData() {
		bindViews();
		
		intentExtras.getBoolean("qrcode", false);
	}
	
	private void bindViews() {
		nameInput = (EditText) findViewById(R.id.show_info_name);  // 姓名
		idNumInput = (EditText) findViewById(R.id.show_info_idnum);  // 身份证号码
		ImageView photoImage = (ImageView) findViewById(R.id.show_info_card_img);  // 身份证照片
		TextView nameLabel = (TextView) findViewById(R.id.show_info_name_str);
		TextView idNumLabel = (TextView) findViewById(R.id.show_info_idnum_str);
		
		titleView = (TextView) findViewById(R.id.title_head);
		titleView.setText("自证身份信息获取");
	}
	
	public void gotoNextPage(View view) {
		String name = nameInput.getText().toString();
		String idNum = idNumInput.getText().toString();
		
		// isBlank treats whitespace-only input as missing; unlike PassportActivity, accepted
		// values are passed on without removing spaces.
		if (StringUtils.isBlank(name) || StringUtils.isBlank(idNum)) {
			this.showErrorDialog("请刷NFC或返回上个页面选择二维码获取自证记录");
		} else {
			
			intentExtras.putString("name", name);
			intentExtras.putString("idnum", idNum);
			
			this.gotoActivity(ShowInfoActivity.class, true, intentExtras);
		}
	}

}
