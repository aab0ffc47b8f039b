/*
 * Shows the about screen with the app version and handles its actions. These toggle the
 * gesture-lock and fingerprint login flags kept in PreferenceHelper, show a contact dialog, open
 * the capture screen with the launch extras, and open a manual page by URL. Turning a flag off
 * only asks for confirmation, while turning fingerprint on needs a successful scan. onCreate sets
 * settings and intentExtras, which the toggle and scan handlers read.
 */
package com.brarario.android_notarization.activity;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.util.DialogHelper;
import com.brarario.android_notarization.util.PreferenceHelper;
import com.tandong.sa.appInfo.AppInfo;

import zxing.activity.CaptureActivity;

public class AboutActivity extends AbstractActivity {
   private Button titleButton;
   private TextView titleText;
   private TextView versionText;
   private TextView logoVersionText;
   private Bundle intentExtras;
   private PreferenceHelper settings;

   /**
    * Hides the title button and writes the version name twice: alone into versionText, and after a
    * space at the end of logoVersionText's existing text, so a label "v" with version "2.0"
    * becomes "v 2.0".
    */
   private void initViews() {
      Button functionIntroduction = (Button)this.findViewById(R.id.about_functionIntroduction);
      Button gesturePassword = (Button)this.findViewById(R.id.about_gesturePassword);
      Button customerContact = (Button)this.findViewById(R.id.about_customerContact);
      Button scanCodeEntry = (Button)this.findViewById(R.id.about_scanCodeEntry);
      this.titleButton = (Button)this.findViewById(R.id.title_btn);
      this.titleText = (TextView)this.findViewById(R.id.title_head);
      this.versionText = (TextView)this.findViewById(R.id.about_version);
      this.logoVersionText = (TextView)this.findViewById(R.id.logo_version);
      this.titleText.setText("关于");
      this.titleButton.setVisibility(View.GONE);
      this.versionText.setText(AppInfo.getVerName(this));
      this.logoVersionText.setText(this.logoVersionText.getText() + " " + AppInfo.getVerName(this));
   }

   /**
    * When isopen_gesture_lock is set, only a confirm dialog appears and "是" clears the flag.
    * Otherwise GestureLockActivity is opened and the flag is not changed here.
    */
   public void gestureLogin(View view) {
      if(this.settings.getBoolean("isopen_gesture_lock")) {
         SweetAlertDialog dialog = (new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)).setTitleText("提示").setContentText("是否关闭手势密码登录").showConfirmButton(true).setConfirmText("是").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            public void onClick(SweetAlertDialog sweetAlertDialog) {
               sweetAlertDialog.dismissWithAnimation();
               AboutActivity.this.settings.putBoolean("isopen_gesture_lock", false);
            }
         }).showCancelButton(true).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            public void onClick(SweetAlertDialog sweetAlertDialog) {
               sweetAlertDialog.dismissWithAnimation();
            }
         }).setCancelText("否");
         dialog.show();
      } else {
         gotoActivity(GestureLockActivity.class, false);
      }
   }

   @TargetApi(Build.VERSION_CODES.M)
   public void gesturePassword(View view) {
      // The fingerprint API exists only from API 23 (M), so older devices get an error dialog and
      // nothing else.
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
         showErrorDialog("Android版本过低");
      } else if(this.settings.getBoolean("fingerprint")) {
         SweetAlertDialog dialog = (new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)).setTitleText("提示").setContentText("是否关闭指纹登录").showConfirmButton(true).setConfirmText("是").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            public void onClick(SweetAlertDialog sweetAlertDialog) {
               sweetAlertDialog.dismissWithAnimation();
               AboutActivity.this.settings.putBoolean("fingerprint", false);
            }
         }).showCancelButton(true).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            public void onClick(SweetAlertDialog sweetAlertDialog) {
               sweetAlertDialog.dismissWithAnimation();
            }
         }).setCancelText("否");
         dialog.show();
      } else {
         final FingerprintManager fingerprintManager = (FingerprintManager)this.getSystemService(Context.FINGERPRINT_SERVICE);
         // The checks run in order (hardware, secure lock screen, enrolled fingerprints), and the
         // first one that fails picks the message. Authentication starts only when all three pass.
         if(fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            this.showErrorDialog("该手机不支持指纹识别");
         } else if(!((KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure()) {
            this.showErrorDialog("您需要先设置密码");
         } else if(!fingerprintManager.hasEnrolledFingerprints()) {
            this.showErrorDialog("请设置指纹密码");
         } else {
            // The cancel button and the callbacks share this signal, so either can stop the
            // running scan.
            final CancellationSignal cancellationSignal = new CancellationSignal();
            final SweetAlertDialog fingerprintDialog = new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
            fingerprintDialog.setCustomImage(R.mipmap.fingerprint);
            fingerprintDialog.setTitleText("验证指纹");
            // Back cannot dismiss the dialog, so its button is the way to leave before a result
            // arrives.
            fingerprintDialog.setCancelable(false);
            fingerprintDialog.show();
            fingerprintDialog.showConfirmButton(true);
            fingerprintDialog.setConfirmText("取消");
            fingerprintDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
               public void onClick(SweetAlertDialog sweetAlertDialog) {
                  fingerprintDialog.dismissWithAnimation();
                  cancellationSignal.cancel();
               }
            });
            // No CryptoObject is passed, so a success is tied to no key and only records the flag.
            fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
               // An error turns the same dialog into an error state with the system's message, and
               // the flag is not written.
               public void onAuthenticationError(int errMsgId, CharSequence errString) {
                  super.onAuthenticationError(errMsgId, errString);
                  fingerprintDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                  fingerprintDialog.setTitleText("验证失败");
                  fingerprintDialog.setContentText(errString.toString());
                  fingerprintDialog.showConfirmButton(true);
                  fingerprintDialog.setConfirmText("确    定");
                  cancellationSignal.cancel();
               }

               // A rejected finger only calls super, so the scan keeps running and the dialog is
               // unchanged until a match, an error or cancel.
               public void onAuthenticationFailed() {
                  super.onAuthenticationFailed();
               }

               public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                  super.onAuthenticationHelp(helpMsgId, helpString);
               }

               // Only this path sets fingerprint to true. The signal is then cancelled to end the
               // session.
               public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                  super.onAuthenticationSucceeded(result);
                  fingerprintDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                  fingerprintDialog.setTitleText("开启成功");
                  fingerprintDialog.showConfirmButton(true);
                  fingerprintDialog.setConfirmText("确    定");
                  AboutActivity.this.settings.putBoolean("fingerprint", true);
                  cancellationSignal.cancel();
               }
            }, null);
         }
      }

   }

   /**
    * Shows fixed contact text in a non-cancelable dialog whose button only dismisses it.
    */
   public void kefu(View view) {
      DialogHelper.showNonCancelableDialog(this, "提示", "请联系系统管理人员或示例客服人员\nQQ:100000001\n电话:010-00000000转0000", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
         }
      });
   }

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_about);
      // settings must be assigned before any toggle handler runs, since those handlers read it
      // without a null check.
      this.settings = PreferenceHelper.getInstance(this);
      this.initViews();
      // getExtras returns null when the launching Intent carries none, and scanCode then forwards
      // that null unchanged.
      this.intentExtras = this.getIntent().getExtras();
   }

   public void scanCode(View view) {
      // Forwards this screen's launch extras to CaptureActivity.
      this.gotoActivity(CaptureActivity.class, false, this.intentExtras);
   }

   /**
    * Hands the manual URL to whatever activity handles ACTION_VIEW. startActivity throws
    * ActivityNotFoundException if none can.
    */
   public void useFunction(View view) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("http://manual.example/clientinterface/instructionManual.do"));
      this.startActivity(intent);
   }
}
