/*
 * Shows the agreement page in a WebView and collects the user's decision. Tapping the signature
 * image opens SignatureActivity on request 1001, and the Base64 signature that comes back is kept
 * and displayed. The agree and cancel buttons both return result code 1002, with a boolean
 * "isAgreeLegal" extra, and then finish the screen.
 */
package com.brarario.android_notarization.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.util.CommonUtils;

/**
 * 加载法律协议
 */
public class LegalProvisionsActivity extends AbstractActivity {

    private ImageView signImage;

    /**
     * Raw Base64 text of the last signature returned, kept alongside its displayed bitmap.
     */
    private String signBase64;

    private TextView titleView;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_provisions);

        signImage = (ImageView) findViewById(R.id.sign_img);
        titleView = (TextView) findViewById(R.id.title_head);
        // Looked up through the window's decor view, which also contains the content view's
        // children.
        webView = (WebView) getWindow().getDecorView().findViewById(R.id.webview);

        titleView.setText("法律协议");
        webView.loadUrl("https://www.baidu.com");
        webView.getSettings().setJavaScriptEnabled(true);

        // Every link is loaded in this same WebView. Returning true tells WebView that the app has
        // handled the navigation.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

    }

    public void onClick(View view){
        if(view.getId() ==R.id.sign_img) {
            //手写 电子签名
            Intent intent = new Intent(this,SignatureActivity.class);
            Bundle bundle = new Bundle();
            // SIGN_TYPE_RETURN makes SignatureActivity return the signature as a "sign" extra,
            // which onActivityResult reads.
            bundle.putInt("signType",SignatureActivity.SIGN_TYPE_RETURN);
            intent.putExtras(bundle);
            startActivityForResult(intent,1001);
        } else {
            Intent intent = new Intent();
            if(view.getId() == R.id.agree) {
                intent.putExtra("isAgreeLegal", true);
                // Both choices use result code 1002, so the caller tells them apart only by the
                // isAgreeLegal value.
                setResult(1002, intent);
            } else if(view.getId() == R.id.cancel) {
                intent.putExtra("isAgreeLegal", false);
                setResult(1002, intent);
            } else {
                // Other views routed here neither set a result nor finish.
                return;
            }
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // signBase64 keeps the Base64 text itself, the same string that is decoded for display.
        if(requestCode == 1001 && data != null) {
            String sign = data.getStringExtra("sign");
            signBase64 = sign;
            signImage.setImageBitmap(CommonUtils.decodeBase64ToBitmap(sign));
        }
    }
}
