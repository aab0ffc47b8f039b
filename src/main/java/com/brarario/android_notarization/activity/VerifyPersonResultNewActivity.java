package com.brarario.android_notarization.activity;

/**
 * 实人核验结果（服务端 call_source 为 new 时打开），与 VerifyPersonResultActivity 显示相同
 */
public class VerifyPersonResultNewActivity extends VerifyPersonResultActivity {
}
