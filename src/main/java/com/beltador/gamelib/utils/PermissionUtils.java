/*
 * Checks, requests and records Android permissions for the SDK. requestPermission filters names
 * through transformPermission, asks the system, and records each name with -1 in a private
 * SharedPreferences file. Once registered, PermissionRequestCallback overwrites those entries with
 * the grant results it receives. hasRequested, requestedFromSdk and getPermissionInfo treat a key
 * that is present in that file as already requested. getPermissionState asks AppOpsManager
 * instead, using transformOp to map permission names to op strings.
 */
package com.beltador.gamelib.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.callback.CommonActivityLifecycleListener;
import com.beltador.gamelib.model.bean.PermissionInfo;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    public static final String POST_NOTIFICATION = "android.permission.POST_NOTIFICATIONS";
    /**
     * Default request code for the varargs requestPermission overload, and the only code
     * handlePermissionResult accepts.
     */
    public static final int PERMISSION_REQUEST_CODE = 1121;
    /**
     * Created lazily by getPermissionSp from the file "permissions". Keys are permission names;
     * values are -1 or a grant result.
     */
    public static SharedPreferences permissionSp;

    /**
     * 获取权限 是否已授权
     *
     * @param context 上下文
     * @param op      操作对象
     * @return 是否开启
     */
    public static boolean getPermissionState(Context context, String op) {
        boolean state = false;
        // Below KitKat the result stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            @SuppressLint("WrongConstant")
            AppOpsManager mgr = (AppOpsManager) context.getSystemService("appops");
            int value = AppOpsManager.MODE_IGNORED;
            // An empty op (an unmapped name, or any name below M) leaves MODE_IGNORED in place, so
            // the answer is false. Outside a binder call, Binder.getCallingUid returns this
            // process's own uid.
            if (mgr != null && !TextUtils.isEmpty(transformOp(op))) {
                value = mgr.checkOpNoThrow(transformOp(op), Binder.getCallingUid(), context.getPackageName());
            }

            // Only MODE_ALLOWED counts; MODE_DEFAULT and the other modes read as not allowed.
            if (value == AppOpsManager.MODE_ALLOWED) {
                state = true;
            }

        }
        return state;
    }

    /**
     * 获取在sdk中权限的详情，若未发起请求，请使用 {@link #setRequests(int, String[])} 初始化所有请求。<br/>
     * 若是从sp获取，还需要通过 {@link #requestedFromSdk(String)} ，判断是否从sdk请求权限
     */
    public static PermissionInfo getPermissionInfo(String permission) {
        final PermissionInfo permissionInfo;
        // Uses the name as given, without transformPermission.
        final boolean granted = ContextCompat.checkSelfPermission(PCSDK.getInstance().getApplication(), permission) == PackageManager.PERMISSION_GRANTED;
        // A granted permission takes precedence over history. The second constructor argument is
        // true only for a permission never recorded in the file.
        if (granted) { // 已授权
            permissionInfo = new PermissionInfo(true, false);
        } else if (hasRequested(permission)) { // 已请求未授权，判断需要再次请求
            permissionInfo = new PermissionInfo(false, false);
        } else { // 未请求
            permissionInfo = new PermissionInfo(false, true);
        }
        // Set from the file in all three cases, so a granted permission also reports whether it
        // was ever recorded.
        permissionInfo.setRequested(hasRequested(permission));
        return permissionInfo;
    }

    public static SharedPreferences getPermissionSp() {
        if (null == permissionSp) {
            permissionSp = PCSDK.getInstance().getApplication().getSharedPreferences("permissions", Context.MODE_PRIVATE);
        }
        return permissionSp;
    }

    public static boolean granted(Context context, String permission) {
        return checkPermisson(context, permission);
    }

    public static int getRequestedResult(String permission) {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1. So -1 covers three cases: never
        // recorded, recorded by setRequests with no result yet, and denied. hasRequested separates
        // the first case.
        return getPermissionSp().getInt(permission, -1);
    }

    /**
     * 检测权限是否授权
     *
     * @param pm 权限name 同 {@link android.Manifest.permission#ACCESS_COARSE_LOCATION}
     */
    public static boolean checkPermisson(final Context context, final String pm) {
        // Before M, permissions are granted at install, so every name counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        String permission = transformPermission(pm);
        // Empty means the permission doesn't exist on this API level, e.g. READ_PHONE_NUMBERS on M
        // or N, and it is reported as not granted.
        if (TextUtils.isEmpty(permission)) {
            return false;
        }
        int checkPermission = ContextCompat.checkSelfPermission(context, permission);
        return checkPermission == PackageManager.PERMISSION_GRANTED;

    }

    public static boolean hasRequested(String permission) {
        // Tests presence only, so a stored -1 or a denied result still counts as requested.
        return getPermissionSp().contains(permission);
    }

    /**
     * 权限请求手动判定函数
     *
     * @param requestCode  请求码，用来标记特定请求，建议常量使用，定义在自己的类里面
     * @param permissions  权限列表，由requestPermissions(activity, PERMISSION_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)中的参数第三个开始
     * @param grantResults 请求权限回调结果
     * @return true表示第一个权限请求成功
     */
    @Deprecated
    public static boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean hasAllGranted = false;
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first result is read, and only for PERMISSION_REQUEST_CODE; empty results
            // give false.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasAllGranted = true;
            }
        }
        return hasAllGranted;

    }

    public static boolean isPermissionGranted(int requestCode, String[] permissions, int[] grantResults) {
        return handlePermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * 申请运行时权限，并记录已请求的权限。
     *
     * @param activity    activity
     * @param requestCode 回调码
     * @param permissions 权限数组
     */

    public static void requestPermission(Activity activity, int requestCode, String... permissions) {
        // Entries become "" on API levels that lack the permission. Those are left out, neither
        // asked for nor recorded; with none left nothing is asked.
        List<String> names = new ArrayList<>();
        for (String permission : permissions) {
            String name = transformPermission(permission);
            if (!TextUtils.isEmpty(name)) names.add(name);
        }
        String[] array = names.toArray(new String[0]);
        if (array.length == 0) return;
        // The system is asked before the names are recorded. setRequests then leaves any existing
        // entry, so a result stored by an earlier request is not reset to -1.
        ActivityCompat.requestPermissions(activity, array, requestCode);
        setRequests(array);
    }

    public static void requestPermission(Activity activity, String... permissions) {
        requestPermission(activity, PERMISSION_REQUEST_CODE, permissions);
    }

    /**
     * 判断是否需要显示对话框，指明为什么需要此权限
     *
     * @param activity   activity
     * @param permission 需要请求的权限
     * @return true表示需要显示对话框
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, transformPermission(permission));
    }

    /**
     * 调到app权限设置页
     */

    public static void jumpSettings(final Context context) {
        // One device model, matched by a substring of Build.MODEL, gets the general application
        // settings list instead of this app's page.
        if (!TextUtils.isEmpty(Build.MODEL) && Build.MODEL.contains("vivo X21")) { // vivo X21 只打开应用设置页
            Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
            context.startActivity(intent);
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI naming this app opens the details screen on its own entry.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    public static void setRequests(int value, String[] permissions) {
        // Null is ignored, and keys already present are skipped: if CAMERA holds 0 from a granted
        // result, setRequests(-1, CAMERA) leaves 0. apply writes to disk in the background, but
        // the in-memory values change at once.
        if(null == permissions) {return;}
        SharedPreferences sp = getPermissionSp();
        SharedPreferences.Editor edit = sp.edit();
        for (String permission : permissions) {
            if (!sp.contains(permission)) {
                edit.putInt(permission, value);
            }
        }
        edit.apply();
    }

    public static void setRequests(String... permissions) {
        // The placeholder -1 only makes the key exist, since hasRequested tests presence.
        setRequests(-1, permissions);
    }

    /**
     * 用于判断是否从sdk进行权限请求
     *
     * @param permission 权限
     * @return 是否已请求
     */
    public static boolean requestedFromSdk(String permission) {
        return hasRequested(permission);
    }

    /**
     * 注册 sdk 中权限请求结果接受监听
     */
    public static void registerPermissionRequestCallback() {
        // Until this has run, entries keep the -1 written by setRequests, because nothing else in
        // this class stores results.
        PCSDK.getInstance().addActivityLifeCycleListener(new PermissionRequestCallback());
    }

    /**
     * 权限名转换为 AppOps 操作名
     *
     * @param op op
     * @return op
     */
    public static String transformOp(String op) {
        //6.0 以下返回空
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // On these older releases getPermissionState therefore reports false for every name.
            return "";
        } else {
            // op must be non-null, since a switch on a null String throws NullPointerException.
            switch (op) {

                // 写入通话记录 android:write_call_log
                case "android.permission.WRITE_CALL_LOG": {
                    return AppOpsManager.OPSTR_WRITE_CALL_LOG;
                }

                // 允许程序从外部储存读取
                case "android.permission.READ_EXTERNAL_STORAGE": {
                    return AppOpsManager.OPSTR_READ_EXTERNAL_STORAGE;
                }

                // android:read_sms
                case "android.permission.READ_SMS": {
                    return AppOpsManager.OPSTR_READ_SMS;
                }

                case "android.permission.RECEIVE_WAP_PUSH": {
                    return AppOpsManager.OPSTR_RECEIVE_WAP_PUSH;
                }

                case "android.permission.RECEIVE_MMS": {
                    return AppOpsManager.OPSTR_RECEIVE_MMS;
                }

                // 允许程序使用底层sip服务
                case "android.permission.USE_SIP": {
                    // Written as a literal op string instead of an AppOpsManager constant.
                    return "android:use_sip";
                }

                // 允许程序写入外部存储
                case "android.permission.WRITE_EXTERNAL_STORAGE": {
                    return AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE;
                }

                // 允许程序访问账号列表（android:get_accounts）
                case "android.permission.GET_ACCOUNTS": {
                    return AppOpsManager.OPSTR_GET_ACCOUNTS;
                }

                // android:fine_location
                case "android.permission.ACCESS_FINE_LOCATION": {
                    return AppOpsManager.OPSTR_FINE_LOCATION;
                }

                // android:coarse_location
                case "android.permission.ACCESS_COARSE_LOCATION": {

                    return AppOpsManager.OPSTR_COARSE_LOCATION;
                }
                // android:camera
                case "android.permission.CAMERA": {
                    return AppOpsManager.OPSTR_CAMERA;
                }
                // android:record_audio
                case "android.permission.RECORD_AUDIO": {

                    return AppOpsManager.OPSTR_RECORD_AUDIO;
                }

                // android:read_phone_state
                case "android.permission.READ_PHONE_STATE": {
                    return AppOpsManager.OPSTR_READ_PHONE_STATE;
                }

                case "android.permission.READ_PHONE_NUMBERS":
                    // Ops introduced in O map to "" on earlier levels, which getPermissionState
                    // reads as not allowed.
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? AppOpsManager.OPSTR_READ_PHONE_NUMBERS : "";

                case "android.permission.CALL_PHONE":
                    return AppOpsManager.OPSTR_CALL_PHONE;

                case "android.permission.ANSWER_PHONE_CALLS": {
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? AppOpsManager.OPSTR_ANSWER_PHONE_CALLS : "";
                }

                // 允许程序读取用户联系人数据
                case "android.permission.READ_CONTACTS": {
                    return AppOpsManager.OPSTR_READ_CONTACTS;
                }

                // 允许程序写入（但不可读取）用户联系人数据
                case "android.permission.WRITE_CONTACTS": {
                    return AppOpsManager.OPSTR_WRITE_CONTACTS;
                }

                // 允许一个程序去拨打电话前发送的广播接收者,传出电话被Receiver接收到
                case "android.permission.PROCESS_OUTGOING_CALLS": {
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? AppOpsManager.OPSTR_PROCESS_OUTGOING_CALLS : "";
                }

                case "android.permission.READ_CALL_LOG": {
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? AppOpsManager.OPSTR_READ_CALL_LOG : "";
                }

                case "android.permission.WRITE_CALENDAR": {
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? AppOpsManager.OPSTR_WRITE_CALENDAR : "";
                }

                // 允许程序发送sms消息
                case "android.permission.SEND_SMS": {
                    return AppOpsManager.OPSTR_SEND_SMS;
                }
                case "android.permission.READ_CALENDAR": {
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? AppOpsManager.OPSTR_READ_CALENDAR : "";
                }
                case "android.permission.BODY_SENSORS": {
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? AppOpsManager.OPSTR_BODY_SENSORS : "";
                }

                // 添加语音邮件
                case "com.android.voicemail.permission.ADD_VOICEMAIL": {
                    return AppOpsManager.OPSTR_ADD_VOICEMAIL;
                }

                // 允许带保存的接受短信
                case "android.permission.RECEIVE_SMS": {
                    return AppOpsManager.OPSTR_RECEIVE_SMS;
                }

                // Any unlisted name maps to "", so getPermissionState returns false for it
                // whatever its real state.
                default: {
                    return "";
                }
            }
        }

    }

    /**
     * 转换权限
     *
     * @param permission 系统权限
     * @return 可使用权限
     */
    public static String transformPermission(String permission) {
        // Returns the name unchanged unless it is one of the listed permissions on an API level
        // below the one that introduced it. In that case "" tells callers to skip it. A null name
        // throws NullPointerException.
        switch (permission) {
            // 获取通话记录
            case "android.permission.READ_CALL_LOG":
                return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) ? "" : permission;

            // 写入通话记录 android:write_call_log
            case "android.permission.WRITE_CALL_LOG":
                return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) ? "" : permission;

            // 允许程序从外部储存读取
            case "android.permission.READ_EXTERNAL_STORAGE":
                return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) ? "" : permission;

            case "android.permission.READ_PHONE_NUMBERS":
                // For example, on N (API 24) READ_PHONE_NUMBERS gives "", while on O and above it
                // passes through.
                return (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ? "" : permission;

            case "android.permission.ANSWER_PHONE_CALLS":
                return (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ? "" : permission;

            case "android.permission.BODY_SENSORS":
                return (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) ? "" : permission;
            default:
                return permission;
        }
    }

    /**
     * Records results for every request code, including requests not made through
     * requestPermission.
     */
    public static class PermissionRequestCallback extends CommonActivityLifecycleListener {
        @Override
        public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
            SharedPreferences.Editor permissionEdit = getPermissionSp().edit();
            for (int i = 0; i < permissions.length; i++) {
                // Overwrites the -1 placeholder with 0 for granted or -1 for denied. It also adds
                // keys for permissions never requested here, which hasRequested then counts as
                // requested.
                permissionEdit.putInt(permissions[i], grantResults[i]);
            }
            permissionEdit.apply();
        }
    }
}
