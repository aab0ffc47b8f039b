// Stands in for the notary server: its state (seeded clerk accounts and citizen registry, plus what
// the app creates) and the answer to each path the app calls, computed from the request and that state.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.idcard.CardQrCode;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

final class Notary {

    /** The key and IV ApiClient encrypts names and ID numbers with. */
    private static final String DES_KEY = "REPLACE_WITH_24_BYTE_KEY";
    private static final String DES_IV = "12345678";
    /** The host whose plain-http paths ApiClient encrypts, and those paths. */
    private static final String ENCRYPTING_HOST = "api.service.example";
    private static final Set<String> ENCRYPTED_PATHS = new HashSet<String>(Arrays.asList(
            "idcardAndPhoto", "getCardNo", "getMobilePhone", "getOCRByEngine", "addBlackList",
            "getRelateBlackList", "queryOutBlackList", "nfcVerifyData", "queryLastVerifyLogInfo",
            "getViolatingLawsAndRulesInfo"));
    private static final String DETAIL_PATH = "/clientinterface/blackListDetail.do";

    static final class Request {
        String method;
        String path;
        String host;
        boolean secure;
        Map<String, String> query = new HashMap<String, String>();
        Map<String, String> form = new HashMap<String, String>();
        JSONObject info = new JSONObject();
        JSONObject json;

        String imei() {
            return form.get("imei");
        }
    }

    static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Answer json(JSONObject object) {
            return new Answer(200, "application/json;charset=UTF-8", object.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static final class Account {
        String loginId;
        String password;
        String functions;
        String imei;
        JSONObject phoneModel;
    }

    static final class Citizen {
        String name;
        String idnum;
        String mobile;
        String bankCardNo;
        boolean photo;
    }

    static final class Session {
        String guid;
        String token;
        String loginId;
    }

    static final class Record {
        String sn;
        String kind;
        String loginId;
        String name;
        String idnum;
        String p0;
        String p1;
        String ocrPositive;
        String ocrNegative;
        String mark;
        String xsd;
        String verdict;
        String similar;
        String time;
        String signature;
    }

    private final Random random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Citizen> citizens = new LinkedHashMap<String, Citizen>();
    private final List<JSONObject> blacklist = new ArrayList<JSONObject>();
    private final List<JSONObject> violations = new ArrayList<JSONObject>();
    private final Set<String> authorizations = new HashSet<String>();
    final Map<String, String> switches = new LinkedHashMap<String, String>();
    private final JSONObject nfcAccounts;
    private final String signSalt;
    final JSONObject update;
    final Map<String, Session> sessions = new HashMap<String, Session>();
    final Map<String, String> captchas = new HashMap<String, String>();
    String latestCaptcha;
    final Map<String, String> smsCodes = new HashMap<String, String>();
    final Set<String> plainPaths = new HashSet<String>();
    private final List<Record> records = new ArrayList<Record>();
    private int serial;

    Notary(JSONObject seed) {
        for (Object o : seed.getJSONArray("accounts")) {
            JSONObject a = (JSONObject) o;
            Account account = new Account();
            account.loginId = a.getString("login_id");
            account.password = a.getString("password");
            account.functions = a.getString("functions");
            accounts.put(account.loginId, account);
        }
        for (Object o : seed.getJSONArray("citizens")) {
            JSONObject c = (JSONObject) o;
            Citizen citizen = new Citizen();
            citizen.name = c.getString("name");
            citizen.idnum = c.getString("idnum");
            citizen.mobile = c.getString("mobile");
            citizen.bankCardNo = c.getString("bank_card_no");
            citizen.photo = c.getBooleanValue("photo");
            citizens.put(citizen.idnum, citizen);
        }
        for (Object o : seed.getJSONArray("blacklist")) {
            JSONObject entry = ((JSONObject) o).clone();
            entry.put("id", String.valueOf(blacklist.size() + 1));
            blacklist.add(entry);
        }
        for (Object o : seed.getJSONArray("violations")) {
            violations.add((JSONObject) o);
        }
        for (Map.Entry<String, Object> e : seed.getJSONObject("switches").entrySet()) {
            switches.put(e.getKey(), String.valueOf(e.getValue()));
        }
        nfcAccounts = seed.getJSONObject("nfc_accounts");
        signSalt = seed.getString("sign_salt");
        update = seed.getJSONObject("update").clone();
    }

    static JSONObject loadSeed(File file) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    // ---- calls for tests (through StubServer) ----

    String[] signIn(String loginId, String imei) {
        Account account = accounts.get(loginId);
        if (account == null) {
            return null;
        }
        account.imei = imei;
        Session session = newSession(account);
        return new String[] {session.guid, session.token};
    }

    String boundDevice(String loginId) {
        Account account = accounts.get(loginId);
        return account == null ? null : account.imei;
    }

    String signature(String sn) {
        Record record = record(sn);
        return record == null ? null : record.signature;
    }

    // ---- dispatch ----

    Answer handle(Request r) throws Exception {
        if (!r.secure) {
            plainPaths.add(r.path);
        }
        if (r.path.equals(update.getString("path"))) {
            return updateInfo(r);
        }
        if (r.path.equals(update.getString("apk_path"))) {
            return StubServer.apk();
        }
        if (r.path.equals("/logsearch/initCaptcha.do")) {
            return captcha(r);
        }
        if (r.path.equals(DETAIL_PATH)) {
            return blackListDetail(r);
        }
        if (r.path.equals("/idcard/idcardProfilePicture")) {
            return Answer.json(profilePicture(r));
        }
        if (!r.path.startsWith("/clientinterface/") || !r.path.endsWith(".do") || !"POST".equals(r.method)) {
            return null;
        }
        String name = r.path.substring("/clientinterface/".length(), r.path.length() - 3);
        if (ENCRYPTED_PATHS.contains(name) && ENCRYPTING_HOST.equals(r.host) && !r.secure) {
            String userName = r.info.getString("user_name");
            String userIdnum = r.info.getString("user_idnum");
            if (notEmpty(userName) && notEmpty(userIdnum)) {
                try {
                    r.info.put("user_name", decrypt(userName));
                    r.info.put("user_idnum", decrypt(userIdnum));
                } catch (Exception e) {
                    return Answer.json(fail("err001"));
                }
            }
        }
        JSONObject answer;
        switch (name) {
            case "getVerifyFun": answer = verifyFun(); break;
            case "login": answer = login(r); break;
            case "sendSMS": answer = sendSms(r); break;
            case "firstLoginBind": answer = firstLoginBind(r); break;
            case "phoneModelInfo": answer = phoneModelInfo(r); break;
            case "getRelateBlackList": answer = relateBlackList(r); break;
            case "addBlackList": answer = addBlackList(r); break;
            case "getViolatingLawsAndRulesInfo": answer = violations(r); break;
            case "getOCRByEngine": answer = engineCompare(r); break;
            case "idcardAndPhoto": answer = realPerson(r); break;
            case "checkMultilLive": answer = liveCheck(r); break;
            case "getMobilePhone": answer = mobileCheck(r); break;
            case "getCardNo": answer = bankCardCheck(r); break;
            case "queryLastVerifyLogInfo": answer = lastVerify(r); break;
            case "signPicInfo": answer = signPic(r); break;
            case "hotLoadSelfVerifyData": answer = selfVerifyData(r); break;
            case "submitAuthInfo": answer = submitAuth(r); break;
            case "checkFacenum": answer = faceCount(r); break;
            case "resolvePassportData": answer = readDocument(r, "passport_no", "country", "err1020"); break;
            case "resolveRetruningHomeCertificate": answer = readDocument(r, "id_no", null, "err1022"); break;
            case "getNFCAccountPlus": answer = nfcAccount(r); break;
            case "nfcVerifyData": answer = nfcVerify(r); break;
            default: return null;
        }
        return Answer.json(answer);
    }

    // ---- sign-in ----

    private JSONObject verifyFun() {
        JSONObject answer = ok();
        answer.putAll(switches);
        return answer;
    }

    private JSONObject login(Request r) {
        String type = r.form.get("login_type");
        Account account;
        Session session;
        if ("2".equals(type) || "5".equals(type)) {
            session = session(r.form.get("guid"), r.form.get("token"));
            if (session == null) {
                return fail("err1012");
            }
            account = accounts.get(session.loginId);
        } else if ("0".equals(type)) {
            String randomCode = r.form.get("random_code");
            String expected = randomCode == null ? null : captchas.get(randomCode);
            if (expected == null || !expected.equals(r.form.get("captcha"))) {
                return fail("err1009");
            }
            account = accounts.get(r.form.get("manager_id"));
            if (account == null) {
                return fail("err1013");
            }
            if (!account.password.equals(r.form.get("manager_pwd"))) {
                return fail("err1008");
            }
            captchas.remove(randomCode);
            session = newSession(account);
        } else {
            return fail("err001");
        }
        JSONObject answer = ok();
        answer.put("guid", session.guid);
        answer.put("token", session.token);
        answer.put("is_first", account.imei == null ? "1" : "0");
        answer.put("is_same_machine", account.imei != null && account.imei.equals(r.imei()) ? "1" : "0");
        answer.put("app_func_authority", account.functions);
        return answer;
    }

    private Session newSession(Account account) {
        sessions.values().removeIf(s -> s.loginId.equals(account.loginId));
        Session session = new Session();
        session.guid = randomHex(16);
        session.token = randomHex(32);
        session.loginId = account.loginId;
        sessions.put(session.guid, session);
        return session;
    }

    private Session session(String guid, String token) {
        Session session = guid == null ? null : sessions.get(guid);
        return session != null && session.token.equals(token) ? session : null;
    }

    /** The caller's session, or null after putting the error into answer: expired login, another device, no right. */
    private Session checkSession(Request r, JSONObject answer, String function) {
        Session session = session(r.info.getString("guid"), r.info.getString("token"));
        String error = null;
        if (session == null) {
            error = "err1012";
        } else {
            Account account = accounts.get(session.loginId);
            if (account.imei != null && !account.imei.equals(r.imei())) {
                error = "err1014";
            } else if (function != null && !Arrays.asList(account.functions.split("\\|")).contains(function)) {
                error = "err1015";
            }
        }
        if (error != null) {
            answer.putAll(fail(error));
            return null;
        }
        return session;
    }

    private JSONObject sendSms(Request r) {
        String mobile = r.info.getString("mobiles");
        String funcType = r.info.getString("funcType");
        JSONObject answer = new JSONObject();
        answer.put("result", "0");
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            answer.put("error", "err006");
        } else if ("firstlogin".equals(funcType) && !accounts.containsKey(mobile)) {
            answer.put("error", "err1013");
        } else if ("register".equals(funcType) && accounts.containsKey(mobile)) {
            answer.put("error", "err1011");
        } else if (!"firstlogin".equals(funcType) && !"register".equals(funcType) && !"mobile".equals(funcType)) {
            answer.put("error", "err001");
        } else {
            smsCodes.put(mobile, String.format("%04d", random.nextInt(10000)));
            answer.put("result", "1");
        }
        return answer;
    }

    private JSONObject firstLoginBind(Request r) {
        Session session = session(r.info.getString("guid"), r.info.getString("token"));
        if (session == null) {
            return fail("err1012");
        }
        String mobile = r.info.getString("mobile_phone");
        if (!session.loginId.equals(mobile)) {
            return fail("err1013");
        }
        String code = smsCodes.get(mobile);
        if (code == null || !code.equals(r.info.getString("code"))) {
            return fail("err1009");
        }
        if (!notEmpty(r.imei())) {
            return fail("err001");
        }
        smsCodes.remove(mobile);
        accounts.get(session.loginId).imei = r.imei();
        return ok();
    }

    private JSONObject phoneModelInfo(Request r) {
        JSONObject answer = ok();
        Session session = checkSession(r, answer, null);
        if (session != null) {
            JSONObject model = new JSONObject();
            for (String key : new String[] {"model_code", "brand_code", "sys_code", "sdk_code", "support_nfc"}) {
                model.put(key, r.info.getString(key));
            }
            accounts.get(session.loginId).phoneModel = model;
        }
        return answer;
    }

    // ---- blacklist and violations ----

    private List<JSONObject> blacklistOf(String idnum) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject entry : blacklist) {
            if (entry.getString("user_idnum").equals(idnum)) {
                found.add(entry);
            }
        }
        return found;
    }

    private JSONObject relateBlackList(Request r) {
        JSONObject answer = ok();
        if (checkSession(r, answer, null) == null) {
            return answer;
        }
        List<JSONObject> entries = blacklistOf(r.info.getString("user_idnum"));
        if (entries.isEmpty()) {
            answer.put("data", "[]");
            answer.put("recent_data", "");
        } else {
            JSONObject latest = entries.get(entries.size() - 1);
            answer.put("data", "[" + DETAIL_PATH + "?id=" + latest.getString("id") + "]");
            answer.put("recent_data", latest.getString("time"));
        }
        return answer;
    }

    private Answer blackListDetail(Request r) {
        for (JSONObject entry : blacklist) {
            if (entry.getString("id").equals(r.query.get("id"))) {
                String idnum = entry.getString("user_idnum");
                String masked = idnum.length() > 8 ? idnum.substring(0, 4) + "**********" + idnum.substring(idnum.length() - 4) : idnum;
                String html = "<html><head><meta charset=\"UTF-8\"><title>黑名单详情</title></head><body>"
                        + "<p>姓名：" + escape(entry.getString("user_name")) + "</p><p>证件号码：" + escape(masked)
                        + "</p><p>原因：" + escape(entry.getString("memo")) + "</p><p>时间：" + escape(entry.getString("time"))
                        + "</p></body></html>";
                return new Answer(200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
            }
        }
        return null;
    }

    private JSONObject addBlackList(Request r) {
        JSONObject answer = ok();
        Session session = checkSession(r, answer, "6");
        if (session == null) {
            return answer;
        }
        String name = r.info.getString("user_name");
        String idnum = r.info.getString("user_idnum");
        String memo = r.info.getString("memo");
        if (!notEmpty(name) || !notEmpty(memo)) {
            return fail("err001");
        }
        if (badIdnum(idnum, r.info.getString("id_type"))) {
            return fail("err802");
        }
        JSONObject entry = new JSONObject();
        entry.put("id", String.valueOf(blacklist.size() + 1));
        entry.put("user_name", name);
        entry.put("user_idnum", idnum);
        entry.put("memo", memo);
        entry.put("login_id", session.loginId);
        entry.put("time", now());
        entry.put("p0", r.info.getString("p0"));
        blacklist.add(entry);
        return answer;
    }

    private JSONObject violations(Request r) {
        JSONObject answer = ok();
        Session session = checkSession(r, answer, "8");
        if (session == null) {
            return answer;
        }
        String name = r.info.getString("user_name");
        String idnum = r.info.getString("user_idnum");
        if (badIdnum(idnum, r.info.getString("id_type"))) {
            return fail("err004");
        }
        StringBuilder text = new StringBuilder();
        boolean bad = false;
        for (JSONObject v : violations) {
            if (v.getString("user_idnum").equals(idnum)) {
                bad = true;
                text.append("不良信息：").append(v.getString("content")).append('\n');
            }
        }
        List<JSONObject> entries = blacklistOf(idnum);
        for (JSONObject entry : entries) {
            text.append("黑名单：").append(entry.getString("time")).append(' ').append(entry.getString("memo")).append('\n');
        }
        JSONObject data = new JSONObject();
        data.put("bad_info_status", bad || !entries.isEmpty() ? "1" : "0");
        data.put("bad_info_data", text.toString().trim());
        data.put("badResult", bad ? "1" : "0");
        data.put("blackResult", entries.isEmpty() ? "0" : "1");
        Record record = record(session, "law", name, idnum, r);
        record.verdict = "1".equals(data.getString("bad_info_status")) ? "命中" : "未命中";
        answer.put("data", data);
        answer.put("sn", record.sn);
        return answer;
    }

    // ---- face engines ----

    private static String mark(double similarity) {
        return "比对结果:" + (similarity >= Pictures.SAME_PERSON ? "一致" : "不一致");
    }

    private static String xsd(double similarity) {
        return "相似度:" + String.format(Locale.ROOT, "%.2f", similarity);
    }

    private JSONObject engineCompare(Request r) {
        JSONObject answer = new JSONObject();
        Session session = checkSession(r, answer, "2");
        if (session == null) {
            return answer;
        }
        String p0 = r.info.getString("p0");
        String p1 = r.info.getString("p1");
        if (!notEmpty(p0) || !notEmpty(p1)) {
            return fail("err001");
        }
        BufferedImage camera = Pictures.decode(p0);
        BufferedImage card = Pictures.decode(p1);
        if (camera == null || card == null) {
            return fail("err407");
        }
        double similarity = Pictures.similarity(card, camera);
        Record record = record(session, "engine", r.info.getString("user_name"), r.info.getString("user_idnum"), r);
        record.mark = mark(similarity);
        record.xsd = xsd(similarity);
        record.verdict = record.mark.split(":")[1];
        record.similar = record.xsd.split(":")[1];
        answer.put("result", record.mark);
        answer.put("xsd", record.xsd);
        answer.put("sn", record.sn);
        return answer;
    }

    private JSONObject realPerson(Request r) {
        JSONObject answer = new JSONObject();
        Session session = checkSession(r, answer, "1");
        if (session == null) {
            return answer;
        }
        String name = r.info.getString("user_name");
        String idnum = r.info.getString("user_idnum");
        String p0 = r.info.getString("p0");
        if (!notEmpty(name) || !notEmpty(idnum) || !notEmpty(p0)) {
            return fail("err001");
        }
        if (badIdnum(idnum, "0")) {
            return fail("err004");
        }
        BufferedImage camera = Pictures.decode(p0);
        if (camera == null) {
            return fail("err407");
        }
        Record record = record(session, "rp", name, idnum, r);
        answer.put("sn", record.sn);
        // the newer service compares three ways, with the card portrait
        answer.put("call_source", notEmpty(r.info.getString("p1")) ? "new" : "old");
        Citizen citizen = citizens.get(idnum);
        String error = citizen == null ? "err401" : !citizen.name.equals(name) ? "err400" : !citizen.photo ? "IDPHOTONEXIST" : null;
        if (error != null) {
            record.verdict = error;
            answer.put("result", "fail");
            answer.put("error", error);
            return answer;
        }
        BufferedImage registry = Pictures.portrait(idnum);
        BufferedImage card = Pictures.decode(r.info.getString("p1"));
        double swSp = Pictures.similarity(registry, camera);
        int passed = swSp >= Pictures.SAME_PERSON ? 1 : 0;
        answer.put("engine_photo_fraction", mark(swSp));
        answer.put("xsd_sw_sp", xsd(swSp));
        if (card != null) {
            double spOcr = Pictures.similarity(card, camera);
            double swOcr = Pictures.similarity(registry, card);
            passed += (spOcr >= Pictures.SAME_PERSON ? 1 : 0) + (swOcr >= Pictures.SAME_PERSON ? 1 : 0);
            answer.put("engine_fraction", mark(spOcr));
            answer.put("xsd_sp_ocr", xsd(spOcr));
            answer.put("engine_ocr_fraction", mark(swOcr));
            answer.put("xsd_sw_ocr", xsd(swOcr));
        } else {
            for (String key : new String[] {"engine_fraction", "engine_ocr_fraction"}) {
                answer.put(key, "比对结果:无证件照");
            }
            for (String key : new String[] {"xsd_sp_ocr", "xsd_sw_ocr"}) {
                answer.put(key, "相似度:-");
            }
        }
        answer.put("result", "finish");
        answer.put("rp_step", passed);
        answer.put("photo", Pictures.jpegBase64(registry));
        record.mark = mark(swSp);
        record.xsd = xsd(swSp);
        record.verdict = record.mark.split(":")[1];
        record.similar = record.xsd.split(":")[1];
        return answer;
    }

    private JSONObject liveCheck(Request r) {
        JSONObject answer = ok();
        Session session = checkSession(r, answer, null);
        if (session == null) {
            return answer;
        }
        String pic = r.info.getString("multi_live_pic");
        if (!notEmpty(pic)) {
            return fail("err001");
        }
        BufferedImage image = Pictures.decode(pic);
        if (image == null) {
            return fail("err407");
        }
        List<Rectangle> faces = Pictures.faces(image);
        boolean live = faces.size() == 1 && Pictures.contrast(Pictures.head(image, faces.get(0))) >= 12;
        Record record = record(session, "live", r.info.getString("user_name"), r.info.getString("user_idnum"), r);
        record.p0 = pic;
        record.verdict = live ? "活体通过" : "活体不通过";
        answer.put("live_result", live ? "1" : "0");
        answer.put("sn", record.sn);
        return answer;
    }

    private JSONObject faceCount(Request r) {
        JSONObject answer = ok();
        if (checkSession(r, answer, null) == null) {
            return answer;
        }
        BufferedImage image = Pictures.decode(r.info.getString("pic"));
        if (image == null) {
            return fail("err407");
        }
        List<Rectangle> faces = Pictures.faces(image);
        if (faces.isEmpty()) {
            return fail("err1019");
        }
        if (faces.size() > 1 && "1".equals(r.info.getString("ismore"))) {
            return fail("err1018");
        }
        answer.put("head_pic", Pictures.jpegBase64(Pictures.head(image, faces.get(0))));
        return answer;
    }

    // ---- registry checks ----

    private JSONObject mobileCheck(Request r) {
        JSONObject answer = ok();
        Session session = checkSession(r, answer, "4");
        if (session == null) {
            return answer;
        }
        String name = r.info.getString("user_name");
        String idnum = r.info.getString("user_idnum");
        String mobile = r.info.getString("mobile_phone");
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            return fail("err006");
        }
        if (badIdnum(idnum, "0")) {
            return fail("err004");
        }
        if ("1".equals(r.info.getString("is_sms"))) {
            String code = smsCodes.get(mobile);
            if (code == null || !code.equals(r.info.getString("sms_code"))) {
                return fail("err1009");
            }
            smsCodes.remove(mobile);
        }
        Citizen holder = null;
        for (Citizen c : citizens.values()) {
            if (mobile.equals(c.mobile)) {
                holder = c;
            }
        }
        String error = holder == null ? "err602" : !holder.idnum.equals(idnum) || !holder.name.equals(name) ? "err600" : null;
        return registryAnswer(session, "mobile", name, idnum, r, error);
    }

    private JSONObject bankCardCheck(Request r) {
        JSONObject answer = ok();
        Session session = checkSession(r, answer, "3");
        if (session == null) {
            return answer;
        }
        String name = r.info.getString("user_name");
        String idnum = r.info.getString("user_idnum");
        String card = r.info.getString("bank_card_no");
        if (card == null || !card.matches("\\d{16,19}") || !luhn(card)) {
            return fail("err005");
        }
        if (badIdnum(idnum, "0")) {
            return fail("err004");
        }
        Citizen holder = null;
        for (Citizen c : citizens.values()) {
            if (card.equals(c.bankCardNo)) {
                holder = c;
            }
        }
        String error = holder == null ? "err302" : !holder.idnum.equals(idnum) || !holder.name.equals(name) ? "err300" : null;
        return registryAnswer(session, "bankcard", name, idnum, r, error);
    }

    private JSONObject registryAnswer(Session session, String kind, String name, String idnum, Request r, String error) {
        Record record = record(session, kind, name, idnum, r);
        record.verdict = error == null ? "一致" : error;
        JSONObject answer = error == null ? ok() : fail(error);
        answer.put("sn", record.sn);
        return answer;
    }

    private JSONObject nfcVerify(Request r) {
        JSONObject answer = ok();
        Session session = checkSession(r, answer, null);
        if (session == null) {
            return answer;
        }
        String name = r.info.getString("user_name");
        String idnum = r.info.getString("user_idnum");
        JSONObject content = JSON.parseObject(r.info.getString("nfc_content"));
        if (content == null || !notEmpty(name) || !notEmpty(idnum)) {
            return fail("err001");
        }
        if (badIdnum(idnum, "0")) {
            return fail("err004");
        }
        Citizen citizen = citizens.get(idnum);
        String error = !name.equals(content.getString("name")) || !idnum.equals(content.getString("id")) ? "err400"
                : citizen == null ? "err401" : !citizen.name.equals(name) ? "err400" : null;
        return registryAnswer(session, "nfc", name, idnum, r, error);
    }

    private JSONObject submitAuth(Request r) {
        JSONObject answer = ok();
        Session session = checkSession(r, answer, null);
        if (session == null) {
            return answer;
        }
        String name = r.info.getString("user_name");
        String idnum = r.info.getString("user_idnum");
        JSONObject refused = new JSONObject();
        refused.put("result", "fail");
        if (!notEmpty(name) || !notEmpty(idnum)) {
            refused.put("msg", "姓名和证件号码不能为空");
            return refused;
        }
        if (badIdnum(idnum, r.info.getString("id_type"))) {
            refused.put("msg", "身份证号码格式错误");
            return refused;
        }
        authorizations.add(session.loginId + "/" + idnum);
        return answer;
    }

    // ---- records ----

    private Record record(Session session, String kind, String name, String idnum, Request r) {
        Record record = new Record();
        serial++;
        record.sn = "SN" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", serial);
        record.kind = kind;
        record.loginId = session.loginId;
        record.name = name;
        record.idnum = idnum;
        record.p0 = r.info.getString("p0");
        record.p1 = r.info.getString("p1");
        record.ocrPositive = r.info.getString("ocr_positive");
        record.ocrNegative = r.info.getString("ocr_negative");
        record.time = now();
        records.add(record);
        return record;
    }

    private Record record(String sn) {
        for (Record record : records) {
            if (record.sn.equals(sn)) {
                return record;
            }
        }
        return null;
    }

    /** The latest face comparison (engine or real-person) of this person, with its pictures. */
    private Record latestComparison(String name, String idnum) {
        for (int i = records.size() - 1; i >= 0; i--) {
            Record record = records.get(i);
            if (("engine".equals(record.kind) || "rp".equals(record.kind)) && record.mark != null
                    && Objects.equals(record.idnum, idnum) && Objects.equals(record.name, name)) {
                return record;
            }
        }
        return null;
    }

    private JSONObject lastVerify(Request r) {
        JSONObject answer = ok();
        if (checkSession(r, answer, null) == null) {
            return answer;
        }
        Record record = latestComparison(r.info.getString("user_name"), r.info.getString("user_idnum"));
        if (record == null) {
            return fail("err1021");
        }
        answer.put("sp_pic", record.p0);
        answer.put("verify_result", record.verdict);
        answer.put("similar", record.similar);
        answer.put("verify_time", record.time);
        return answer;
    }

    private JSONObject selfVerifyData(Request r) {
        JSONObject answer = ok();
        if (checkSession(r, answer, null) == null) {
            return answer;
        }
        Record record = latestComparison(r.info.getString("user_name"), r.info.getString("user_idnum"));
        if (record == null || record.p1 == null) {
            return fail("err2021");
        }
        JSONObject data = new JSONObject();
        data.put("p1", record.p1);
        data.put("p0", record.p0);
        data.put("ocr_negative", record.ocrNegative);
        data.put("ocr_positive", record.ocrPositive);
        data.put("user_name", record.name);
        data.put("user_idnum", record.idnum);
        data.put("sn", record.sn);
        data.put("result", record.mark);
        data.put("xsd", record.xsd);
        answer.put("data", data);
        return answer;
    }

    private JSONObject signPic(Request r) {
        JSONObject answer = ok();
        if (checkSession(r, answer, null) == null) {
            return answer;
        }
        Record record = record(r.info.getString("sn"));
        if (record == null) {
            return fail("err003");
        }
        String signpic = r.info.getString("signpic");
        if (Pictures.decode(signpic) == null) {
            return fail("err001");
        }
        record.signature = signpic;
        return answer;
    }

    // ---- documents ----

    private JSONObject readDocument(Request r, String numberKey, String countryKey, String error) {
        JSONObject answer = ok();
        if (checkSession(r, answer, null) == null) {
            return answer;
        }
        BufferedImage image = Pictures.decode(r.info.getString("pic"));
        Pictures.Document document = image == null ? null : Pictures.readDocument(image);
        Map<String, String> fields = document == null ? null : CardQrCode.parse(document.text);
        if (fields == null || (countryKey != null && !notEmpty(fields.get(countryKey)))) {
            return fail(error);
        }
        JSONObject data = new JSONObject();
        data.put("name", fields.get("name"));
        data.put(numberKey, fields.get("number"));
        if (countryKey != null) {
            data.put(countryKey, fields.get(countryKey));
        }
        answer.put("data", data);
        answer.put("head_data", Pictures.jpegBase64(document.photo()));
        return answer;
    }

    private JSONObject profilePicture(Request r) throws Exception {
        JSONObject answer = new JSONObject();
        JSONObject body = r.json == null ? new JSONObject() : r.json;
        String sn = body.getString("sn");
        String expected = md5Hex(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + signSalt + sn);
        if (!notEmpty(sn) || !expected.equalsIgnoreCase(body.getString("sign"))) {
            answer.put("state", -1);
            answer.put("msg", "签名错误");
            return answer;
        }
        BufferedImage image = Pictures.decode(body.getString("imgBase64"));
        Pictures.Document document = image == null ? null : Pictures.readDocument(image);
        if (document == null || CardQrCode.parse(document.text) == null) {
            answer.put("state", -2);
            answer.put("msg", "未识别到证件");
            return answer;
        }
        answer.put("state", 0);
        answer.put("msg", "成功");
        answer.put("data", Pictures.jpegBase64(document.photo()));
        return answer;
    }

    private JSONObject nfcAccount(Request r) {
        JSONObject account = nfcAccounts.getJSONObject(String.valueOf(r.info.getString("data_source")));
        if (account == null) {
            return fail("err003");
        }
        JSONObject answer = ok();
        answer.put("data", account);
        return answer;
    }

    // ---- captcha and update ----

    private Answer captcha(Request r) {
        String randomCode = r.query.get("random_code");
        if (!notEmpty(randomCode)) {
            return new Answer(400, "text/plain;charset=UTF-8", "random_code".getBytes(StandardCharsets.UTF_8));
        }
        String code = String.format("%04d", random.nextInt(10000));
        captchas.put(randomCode, code);
        latestCaptcha = code;
        return new Answer(200, "image/png", Pictures.captcha(code, random));
    }

    private Answer updateInfo(Request r) {
        JSONObject answer = new JSONObject();
        answer.put("verCode", update.getIntValue("verCode"));
        answer.put("verName", update.getString("verName"));
        answer.put("apkUrl", (r.secure ? "https://" : "http://") + r.host + update.getString("apk_path"));
        answer.put("appName", update.getString("appName"));
        answer.put("force", update.getBooleanValue("force"));
        answer.put("updateInfo", update.getString("updateInfo"));
        return Answer.json(answer);
    }

    // ---- helpers ----

    private static JSONObject ok() {
        JSONObject answer = new JSONObject();
        answer.put("result", "ok");
        return answer;
    }

    private static JSONObject fail(String error) {
        JSONObject answer = new JSONObject();
        answer.put("result", "fail");
        answer.put("error", error);
        return answer;
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** An ID card number (id_type 0 or none) must be 18 characters with a valid check character. */
    static boolean badIdnum(String idnum, String idType) {
        if (idType != null && !"0".equals(idType)) {
            return !notEmpty(idnum);
        }
        if (idnum == null || !idnum.matches("\\d{17}[0-9Xx]")) {
            return true;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idnum.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) != Character.toUpperCase(idnum.charAt(17));
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static String decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8))),
                new IvParameterSpec(DES_IV.getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    static String md5Hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
