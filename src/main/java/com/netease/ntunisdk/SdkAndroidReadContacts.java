/*
 * Reads the device's phone contacts on request and reports them back as JSON through
 * extendFuncCall. extendFunc takes a JSON request whose methodId matches "readContacts"
 * (case-insensitive). It either posts a message to a worker handler right away or first asks for
 * READ_CONTACTS, and sdkOnRequestPermissionsResult resumes the same path once the answer arrives.
 * On the worker thread, readContacts queries phone rows sorted by sort key and groups numbers by
 * contact id. readContactsResult then wraps that data with the methodId. init must run before any
 * request because it creates both handlers.
 */
package com.netease.ntunisdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.netease.ntunisdk.atr.htu.HandlerThreadUtil;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.personalinfolist.HookManager;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkAndroidReadContacts extends SdkBase {


    private static final String CHANNEL = "read_contacts";
    private static final String TAG = "SdkAndroidReadContacts";
    private static final String SDK_VER = "1.0";
    /**
     * Message code that WorkerHandler maps to readContacts; readContactsAsync posts it.
     */
    private static final int CODE_EXTEND_FUNC = 0;
    // 扩展请求（读通讯录）
    private static final int CODE_REQ_PERMISSION_AT_EXTEND = Math.abs(TAG.hashCode()) % 65535;
    private static final String METHOD_READ = "readContacts";
    /**
     * Used both to check and to request; verifyPermissions needs every entry to pass.
     */
    private static final String[] needPermissions = {Manifest.permission.READ_CONTACTS};
    /**
     * The worker handler runs the contacts query, and the main handler is passed to
     * RcPermissionUtil for the request and the failure hint; both stay null until init.
     */
    private Handler mWorkerHandler;
    private Handler mMainHandler;

    public SdkAndroidReadContacts(Context cxt) {
        super(cxt);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
    }

    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "init");
        // Reads run on the looper of the thread from HandlerThreadUtil, off the caller's thread,
        // and the handler keeps only a weak reference to this instance.
        mWorkerHandler = new WorkerHandler(HandlerThreadUtil.getThread().getLooper(), this);
        mMainHandler = new Handler(Looper.getMainLooper());
        if (null != listener) {
            // Init has no asynchronous setup, so success (0) is reported at once.
            listener.finishInit(0);
        }
    }

    @Override
    public void login() {

    }

    @Override
    public String getLoginSession() {
        return "not_login";
    }

    @Override
    public String getLoginUid() {
        return "";
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {

    }

    @Override
    public void logout() {

    }

    @Override
    public void openManager() {

    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public void setFloatBtnVisible(boolean visible) {

    }

    @Override
    public String getSDKVersion() {
        return SDK_VER;
    }

    @Override
    protected String getUniSDKVersion() {
        // With SDK_VER "1.0" this yields "1.0(4)".
        return getSDKVersion() + "(4)";
    }

    @Override
    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        UniSdkUtils.i(TAG, "sdkOnRequestPermissionsResult");
        // Only results for this module's own request code are handled; others fall through
        // untouched.
        if (CODE_REQ_PERMISSION_AT_EXTEND == requestCode) {
            // The state is checked again through verifyPermissions instead of reading
            // grantResults, so the same grant rule applies as in extendFunc.
            if (verifyPermissions(needPermissions)) {
                readContactsAsync();
            } else {
                doWhenPermissionDenied(permissions);
            }
        }
    }

    private void doWhenPermissionDenied(String[] permissions) {
        // An empty result goes out first so the caller still gets a reply with methodId but no
        // contacts, then the hint is shown via the main handler.
        readContactsResult(null);
        RcPermissionUtil.showFailureHint((Activity) myCtx, mMainHandler, getChannel(), permissions);
    }

    @Override
    public void extendFunc(String data) {
        UniSdkUtils.i(TAG, "extendFunc: " + data);
        try {
            JSONObject obj = new JSONObject(data);
            String method = obj.optString("methodId");
            if (!TextUtils.isEmpty(method) && METHOD_READ.equalsIgnoreCase(method)) {
                // Below Android M permissions are granted at install, so the read starts without a
                // runtime check.
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || verifyPermissions(needPermissions)) {
                    readContactsAsync();
                } else {
                    // Reached only on M or later, where checkPermission actually issues the
                    // request.
                    checkPermission(CODE_REQ_PERMISSION_AT_EXTEND);
                }
            } else {
                // An unknown methodId produces no reply at all.
                UniSdkUtils.i(TAG, "invalid methodId");
            }
        } catch (JSONException e) {
            // Malformed JSON is logged and no reply is sent.
            UniSdkUtils.w(TAG, "" + e.getMessage());
        }
    }

    private boolean verifyPermissions(String[] permissions) {
        UniSdkUtils.i(TAG, "verifyPermissions: " + Arrays.toString(permissions));
        for (String permission : permissions) {
            // Returns false at the first permission that is not granted or for which a rationale
            // would be shown; an empty array yields true.
            if ((ContextCompat.checkSelfPermission(myCtx, permission) != PackageManager.PERMISSION_GRANTED)
                    || ActivityCompat.shouldShowRequestPermissionRationale((Activity) myCtx, permission)) {
                return false;
            }
        }
        return true;
    }

    private void checkPermission(int requestCode) {
        UniSdkUtils.i(TAG, "checkPermissions");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The deny callback reports an empty result and shows the hint, the same as a denied
            // answer in sdkOnRequestPermissionsResult.
            RcPermissionUtil.toReqPermission((Activity) myCtx, mMainHandler, requestCode, needPermissions, new RcPermissionUtil.OnDenyCallback() {
                @Override
                public void onDeny() {
                    doWhenPermissionDenied(SdkAndroidReadContacts.needPermissions);
                }
            });
        }
    }

    private void readContactsAsync() {
        // The query runs later on the handler thread, and its result is reported from there rather
        // than from this call.
        mWorkerHandler.sendEmptyMessage(CODE_EXTEND_FUNC);
    }

    /**
     * One phone row from the query; a contact with several numbers gives several instances sharing
     * the same id.
     */
    private static final class ContactsInfo {
        private String name;
        private String number;
        private String sortKey;
        private int id;

        ContactsInfo(String name, String number, String sortKey, int id) {
            setName(name);
            setNumber(number);
            setSortKey(sortKey);
            setId(id);
        }

        void setName(String name) {
            this.name = name;
        }

        void setNumber(String number) {
            // Spaces are stripped, so "138 0000 0000" becomes "13800000000"; a null number throws
            // here, which readContacts catches, ending the whole read with no contacts.
            this.number = number.replace(" ", "");
        }

        void setSortKey(String sortKey) {
            this.sortKey = sortKey;
        }

        void setId(int id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "ContactsInfo{" +
                    "name='" + name + '\'' +
                    ", number='" + number + '\'' +
                    ", sortKey='" + sortKey + '\'' +
                    ", id=" + id +
                    '}';
        }
    }

    static class WorkerHandler extends Handler {

        /**
         * A queued message does not keep the SDK alive; if it has been collected the message is
         * logged and dropped.
         */
        private WeakReference<SdkAndroidReadContacts> mRef;

        WorkerHandler(Looper looper, SdkAndroidReadContacts inst) {
            super(looper);
            mRef = new WeakReference<>(inst);
        }

        @Override
        public void handleMessage(Message msg) {
            SdkAndroidReadContacts inst = mRef.get();
            if (null == inst) {
                UniSdkUtils.e(TAG, "null inst");
                return;
            }
            switch (msg.what) {
                case CODE_EXTEND_FUNC:
                    inst.readContacts();
                    break;
                default:
                    break;
            }
        }

    }

    private void readContacts() {
        String converted = "";
        try {
            // Column order matters: SORT_KEY_PRIMARY must stay at index 1 because the loop reads
            // it by position.
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE};
            // No selection is given, so every phone row is returned, ordered by primary sort key.
            Cursor cursor = HookManager.queryContentResolver(myCtx.getContentResolver(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
            List<ContactsInfo> contacts = new LinkedList<>();

            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)); // 获取联系人姓名
                String number = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)); // 获取联系人号码
                int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)); // 获取联系人ID，用于区分相同姓名的情况
                // A null or empty sort key makes getSortKey throw, which aborts the loop and
                // reports no contacts.
                String sortKey = getSortKey(cursor.getString(1)); // 获取联系人字母列索引

                ContactsInfo info = new ContactsInfo(name, number, sortKey, id);
                // Rows without a display name are skipped.
                if (name != null) {
                    contacts.add(info);
                }
            }
            if (null != cursor) {
                cursor.close();
            }
            // On any exception converted stays empty, so the reply carries no contacts key.
            converted = getConvertedJson(contacts);
        } catch (Exception e) {
            UniSdkUtils.e(TAG, e.getMessage());
        }
        // Runs on the worker thread, so the reply is sent from that thread.
        readContactsResult(converted);
    }

    private void readContactsResult(String result) {
        try {
            JSONObject json_result = new JSONObject();
            // 读取失败或权限被拒时结果为空
            boolean enterContacts = !TextUtils.isEmpty(result);
            // getConvertedJson returns at least "{}", so an empty address book still gives
            // "contacts": {} while a failure omits the key.
            if (enterContacts) {
                JSONObject contacts = new JSONObject(result);
                json_result.put("contacts", contacts);
            }
            // json结构 {"methodId": "读通讯录", "contacts": "通讯录联系人信息"}
            json_result.put("methodId", METHOD_READ);
            extendFuncCall(json_result.toString());
        } catch (Exception e) {
            // A failure while building the reply is only printed, and the caller gets nothing.
            e.printStackTrace();
        }
    }

    // 分界字母索引规则
    private static String getSortKey(String sortKeyString) {
        // Uses only the first character: "zhang" gives "Z", while a digit or non-Latin first
        // character gives "#".
        String key = sortKeyString.substring(0, 1).toUpperCase();
        if (key.matches("[A-Z]"))
            return key;
        else
            return "#"; // 获取sort key的首个字符，如果是英文字母就建立索引，否则一律归入“#”
    }

    private static String getConvertedJson(List<ContactsInfo> contacts) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // 规整通讯录数据，转换为《名字：电话数组》{"A": ["123", "456"]}
        SparseArray<JSONArray> numbers = new SparseArray<>(); // phoneNumbers 为了方便存储同一id的电话号们
        SparseArray<String> names = new SparseArray<>(); // names 为了存储同一id对应的人名（方便后续重复名加序号）
        HashMap<String, Integer> nameCnts = new HashMap<>(); // nameRepeatCnts 为了存储重复的人名的个数
        int tmpId; // 以id为key-value
        if (contacts == null) { // 转换后为空json
            return jsonObject.toString();
        }
        // First pass: names keeps the last name seen for each id, and numbers collects every phone
        // of that id in cursor order.
        for (ContactsInfo item : contacts) {
            tmpId = item.id;
            names.put(tmpId, item.name);
            JSONArray phones = numbers.get(tmpId);
            if (phones != null) { // 已创建过该id对应的电话队列
                phones.put(item.number);
            } else { // 首次创建该id对应的电话队列
                phones = new JSONArray();
                phones.put(item.number);
                numbers.put(tmpId, phones);
            }
        }
        int numbersSize = numbers.size();
        // SparseArray iterates by ascending id, so duplicate names are numbered in id order, not
        // sort-key order.
        for (int i = 0; i < numbersSize; i++) {
            int id = numbers.keyAt(i);
            JSONArray phones = numbers.valueAt(i);
            String name = names.get(id), saveName = name;
            Integer repeatCnt = nameCnts.get(name);
            if (repeatCnt == null) {
                repeatCnt = 0;
            }
            if (repeatCnt != 0) { // 第n（n>=1）个重复名
                // For example, three contacts named "Li" with ids 5, 9 and 12 are stored as "Li",
                // "Li[1]" and "Li[2]".
                saveName = name + "[" + repeatCnt + "]"; // 重复名以第几个命名取别名（防止json数据覆盖）
            }
            repeatCnt++;
            jsonObject.put(saveName, phones);
            nameCnts.put(name, repeatCnt);
        }
        return jsonObject.toString();
    }

}
