/*
 * Turns a service error code string into a Chinese message for the user through one switch
 * statement. Unknown codes come back unchanged, so a caller always gets something it can display.
 */
package com.brarario.android_notarization.util;

public class ErrorMessages {
    /**
     * Matching is exact and case-sensitive: 'err1014' and 'ERR1014' are separate cases with
     * different messages, and 'ERR1008' falls through to the default. A null code throws
     * NullPointerException from the switch on a String. For example, 'err404' has no case, so the
     * method returns 'err404' itself.
     */
    public static String getErrorMessage(String code){
        String errorMessage="";
        switch (code){
            // Codes err001 to err008 cover missing parameters, failed verification, no record, and
            // a malformed ID card number, bank card number, phone number, name or photo size.
            case "err001":
                errorMessage = "参数不全";
                break;
            case "err002":
                errorMessage = "核验失败";
                break;
            case "err003":
                errorMessage = "无记录";
                break;
            case "err004":
                errorMessage = "无效身份证/格式有误";
                break;
            case "err005":
                errorMessage = "无效银行卡号/格式有误";
                break;
            case "err006":
                errorMessage = "无效手机号/格式有误";
                break;
            case "err007":
                errorMessage = "姓名格式有误";
                break;
            case "err008":
                errorMessage = "照片大小不合法";
                break;
            // The err3xx codes concern bank card checks, err4xx face photo checks and err6xx phone
            // number checks; err301, err403 and err601 all return the same generic "other error"
            // text.
            case "err300":
                errorMessage = "银行卡不一致";
                break;
            case "err301":
                errorMessage = "其他错误";
                break;
            case "err302":
                errorMessage = "银行卡不存在";
                break;
            case "err400":
                errorMessage = "不一致";
                break;
            case "err401":
                errorMessage = "库无";
                break;
            case "err402":
                errorMessage = "失败";
                break;
            case "err403":
                errorMessage = "其他错误";
                break;
            case "err405":
                errorMessage = "无照片";
                break;
            case "err406":
                errorMessage = "照片过大或过小";
                break;
            case "err407":
                errorMessage = "照片不合格";
                break;
            case "err408":
                errorMessage = "人脸检测异常-G";
                break;
            // err500 and err991 return the same system-error text.
            case "err500":
                errorMessage = "系统异常";
                break;
            case "err600":
                errorMessage = "手机号不一致";
                break;
            case "err601":
                errorMessage = "其他错误";
                break;
            case "err602":
                errorMessage = "手机号不存在";
                break;
            case "err701":
                errorMessage = "比对失败";
                break;
            case "err801":
                errorMessage = "黑名单核验失败";
                break;
            case "err802":
                errorMessage = "身份证格式错误";
                break;
            case "err901":
                errorMessage = "违法违规其他错误";
                break;
            // err1008 to err1015 are account and login errors, such as a wrong user name or
            // password, a bad verification code, insufficient balance, an already registered phone
            // number or an expired login.
            case "err1008":
                errorMessage = "用户名或密码错误";
                break;
            case "err1009":
                errorMessage = "验证码不正确";
                break;
            case "err1010":
                errorMessage = "余额不足";
                break;
            case "err1011":
                errorMessage = "该手机号已经注册过";
                break;
            case "err1012":
                errorMessage = "登录过期，请重新登录";
                break;
            case "err1013":
                errorMessage = "帐号不存在";
                break;
            case "err1014":
                errorMessage = "该账号已绑定设备";
                break;
            case "err1015":
                errorMessage = "该账号未开通此功能";
                break;
            case "err991":
                errorMessage = "系统异常";
                break;
            case "err992":
                errorMessage = "验证码发送失败";
                break;
            // Upper-case ERR codes and the all-letter codes are matched exactly as written;
            // ERR1007 returns the same insufficient-balance text as err1010.
            case "ERR1007":
                errorMessage = "余额不足";
                break;
            case "ERR1014":
                errorMessage = "身份信息不正确";
                break;
            case "RPINCONSISTENT":
                errorMessage = "验证不通过";
                break;
            case "IDPHOTONEXIST":
                errorMessage = "库中无照片";
                break;
            case "err1018":
                errorMessage = "图中多张人脸";
                break;
            case "err1019":
                errorMessage = "图中无人脸";
                break;
            case "err1020":
                errorMessage = "护照解析失败";
                break;
            case "err1021":
                errorMessage = "暂无记录";
                break;
            case "err1022":
                errorMessage = "解析错误";
                break;
            case "err2021":
                errorMessage = "无自证记录";
                break;
            // An unmatched code is returned unchanged as the message, so the caller still has text
            // to show.
            default:
                errorMessage=code;
                break;

        }
        return errorMessage;
    }

}
