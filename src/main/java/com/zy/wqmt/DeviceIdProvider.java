/*
 * Keeps one device id per install. init derives an id on first run and stores it in preferences
 * under TLOG_DEVICEID, and getId and provide then serve it from a volatile static cache. getId
 * only reads the stored value, so on a fresh install it returns null until init has run.
 */
package com.zy.wqmt;

import android.text.TextUtils;

import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.PCPrefer;

public class DeviceIdProvider extends IdProviders.IdProvider<String> {


    public static volatile String cachedId;

    public static String getId() {
        if (cachedId != null) {
            return cachedId;
        }
        String deviceId = PCPrefer.getString(PCPrefer.TLOG_DEVICEID, null);
        if (isEffectiveId(deviceId)) {
            cachedId = deviceId;
        }

        return cachedId;
    }

    /**
     * Tries sources in order: IMEI, then OAID, then Android id, then LocalIdProvider. It leaves
     * IMEI only when that is empty, and leaves each later source when isEffectiveId rejects it.
     */
    public static String getNotCachedId() {
        String result = DeviceIdentifiers.Reader.imei();
        if (TextUtils.isEmpty(result)) {
            result = OaidHelper.getOaid();
            if (!isEffectiveId(result)) {
                result = DeviceIdentifiers.Reader.androidId();
                if (!isEffectiveId(result)) {
                    result = LocalIdProvider.getId();
                }
            }
        }

        PGLog.d("DeviceIdProvider getNotCachedId: " + result);

        return result;
    }

    /**
     * Synchronized so that two first-time callers cannot both derive and store an id.
     */
    public static synchronized void init() {
        if (cachedId != null) {
            return;
        }
        String deviceId = PCPrefer.getString(PCPrefer.TLOG_DEVICEID, null);
        if (!isEffectiveId(deviceId)) {
            deviceId = getNotCachedId();
            PCPrefer.setString(PCPrefer.TLOG_DEVICEID, deviceId);
        } else {
            PGLog.d("DeviceIdProvider getId from cache: " + deviceId);
        }
        PGLog.d("init deviceId: " + deviceId);
        cachedId = deviceId;
    }


    @Override
    public String provide() {
        return getId();
    }

}
