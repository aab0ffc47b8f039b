/*
 * Drives the identity-check menu screen: it takes the person's name, ID number and token data from
 * the launching Intent's extras and shows them beside the captured and card photos. On opening it
 * queries the server blacklist, and each button handler gates its feature on the authority codes
 * and the "fun_*" switches in the extras. The handlers then either post a JSON "info" form to the
 * server or open another screen with the shared bundle. onCreate must run first because every
 * handler reads bundle, showInfoType and authorities. Result data goes onward through new bundles
 * and the shared AbstractActivity.sn field.
 */
package com.brarario.android_notarization.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.StringUtils;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.net.ApiCallback;
import com.brarario.android_notarization.net.ApiClient;
import com.brarario.android_notarization.util.ErrorMessages;
import com.brarario.android_notarization.util.FileLogger;
import com.brarario.android_notarization.util.CommonUtils;
import com.tandong.sa.activity.SmartActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MenuActivity extends AbstractActivity {

	/**
	 * Intent extras from onCreate; onCreate also writes "dataSource" and "idType" into it, and the
	 * bundle is passed unchanged to several follow-up screens.
	 */
	private Bundle bundle;
	private EditText idnumInput;
	private EditText nameInput;
	private ImageView headImage;
	private ImageView cameraImage;
	private Button peopleVerifyButton;
	private TextView titleText;

	/**
	 * Authority codes parsed from "app_func_authority" by splitting on "|"; for example "1|3|6"
	 * gives {"1","3","6"}, and each feature checks for its own code with
	 * Arrays.asList(...).contains.
	 */
	private String[] authorities;

	/**
	 * Document/input mode from the "show_info_type" extra; it selects dataSource and idType in
	 * onCreate and blocks some features (2 blocks engine comparison, 3 and 4 block person, bank
	 * and phone checks).
	 */
	private int showInfoType;
	/**
	 * Defaults stay in place when showInfoType is outside 0 to 4; onCreate overrides them for
	 * modes 1 to 4.
	 */
	private String dataSource = "1";
	private String idType = "0";

	/**
	 * Kept in a field so the blacklist callback can dismiss the same dialog it opened.
	 */
	private SweetAlertDialog loadingDialog;

	/**
	 * 查询黑名单信息
	 */
	private void queryBlackList(String name, String idnum) {
		// The request is built as flat fields, serialized to one JSON string and sent as the
		// single form field "info"; the other requests in this class use the same pattern.
		Map<String, String> params = new HashMap<>();
		params.put("user_name", name);
		params.put("token", bundle.getString("token"));
		params.put("guid", bundle.getString("guid"));
		params.put("user_idnum", idnum);
		params.put("is_pri", "0");
		params.put("login_id", bundle.getString("loginid"));

		Map<String, String> jsonParam = new HashMap<>();
		jsonParam.put("info", JSON.toJSONString(params));
		loadingDialog = showLoadingDialog();
		ApiClient.post("https://api.notary.example/clientinterface/getRelateBlackList.do", jsonParam, new ApiCallback(MenuActivity.this) {

			@Override
			protected void onError(Throwable error) {
				loadingDialog.dismissWithAnimation();
			}

			@Override
			protected void onResponse(String response) {
				loadingDialog.dismissWithAnimation();
				SmartActivity.print("黑名单查询返回结果=" + response);
				FileLogger.writeLog("黑名单查询返回结果=" + response, MenuActivity.this);
				try {
					JSONObject jo = JSON.parseObject(response);
					// A "fail" result shows a translated error toast; any other result is treated
					// as success and its "data" value is checked for a link.
					if (StringUtils.equals("fail", jo.getString("result"))) {
						String error = ErrorMessages.getErrorMessage(jo.getString("error"));
						showToast(error);
					} else {
						// Square brackets are stripped from "data", so "[]" becomes empty and no
						// dialog appears, while a bracketed path becomes a relative link.
						String jumpUrl = jo.getString("data").replace("[", "").replace("]", "");
						jo.getString("recent_data");
						if (StringUtils.isNotEmpty(jumpUrl)) {
							SweetAlertDialog dialog = new SweetAlertDialog(MenuActivity.this, SweetAlertDialog.WARNING_TYPE);
							dialog.setTitleText("提示");
							dialog.setContentText("此身份信息在黑名单中，请谨慎操作");
							dialog.setCancelable(true);
							dialog.setConfirmText("关        闭");
							// The cancel button acts as the "view details" action, while the
							// confirm button only closes the dialog.
							dialog.setCancelText("参看详情");
							dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismissWithAnimation();
									Intent intent = new Intent(Intent.ACTION_VIEW);
									// The stripped path is appended to the server host and opened
									// in an external viewer via ACTION_VIEW.
									intent.setData(Uri.parse("http://api.notary.example" + jumpUrl));
									MenuActivity.this.startActivity(intent);
									sDialog.dismiss();
								}
							});
							dialog.show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast("系统异常");
				}
			}
		});
	}

	/**
	 * Views must be bound before the query so the screen is filled while the request is in flight.
	 */
	private void initAndQuery() {
		initViews();

		queryBlackList(bundle.getString("name"), bundle.getString("idnum"));
	}

	private void initViews() {
		nameInput = (EditText) findViewById(R.id.menu_name);
		idnumInput = (EditText) findViewById(R.id.menu_idnum);
		cameraImage = (ImageView) findViewById(R.id.menu_camera);
		headImage = (ImageView) findViewById(R.id.menu_head);
		TextView nameStr = (TextView) findViewById(R.id.menu_name_str);
		TextView idnumStr = (TextView) findViewById(R.id.menu_idnum_str);
		Button imgVerify = (Button) findViewById(R.id.menu_img_verify);
		peopleVerifyButton = (Button) findViewById(R.id.menu_peopele_verify);
		Button blackVerify = (Button) findViewById(R.id.menu_black_verify);
		Button bankVerify = (Button) findViewById(R.id.menu_bank_verify);
		Button phoneVerify = (Button) findViewById(R.id.menu_phone_verify);
		Button addBlack_btn = (Button) findViewById(R.id.menu_add_black);
		titleText = (TextView) findViewById(R.id.title_head);
		titleText.setText("身份核验");
		nameInput.setText(bundle.getString("name"));
		idnumInput.setText(bundle.getString("idnum"));
		// Both images come from Base64 strings held in static AbstractActivity fields, not from
		// the bundle, so those fields must already be set by an earlier screen.
		cameraImage.setImageBitmap(CommonUtils.decodeBase64ToBitmap(AbstractActivity.headPic));

		Bitmap pic = CommonUtils.decodeBase64ToBitmap(AbstractActivity.cardHeadImg);
		headImage.setImageBitmap(scaleBitmap(pic, 480d, 640d));
	}

	/**
	 * Returns the "info" form for the verification requests, or null after showing a message
	 * dialog; callers must stop on null.
	 */
	private Map<String, String> buildVerifyParams() {
		String nameString = bundle.getString("name");
		String idNumString = bundle.getString("idnum");
		String p1Value = AbstractActivity.cardHeadImg;
		String p0Value = AbstractActivity.headPic;
		int tips;

		// Checks run in order and only the first missing value is reported: name, ID number, card
		// photo (not required in mode 2), then camera photo.
		if (StringUtils.isEmpty(nameString)) {
			tips = R.string.name_null;
		} else if (StringUtils.isEmpty(idNumString)) {
			tips = R.string.idnum_null;
		} else if ((showInfoType != 2) && StringUtils.isEmpty(p1Value)) {
			tips = R.string.head_null;
		} else if (StringUtils.isEmpty(p0Value)) {
			tips = R.string.camera_null;
		} else {
			Map<String, String> params = new HashMap<>();
			params.put("user_name", nameString);
			params.put("user_idnum", idNumString);
			params.put("p1", p1Value);
			params.put("p0", p0Value);
			params.put("ocr_positive", AbstractActivity.ocrPositive);
			params.put("ocr_negative", AbstractActivity.ocrNegative);
			params.put("token", bundle.getString("token"));
			params.put("guid", bundle.getString("guid"));
			params.put("is_pri", "0");
			params.put("login_id", bundle.getString("loginid"));
			params.put("data_source", dataSource);
			// idType is read back from the bundle, where onCreate stored it, rather than from the
			// field.
			params.put("id_type", bundle.getString("idType"));
			params.put("sp_pic_source", bundle.getString("cameraImgSource"));
			params.put("ocr_pic_source", bundle.getString("ocrImgSource"));
			params.put("gj", bundle.getString("gj"));
			params.put("client_source", "1");
			Map<String, String> jsonParam = new HashMap<>();
			jsonParam.put("info", JSON.toJSONString(params));
			return jsonParam;
		}
		showStringResDialog(tips);
		return null;
	}

	/**
	 * Opens the live-face screen with the current bundle.
	 */
	public void faceLiveVerify(View view) {
		gotoActivity(FaceLiveActivity.class, false, bundle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		Intent intent = getIntent();
		bundle = intent.getExtras();
		// getInt yields 0 when the key is absent, which selects the default branch.
		showInfoType = bundle.getInt("show_info_type");
		// Worked mapping: mode 0 gives dataSource "1"; 1 gives "4"; 2 gives "5"; 3 gives "6" with
		// idType "1"; 4 gives "7" with idType "2"; any other value keeps "1" and "0".
		if (showInfoType != 0) {
			if (showInfoType == 1) {
				dataSource = "4";
			} else if (showInfoType == 2) {
				dataSource = "5";
			} else if (showInfoType == 3) {
				dataSource = "6";
				idType = "1";
			} else if (showInfoType == 4) {
				dataSource = "7";
				idType = "2";
			}
		} else {
			dataSource = "1";
		}
		// Storing the derived values in the bundle lets later requests and screens that receive
		// this bundle read them.
		bundle.putString("dataSource", dataSource);
		bundle.putString("idType", idType);
		// The handlers need authorities, so it is parsed before any button can be used.
		authorities = bundle.getString("app_func_authority").split("\\|");
		initAndQuery();
		// A self-verified record skips the menu actions and goes straight to the engine result
		// screen, with its serial number placed in the shared sn field first.
		if (bundle.getBoolean("isSelfverify", false)) {
			AbstractActivity.sn = bundle.getString("sn");
			gotoActivity(EngineResultActivity.class, false, bundle);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The shared serial number is cleared whenever this screen starts, so a value from an
		// earlier result screen does not carry over.
		AbstractActivity.sn = "";
	}

	/**
	 * 退出应用
	 */
	public void exitAPP(View view) {
		// Walks the activity stack from the top down so removal by index does not shift entries
		// still to be visited, then ends the process.
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			if (activityStack.get(i) != null) {
				activityStack.get(i).finish();
				activityStack.remove(i);
			}
		}
		System.exit(0);
	}

	/**
	 * 新增服务端黑名单
	 */
	public void toAddServerBlack(View v) {
		if (!Arrays.asList(authorities).contains("6")) {
			showErrorDialog("您无此功能权限");
			return;
		}

		if (StringUtils.equals("0", bundle.getString("fun_addblack"))) {
			showErrorDialog("此功能暂未开放");
			return;
		}

		gotoActivity(AddServerBlackListActivity.class, false, bundle);
	}

	/**
	 * 返回模式选择页面
	 */
	public void toChooseInfoMode(View v) {
		// Finishes and removes activities from the top until the first ChooseInfoModeActivity,
		// which stays open; if none is on the stack, every non-null entry is finished.
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			if (activityStack.get(i) instanceof ChooseInfoModeActivity) {
				break;
			}

			if (activityStack.get(i) != null) {
				activityStack.get(i).finish();
				activityStack.remove(i);
			}
		}
	}

	/**
	 * 查询最近一次验证结果
	 */
	public void selectInfo(View view) {
		// Unlike the verification requests, this query sends no login_id, is_pri or data_source.
		Map<String, String> params = new HashMap<>();
		params.put("user_name", bundle.getString("name"));
		params.put("user_idnum", bundle.getString("idnum"));
		params.put("token", bundle.getString("token"));
		params.put("guid", bundle.getString("guid"));
		params.put("client_source", "1");
		Map<String, String> jsonParam = new HashMap<>();
		jsonParam.put("info", JSON.toJSONString(params));

		final SweetAlertDialog dialog = showLoadingDialog();
		ApiClient.post("https://api.notary.example/clientinterface/queryLastVerifyLogInfo.do", jsonParam, new ApiCallback(MenuActivity.this) {

			@Override
			protected void onError(Throwable error) {
				dialog.dismissWithAnimation();
			}

			@Override
			protected void onResponse(String response) {
				FileLogger.writeLog("信息查询返回结果=" + response, MenuActivity.this);
				dialog.dismissWithAnimation();
				try {
					JSONObject jo = JSON.parseObject(response);
					// Only an "ok" result opens the last-result screen, with a fresh bundle
					// carrying just the identity fields and the returned picture, result,
					// similarity and time.
					if (StringUtils.equals("ok", jo.getString("result"))) {
						Bundle bundle1 = new Bundle();
						bundle1.putString("name", bundle.getString("name"));
						bundle1.putString("idnum", bundle.getString("idnum"));
						bundle1.putString("sp_pic", jo.getString("sp_pic"));
						bundle1.putString("verify_result", jo.getString("verify_result"));
						bundle1.putString("similar", jo.getString("similar"));
						bundle1.putString("verify_time", jo.getString("verify_time"));
						gotoActivity(LastVerifyResultActivity.class, false, bundle1);
					} else {
						String error = jo.getString("error");
						showAlert(ErrorMessages.getErrorMessage(error));
					}
				} catch (Exception e) {
					FileLogger.writeLog("信息查询错误=" + e.getMessage(), MenuActivity.this);
					showToast("系统异常=" + e.getMessage());
				}
			}
		});

	}

	/**
	 * 纯引擎人像比对
	 */
	public void sendEngineVerifyAction(View view) {

		String tips;

		// Gates are checked in order and the first failing one supplies the error text; only when
		// all pass is the request sent.
		if (bundle.getBoolean("isSelfverify", false)) {
			tips = "该信息已自证，无法人像比对";
		} else if (!Arrays.asList(authorities).contains("2")) {
			tips = "您无此功能权限";
		} else if (StringUtils.equals("0", bundle.getString("fun_lllegal"))) {
			tips = "此功能暂未开放";
		} else if (showInfoType == 2) {
			tips = "手动输入不支持此功能";
		} else {
			Map<String, String> jsonParam = buildVerifyParams();

			if (jsonParam == null) {
				return;
			}

			// The button is disabled during the request and re-enabled in both callbacks so
			// repeated taps cannot send duplicate comparisons.
			peopleVerifyButton.setEnabled(false);
			final SweetAlertDialog dialog = showLoadingDialog();
			ApiClient.post("https://api.notary.example/clientinterface/getOCRByEngine.do", jsonParam, new ApiCallback(MenuActivity.this) {

				@Override
				protected void onError(Throwable error) {
					peopleVerifyButton.setEnabled(true);
					dialog.dismissWithAnimation();
				}

				@Override
				protected void onResponse(String response) {
					peopleVerifyButton.setEnabled(true);
					dialog.dismissWithAnimation();
					FileLogger.writeLog("纯引擎比对结果=" + response, MenuActivity.this);
					try {
						JSONObject jo = JSON.parseObject(response);
						if (StringUtils.equals("fail", jo.getString("result"))) {
							String error = jo.getString("error");
							showAlert(ErrorMessages.getErrorMessage(error));
						} else {
							// On a non-"fail" result, the result string itself becomes the "mark"
							// shown on the result screen, alongside the returned "xsd" and "sn".
							String result = jo.getString("result");
							Bundle bundle1 = new Bundle();
							bundle1.putString("name", bundle.getString("name"));
							bundle1.putString("idnum", bundle.getString("idnum"));
							bundle1.putString("mark", result);
							bundle1.putString("cardHeadImg", bundle.getString("cardHeadImg"));
							bundle1.putString("cameraImg", bundle.getString("cameraImg"));
							bundle1.putString("xsd", jo.getString("xsd"));
							bundle1.putString("sn", jo.getString("sn"));
							bundle1.putString("guid", bundle.getString("guid"));
							bundle1.putString("token", bundle.getString("token"));
							bundle1.putInt("show_info_type", showInfoType);
							AbstractActivity.sn = jo.getString("sn");
							gotoActivity(EngineResultActivity.class, false, bundle1);
						}
					} catch (Exception e) {
						showAlert("系统异常=" + e.getMessage());
					}
				}
			});
			// Returns so the error dialog below is shown only on the gate-failure paths.
			return;
		}

		showErrorDialog(tips);
	}

	/**
	 * 实人核验
	 */
	public void sendVerifyPersonAction(View view) {

		String tips;

		// Modes 3 and 4 are rejected here, while mode 2 is allowed, unlike in the engine-only
		// comparison.
		if (!Arrays.asList(authorities).contains("1")) {
			tips = "您无此功能权限";
		} else if (StringUtils.equals("0", bundle.getString("fun_rp"))) {
			tips = "此功能暂未开放";
		} else if ((showInfoType == 3) || (showInfoType == 4)) {
			tips = "该证件不支持此功能";
		} else {
			Map<String, String> jsonParam = buildVerifyParams();
			if (jsonParam == null) {
				return;
			}

			final SweetAlertDialog dialog = showLoadingDialog();
			ApiClient.post("https://api.notary.example/clientinterface/idcardAndPhoto.do", jsonParam, new ApiCallback(MenuActivity.this) {

				@Override
				protected void onError(Throwable error) {
					dialog.dismissWithAnimation();
				}

				@Override
				protected void onResponse(String response) {
					dialog.dismissWithAnimation();
					FileLogger.writeLog("实人返回参数=" + response, MenuActivity.this);
					try {
						JSONObject jo = JSON.parseObject(response);
						String result = jo.getString("result");
						// Defaults describe a matching result with no step count and no comparison
						// scores; they apply when the result is neither "finish" nor "fail".
						String mark = "一致";
						int num = 0;
						String swPhoto = null;
						String ocrAndCameraMark = null;
						String ocrAndCameraXSD = null;
						String swAndCameraMark = null;
						String swAndCameraXSD = null;
						String swAndOcrMark = null;
						String swAndOcrXSD = null;
						// "finish" supplies the step count, the returned photo and three pairs of
						// engine fraction and similarity for camera/OCR, photo/camera and
						// photo/OCR.
						if (StringUtils.equals("finish", result)) {
							num = jo.getIntValue("rp_step");
							swPhoto = jo.getString("photo");
							ocrAndCameraMark = jo.getString("engine_fraction");
							ocrAndCameraXSD = jo.getString("xsd_sp_ocr");
							swAndCameraMark = jo.getString("engine_photo_fraction");
							swAndCameraXSD = jo.getString("xsd_sw_sp");
							swAndOcrMark = jo.getString("engine_ocr_fraction");
							swAndOcrXSD = jo.getString("xsd_sw_ocr");
						} else if (StringUtils.equals("fail", result)) {
							String error = jo.getString("error");
							// These listed error codes abort with an alert only; any other "fail"
							// code is turned into the displayed result text and still opens the
							// result screen.
							if (StringUtils.equals("err001", error) || StringUtils.equals("err002", error)
									|| StringUtils.equals("err991", error) || StringUtils.equals("err500", error)
									|| StringUtils.equals("err402", error) || StringUtils.equals("ERR1007", error) || StringUtils.equals("err403", error)) {
								showAlert(ErrorMessages.getErrorMessage(error));
								return;
							}
							mark = ErrorMessages.getErrorMessage(error);
						} else {
							mark = "一致";
							num = 0;
							swPhoto = null;
							ocrAndCameraMark = null;
							ocrAndCameraXSD = null;
							swAndCameraMark = null;
							swAndCameraXSD = null;
							swAndOcrMark = null;
							swAndOcrXSD = null;
						}

						Bundle bundle1 = new Bundle();
						bundle1.putString("name", bundle.getString("name"));
						bundle1.putString("idnum", bundle.getString("idnum"));
						bundle1.putString("cardHeadImg", bundle.getString("cardHeadImg"));
						bundle1.putString("cameraImg", bundle.getString("cameraImg"));
						bundle1.putString("swPhoto", swPhoto);
						bundle1.putString("ocrAndCameraMark", ocrAndCameraMark);
						bundle1.putString("ocrAndCameraXSD", ocrAndCameraXSD);
						bundle1.putString("swAndCameraMark", swAndCameraMark);
						bundle1.putString("swAndCameraXSD", swAndCameraXSD);
						bundle1.putString("swAndOcrMark", swAndOcrMark);
						bundle1.putString("swAndOcrXSD", swAndOcrXSD);
						bundle1.putString("result", mark);
						bundle1.putInt("num", num);
						bundle1.putString("guid", bundle.getString("guid"));
						bundle1.putString("token", bundle.getString("token"));
						bundle1.putInt("show_info_type", showInfoType);
						AbstractActivity.sn = jo.getString("sn");
						// The "call_source" value chooses between two result screens; only the
						// exact string "new" selects the newer one.
						if (StringUtils.equals("new", jo.getString("call_source"))) {
							gotoActivity(VerifyPersonResultNewActivity.class, false, bundle1);
						} else {
							gotoActivity(VerifyPersonResultActivity.class, false, bundle1);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						showAlert("数据格式错误");
					}
				}
			});
			return;
		}

		showErrorDialog(tips);
	}

	/**
	 * 银行卡核验
	 */
	public void toVerifyBankCard(View view) {

		// Bank card and phone checks only open their own screens with the current bundle; they
		// send no request from here.
		if (!Arrays.asList(authorities).contains("3")) {
			showErrorDialog("您无此功能权限");
			return;
		}

		if (StringUtils.equals("0", bundle.getString("fun_bankno"))) {
			showErrorDialog("此功能暂未开放");
			return;
		}

		if ((showInfoType == 3) || (showInfoType == 4)) {
			showErrorDialog("该证件不支持此功能");
			return;
		}

		gotoActivity(VerifyBankCardActivity.class, false, bundle);
	}

	/**
	 * 手机号核验
	 */
	public void toVerifyPhoneNum(View view) {
		if (!Arrays.asList(authorities).contains("4")) {
			showErrorDialog("您无此功能权限");
			return;
		}

		if (StringUtils.equals("0", bundle.getString("fun_mobile"))) {
			showErrorDialog("此功能暂未开放");
			return;
		}

		if ((showInfoType == 3) || (showInfoType == 4)) {
			showErrorDialog("该证件不支持此功能");
		} else {
			gotoActivity(VerifyPhoneNumActivity.class, false, bundle);
		}
	}

	/**
	 * 网络黑名单
	 */
	public void toYunBlackList(View view) {
		// Blacklist lookup needs authority "8", an enabled "fun_black" switch and a mode other
		// than 3 or 4.
		if (!Arrays.asList(authorities).contains("8")) {
			showErrorDialog("您无此功能权限");
			return;
		}

		if (StringUtils.equals("0", bundle.getString("fun_black"))) {
			showErrorDialog("此功能暂未开放");
			return;
		}

		if ((showInfoType == 3) || (showInfoType == 4)) {
			showErrorDialog("该证件不支持此功能");
			return;
		}

		Map<String, String> params = new HashMap<>();
		params.put("user_name", bundle.getString("name"));
		params.put("user_idnum", bundle.getString("idnum"));
		params.put("is_pri", "0");
		params.put("token", bundle.getString("token"));
		params.put("guid", bundle.getString("guid"));
		params.put("login_id", bundle.getString("loginid"));
		// These values are read from the bundle, which holds the values onCreate derived.
		params.put("data_source", bundle.getString("dataSource"));
		params.put("id_type", bundle.getString("idType"));
		params.put("sp_pic_source", bundle.getString("cameraImgSource"));
		params.put("ocr_pic_source", bundle.getString("ocrImgSource"));
		params.put("client_source", "1");
		Map<String, String> jsonParam = new HashMap<>();
		jsonParam.put("info", JSON.toJSONString(params));
		final SweetAlertDialog dialog = showLoadingDialog();
		ApiClient.post("https://api.notary.example/clientinterface/getViolatingLawsAndRulesInfo.do", jsonParam, new ApiCallback(MenuActivity.this) {

			@Override
			protected void onError(Throwable error) {
				dialog.dismissWithAnimation();
			}

			@Override
			protected void onResponse(String response) {
				dialog.dismissWithAnimation();
				FileLogger.writeLog("黑名单核验返回结果=" + response, MenuActivity.this);
				try {
					JSONObject jo = JSON.parseObject(response);
					String result = jo.getString("result");
					// The serial number is stored before the result is checked, so it is updated
					// even on an error reply.
					AbstractActivity.sn = jo.getString("sn");
					if (StringUtils.equals("ok", result)) {
						JSONObject data = jo.getJSONObject("data");
						// Only a "bad_info_status" of "1" counts as a hit and opens the detail
						// screen with the bad-info data; any other status shows a "not hit"
						// warning.
						if (StringUtils.equals("1", data.getString("bad_info_status"))) {
							Bundle bundle1 = new Bundle();
							bundle1.putString("badflag", data.getString("bad_info_status"));
							if (StringUtils.equals("1", data.getString("bad_info_status"))) {
								bundle1.putString("badinfo", data.getString("bad_info_data"));
							}
							gotoActivity(LllegalActivity.class, false, bundle1);
						} else {
							showWarningDialog("未命中");
						}
					} else {
						String error = ErrorMessages.getErrorMessage(jo.getString("error"));
						showAlert(error);
					}
				} catch (Exception e2) {
					e2.printStackTrace();
					showAlert("系统异常");
				}
			}
		});
	}
}
