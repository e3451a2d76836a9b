/*
 * Resolves a campaign id once per process and caches it in a static field that provide also
 * serves. It first reads the "campid" entry from the multi-channel info embedded in the installed
 * APK, and otherwise falls back to the "camp_id" config value, which defaults to an empty string.
 */
package com.zy.wqmt;

import android.content.Context;

import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.utils.ResUtils;
import com.beltador.mulchannel.MultiChannel;

import java.util.Map;

public class CampIdProvider extends IdProviders.IdProvider<String> {

    public static String cachedId;

    public static synchronized String getId() {
        // Only a null result leaves the cache empty, so a lookup that yields null runs again on
        // the next call.
        if (cachedId == null) {
            cachedId = resolveCampId(PCSDK.getInstance().getApplication());
        }
        return cachedId;
    }


    @Override
    public String provide() {
        return getId();
    }


    public static String readCampId(Context ctx) {
        try {
            //读取多渠道包信息
            Map channelInfo = MultiChannel.getChannelInfo(ctx.getApplicationInfo().publicSourceDir, true);
            if (channelInfo != null) {
                return (String) channelInfo.get("campid");
            }
        } catch (Exception e) {
            PGLog.w(e);
        }
        return null;
    }

    public static String resolveCampId(Context ctx) {
        String value = readCampId(ctx);
        if (value != null) {
            return value;
        } else {
            //从配置中读取
            return ResUtils.getConfig(ctx, "camp_id", "");
        }
    }
}
