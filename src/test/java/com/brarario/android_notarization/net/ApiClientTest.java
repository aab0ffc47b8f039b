/*
 * Exercises ApiClient.post with ApiCallback against the stub server. The tests cover a form post,
 * the toast shown for each kind of error, and the expired-login dialog, which must close every
 * screen but login. The callback stores the raw response in answer, and call waits until answer is
 * set and then parses it as JSON. activityStack is cleared before each test and its screens are
 * finished after, so screens from one test do not leak into the next.
 */
package com.brarario.android_notarization.net;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brarario.android_notarization.R;
import com.brarario.android_notarization.TestSupport;
import com.brarario.android_notarization.activity.AbstractActivity;
import com.brarario.android_notarization.activity.LoginActivity;
import com.brarario.android_notarization.activity.VerifyBankCardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String answer;

    @Before
    public void setUp() {
        TestSupport.freshServer();
        AbstractActivity.activityStack.clear();
    }

    @After
    public void tearDown() {
        for (Activity screen : AbstractActivity.activityStack) {
            screen.finish();
        }
    }

    /**
     * onError is left empty, because the failure toasts come from ApiCallback itself, and
     * errorsToastByCause asserts them.
     */
    private ApiCallback callback() {
        return new ApiCallback(app) {
            protected void onError(Throwable throwable) {
            }

            protected void onResponse(String response) {
                answer = response;
            }
        };
    }

    private JSONObject call(Consumer<ApiCallback> post) {
        // Clears answer first; otherwise a response left from an earlier call would end the wait
        // at once.
        answer = null;
        post.accept(callback());
        TestSupport.waitFor(() -> answer != null);
        return JSON.parseObject(answer);
    }

    @Test
    public void formPostEncryptsNameAndId() {
        Bundle session = TestSupport.clerkBundle();
        Map<String, String> info = new HashMap<>();
        info.put("user_name", "张三");
        info.put("user_idnum", "110105198503122034");
        info.put("bank_card_no", "6222021001123456789");
        info.put("guid", session.getString("guid"));
        info.put("token", session.getString("token"));
        Map<String, String> form = new HashMap<>();
        // The form carries a single field, info, holding a JSON string with name, ID, card number,
        // guid and token. The stub server must reply with result "ok".
        form.put("info", JSON.toJSONString(info));
        assertEquals("ok", call(c -> ApiClient.post("http://api.service.example/clientinterface/getCardNo.do", form, c)).getString("result"));
    }

    @Test
    public void errorsToastByCause() {
        // Port 1 on localhost refuses the connection, and the resulting toast is awaited.
        ApiClient.post("http://localhost:1/x.do", new HashMap<String, String>(), callback());
        TestSupport.waitFor(() -> "网络不太给力...".equals(ShadowToast.getTextOfLatestToast()));
        // Each exception is handed straight to handleError, without any network, and the latest
        // toast must be its message.
        Object[][] cases = {{new ConnectTimeoutException(), "网络连接超时"},
                {new NoHttpResponseException("x"), "服务端返回数据出错.."},
                {new UnknownHostException(), "网络异常，请检查你的网络连接是否可用"},
                {new IllegalStateException(), "请求失败，系统异常"}};
        for (Object[] c : cases) {
            callback().handleError((Throwable) c[0]);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void expiredLoginDialogClosesAllButLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Bundle extras = TestSupport.clerkBundle();
        // The token "expired" leads to the login-expired dialog.
        extras.putString("token", "expired");
        extras.putString("name", "张三");
        extras.putString("idnum", "110105198503122034");
        VerifyBankCardActivity bank = Robolectric.buildActivity(VerifyBankCardActivity.class,
                TestSupport.intent(VerifyBankCardActivity.class, extras)).setup().get();
        ((EditText) bank.findViewById(R.id.bank_card_no)).setText("6222021001123456789");
        TestSupport.clickText(bank.getWindow().getDecorView(), bank.getString(R.string.verify));
        TestSupport.waitForDialog("登录过期，请重新登录");
        TestSupport.clickDialogButton("确      定");
        // Confirming must finish the bank screen while the earlier login screen keeps running.
        assertTrue(bank.isFinishing());
        assertFalse(login.isFinishing());
    }
}
