/*
 * Lets the user confirm the name and ID number passed in the extras, then runs a chain of steps
 * that ends at MenuActivity. It validates the input, checks camera permission, shows a
 * legal-provisions dialog and posts the identity to submitAuthInfo.do; an ok answer opens either
 * the custom camera or the system image picker. A camera photo goes straight to the face check,
 * while a picked image first passes through PhotoRotateActivity and an on-screen 3:4 crop. The
 * shared Bundle intentExtras supplies name, idnum, guid, token and show_info_type to each request
 * and is forwarded to MenuActivity, and cameraViewId records which button started the flow.
 */
package com.brarario.android_notarization.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.apache.commons.lang3.StringUtils;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.net.ApiCallback;
import com.brarario.android_notarization.net.ApiClient;
import com.brarario.android_notarization.util.ErrorMessages;
import com.brarario.android_notarization.util.CommonUtils;
import com.brarario.android_notarization.util.LegalProvisionsDialog;
import com.brarario.android_notarization.util.FileLogger;
import com.isseiaoki.simplecropview.CropImageView;

import java.util.HashMap;
import java.util.Map;

public class ShowInfoActivity extends AbstractActivity {

    private EditText nameInput;
    private EditText idnumInput;
    private ImageView cardImage;
    private CheckBox cameraTypeCheck;
    private TextView titleView;
    /**
     * Request code for a result that carries isAgreeLegal; when that is true, the same camera or
     * picker is opened as on the submitAuth success path.
     */
    private int agreeRequestCode = 2001;
    /**
     * View id passed to toCamera. R.id.show_info_camera selects the custom camera; any other id
     * selects the gallery picker.
     */
    private int cameraViewId = 0;
    private Bundle intentExtras;
    private String[] cameraPermissions = {Manifest.permission.CAMERA};
    private int permissionRequestCode = 300;
    /**
     * Image returned by PhotoRotateActivity and loaded into the crop view; handler message 4 also
     * encodes it.
     */
    private Bitmap photoBitmap;
    /**
     * Set to null at each toCamera call and set again when a crop is confirmed.
     */
    private Bitmap croppedBitmap;
    private CropImageView cropView;
    private RelativeLayout cropLayout;
    /**
     * Read from the isOtherIdcard extra, default false; for show_info_type 0 it suppresses the OCR
     * warning.
     */
    private boolean otherIdcard = false;
    /**
     * Only handler messages 3 and 9 set and dismiss this field; submitAuth and checkFace use their
     * own local dialogs of the same name.
     */
    private SweetAlertDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_info);
        // Read once and kept. Later steps write name, idnum and cameraImgSource back into this
        // same Bundle before it is forwarded.
        intentExtras = getIntent().getExtras();
        otherIdcard = intentExtras.getBoolean("isOtherIdcard",false);
        // Must run after setContentView, because initData looks up views through initViews.
        initData();
        // Dispatches on msg.what and uses msg.obj as the text for codes 0 to 2; any code not
        // listed, such as 5, has no effect.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        showAlert(msg.obj.toString());
                        break;
                    case 1:
                        showErrorDialog(msg.obj.toString());
                        break;
                    case 2:
                        showWarningDialog(msg.obj.toString());
                        break;
                    case 3:
                        loadingDialog = showLoadingDialog();
                        break;
                    case 4:
                        // Code 4 skips the server face check: it encodes photoBitmap into headPic
                        // and goes straight to MenuActivity with the extras.
                        headPic = CommonUtils.bitmapToBase64Under80Kb(photoBitmap);
                        gotoActivity(MenuActivity.class,false,intentExtras);
                        break;
                    case 9:
                        // Guarded because code 9 can arrive without an earlier code 3, which
                        // leaves the field null.
                        if (loadingDialog != null) {
                            loadingDialog.dismissWithAnimation();
                        }
                        break;
                }
            }
        };
    }

    /**
     * Fills the form from the extras and the cardHeadImg field, then adapts the screen to
     * show_info_type. Type 0 keeps the fields editable and warns the user to check the OCR result
     * unless otherIdcard is set. Types 1, 3 and 4 lock both fields, type 2 hides the card image,
     * and any other value only skips the warning.
     */
    private void initData() {
        initViews();
        nameInput.setText(intentExtras.getString("name"));
        idnumInput.setText(intentExtras.getString("idnum"));
        cardImage.setImageBitmap(CommonUtils.decodeBase64ToBitmap(cardHeadImg));
        boolean needWarning = true;
        switch (intentExtras.getInt("show_info_type")) {
            case 0:
                if (otherIdcard){
                    needWarning = false;
                }
                break;
            case 1:
                nameInput.setEnabled(false);
                idnumInput.setEnabled(false);
                needWarning = false;
                break;
            case 2:
                cardImage.setVisibility(View.GONE);
                needWarning = false;
                break;
            case 3:case 4:
            nameInput.setEnabled(false);
            idnumInput.setEnabled(false);
            needWarning = false;
            break;
            default:
                needWarning = false;
                break;
        }
        if (needWarning){
            // A null listener means the dialog gets no extra action when it is confirmed.
            showConfirmDialog("请仔细校正ocr识别出的信息",SweetAlertDialog.WARNING_TYPE,null);
        }
        // Configures the crop view once: a 3:4 frame, at least 100 dp, compression quality 70, and
        // a frame that starts at 65% scale.
        cropView.setCropMode(CropImageView.CropMode.RATIO_3_4);
        cropView.setMinFrameSizeInDp(100);
        cropView.setCompressQuality(70);
        cropView.setInitialFrameScale(0.65f);

    }

    private void initViews() {
        nameInput = (EditText) findViewById(R.id.show_info_name);
        idnumInput = (EditText) findViewById(R.id.show_info_idnum);
        cardImage = (ImageView) findViewById(R.id.show_info_card_img);
        TextView name_str = findViewById(R.id.show_info_name_str);
        TextView idnum_str = findViewById(R.id.show_info_idnum_str);
        titleView = (TextView) findViewById(R.id.title_head);
        cameraTypeCheck = (CheckBox) findViewById(R.id.show_info_camera_type);
        cropView = findViewById(R.id.CropImageView);
        cropLayout = findViewById(R.id.croplayout);
        // Placeholder image until a real photo is loaded in onActivityResult.
        cropView.setImageResource(R.mipmap.welcome);
        titleView.setText("身份信息确认");
    }

    /**
     * Click handler shared by both capture buttons; the id of the clicked view decides whether the
     * camera or the picker is used later.
     */
    public void toCamera(View view) {
        // For NFC-read identities the typed fields are neither checked nor copied, so the extras
        // keep the name and idnum they arrived with.
        if (!intentExtras.getBoolean("isnfc")) {
            // Only the ASCII space character is removed; other whitespace stays in the value.
            String name = nameInput.getText().toString().replace(" ", "");
            String idnum = idnumInput.getText().toString().replace(" ", "");
            if (StringUtils.isEmpty(name)) {
                showStringResDialog(R.string.name_null);
                return;
            }
            if (StringUtils.isEmpty(idnum)) {
                showStringResDialog(R.string.idnum_null);
                return;
            }
            int showType = intentExtras.getInt("show_info_type");
            // The format check applies only to types 0 and 2, where the fields are editable. For
            // example, a 17-character number is rejected here before isIdCardNumber runs, while
            // types 1, 3 and 4 skip the check.
            if ((showType == 2 || showType == 0) && (idnum.length() != 18 || !CommonUtils.isIdCardNumber(idnum))) {
                showStringResDialog(R.string.idnum_format_err);
                return;
            }
            // Writes the cleaned values back so that submitAuth and MenuActivity read what was
            // validated.
            intentExtras.putString("name", name);
            intentExtras.putString("idnum", idnum);
        }
        croppedBitmap = null;
        // Recorded before the permission check, so the button choice is known if the user taps
        // again after granting.
        cameraViewId = view.getId();
        // Without camera permission the method requests it and ends here; the dialog and
        // submission happen only on a later call.
        if (!hasPermission(cameraPermissions[0])) {
            checkPermissions(cameraPermissions,permissionRequestCode);
            return;
        }
        // submitAuth runs only from the agree button; with the cancel button visible, the user can
        // close the dialog without submitting.
        LegalProvisionsDialog dialog = new LegalProvisionsDialog(this);
        dialog.setCancelButtonVisible(true);
        dialog.setAgreeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                submitAuth();
            }
        });
        dialog.show();
    }

    /**
     * Posts the confirmed identity; only a result of "ok" moves the flow on to capturing a photo.
     */
    private void submitAuth(){
        Map<String, Object> params = new HashMap<>();
        params.put("user_name", intentExtras.getString("name"));
        params.put("user_idnum", intentExtras.getString("idnum"));
        params.put("client_source", "1");
        params.put("guid", intentExtras.getString("guid"));
        params.put("token", intentExtras.getString("token"));
        String idType;
        // Maps show_info_type to id_type: 0, 1, 2 and unknown values send "0", 3 sends "1", 4
        // sends "2".
        switch (intentExtras.getInt("show_info_type")){
            case 1:case 2:case 0:
                idType = "0";
                break;
            case 3:
                idType = "1";
                break;
            case 4:
                idType = "2";
                break;
            default:
                idType = "0";
                break;
        }
        params.put("id_type", idType);
        Map<String, String> postData = new HashMap<>();
        // The whole parameter map travels as one JSON string in the form field info.
        postData.put("info", JSON.toJSONString(params));
        final SweetAlertDialog loadingDialog = showLoadingDialog();
        ApiClient.post("https://api.notary.example/clientinterface/submitAuthInfo.do", postData,
                new ApiCallback(this) {
                    @Override
                    protected void onError(Throwable throwable) {
                        // On failure the dialog is only dismissed; this callback shows no message
                        // of its own.
                        loadingDialog.dismissWithAnimation();
                    }

                    @Override
                    protected void onResponse(String respose) {
                        FileLogger.writeLog("授权结果返回=" + respose, ShowInfoActivity.this);
                        loadingDialog.dismissWithAnimation();
                        try {
                            JSONObject respJson = JSON.parseObject(respose);
                            // StringUtils.equals returns false for a missing result, so that case
                            // shows the server's msg instead.
                            if (StringUtils.equals(respJson.getString("result"), "ok")) {
                                Intent intent;
                                int photoRequestCode;
                                if (cameraViewId == R.id.show_info_camera) {
                                    intent = new Intent(ShowInfoActivity.this, CustomCameraActivity.class);
                                    // cameraType 1 when the box is checked, otherwise 0, is passed
                                    // to CustomCameraActivity.
                                    if (cameraTypeCheck.isChecked()) {
                                        intent.putExtra("cameraType", 1);
                                    } else {
                                        intent.putExtra("cameraType", 0);
                                    }
                                    // cameraImgSource records the source in the extras: "0" for
                                    // the camera, "1" for the gallery.
                                    intentExtras.putString("cameraImgSource", "0");
                                    photoRequestCode = 1100;
                                } else {
                                    intent = new Intent(Intent.ACTION_PICK);
                                    intent.setType("image/*");
                                    photoRequestCode = 1200;
                                    intentExtras.putString("cameraImgSource", "1");
                                }
                                // The result returns to onActivityResult under 1100 for the camera
                                // or 1200 for the picker.
                                startActivityForResult(intent, photoRequestCode);
                            } else {
                                showAlert(respJson.getString("msg"));
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            FileLogger.writeLog("人脸检测异常=" + e1.getMessage(), ShowInfoActivity.this);
                            showToast("系统异常" + e1.getMessage());
                        }
                    }
                });
    }

    /**
     * Continues the capture chain: 1100 sends the camera photo to checkFace, and 1200 loads the
     * picked image and opens PhotoRotateActivity under 1300. 1300 shows the rotated image in the
     * crop overlay. resultCode is not examined; only a non-null data matters.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1100 && data != null) {
            // An empty photo extra is treated as a cancelled capture.
            if (StringUtils.isEmpty(data.getStringExtra("photo"))){
                showStringResDialog(R.string.camera_cancel);
                return;
            }
            checkFace(CommonUtils.decodeBase64ToBitmap(data.getStringExtra("photo")));
        } else if (requestCode == 1200 && data != null) {
            Uri uri = data.getData();
            try {
                // The bitmap is handed over through the static field
                // PhotoRotateActivity.rotatedBitmap, not through the Intent.
                PhotoRotateActivity.rotatedBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                startActivityForResult(new Intent(this, PhotoRotateActivity.class), 1300);
            } catch (Exception e) {
                e.printStackTrace();
                showAlert("获取照片失败");
            }
        } else if (requestCode == 1300 && data != null) {
            // PhotoRotateActivity returns the image as base64 in the photo extra; from here
            // cropBtnClick takes over.
            photoBitmap = CommonUtils.decodeBase64ToBitmap(data.getStringExtra("photo"));
            cropView.setImageBitmap(photoBitmap);
            cropLayout.setVisibility(View.VISIBLE);
        } else if (requestCode == agreeRequestCode && data != null){
            // Repeats the submitAuth success branch, including the cameraImgSource marker and the
            // 1100 or 1200 request code.
            if (data.getBooleanExtra("isAgreeLegal",false)){
                Intent intent;
                int photoRequestCode;
                if (cameraViewId == R.id.show_info_camera) {
                    intent = new Intent(ShowInfoActivity.this, CustomCameraActivity.class);
                    if (cameraTypeCheck.isChecked()) {
                        intent.putExtra("cameraType", 1);
                    } else {
                        intent.putExtra("cameraType", 0);
                    }
                    intentExtras.putString("cameraImgSource", "0");
                    photoRequestCode = 1100;
                } else {
                    intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    intentExtras.putString("cameraImgSource", "1");
                    photoRequestCode = 1200;
                }
                startActivityForResult(intent, photoRequestCode);
            }
        }
        // Called for every request code, after any handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * crop_yes sends the cropped area to checkFace. crop_no closes the overlay and discards the
     * image without a check.
     */
    public void cropBtnClick(View view){
        if (view.getId() == R.id.crop_yes){
            croppedBitmap = cropView.getCroppedBitmap();
            // Clears the view so the full photo is not kept after cropping.
            cropView.setImageBitmap(null);
            cropLayout.setVisibility(View.GONE);
            checkFace(croppedBitmap);
        } else if (view.getId() == R.id.crop_no){
            cropLayout.setVisibility(View.GONE);
            cropView.setImageBitmap(null);
        }
    }

    /**
     * Posts the photo as base64 with ismore set to "1". On an ok result it stores headPic and
     * opens MenuActivity.
     */
    private void checkFace(final Bitmap bitmap) {
        final SweetAlertDialog loadingDialog = showLoadingDialog();
        Map<String, Object> params = new HashMap<>();
        params.put("guid", intentExtras.getString("guid"));
        params.put("token", intentExtras.getString("token"));
        params.put("pic", CommonUtils.bitmapToBase64Under80Kb(bitmap));
        params.put("ismore","1");
        Map<String, String> postData = new HashMap<>();
        postData.put("info", JSON.toJSONString(params));
        ApiClient.post("https://api.notary.example/clientinterface/checkFacenum.do", postData, new ApiCallback(this) {
            @Override
            protected void onError(Throwable throwable) {
                loadingDialog.dismissWithAnimation();
            }

            @Override
            protected void onResponse(String respose) {
                loadingDialog.dismissWithAnimation();
                FileLogger.writeLog("人脸检测返回结果=" + respose, ShowInfoActivity.this);
                try {
                    JSONObject respJson = JSON.parseObject(respose);
                    if (StringUtils.equals(respJson.getString("result"), "ok")) {
                        // Prefers the head_pic returned by the server; if it is empty, the locally
                        // submitted bitmap is encoded instead.
                        headPic = StringUtils.isEmpty(respJson.getString("head_pic")) ? CommonUtils.bitmapToBase64Under80Kb(bitmap) : respJson.getString("head_pic");
                        gotoActivity(MenuActivity.class,false,intentExtras);
                    } else {
                        // Error codes are turned into user text by ErrorMessages.
                        showAlert(ErrorMessages.getErrorMessage(respJson.getString("error")));
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    FileLogger.writeLog("人脸检测异常=" + e1.getMessage(), ShowInfoActivity.this);
                    showToast("系统异常" + e1.getMessage());
                }
            }
        });
    }

    /**
     * The empty body writes nothing to outState and does not call super.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }
}
