/*
 * Resolves the channel id once per process and caches it in a static field that provide also
 * serves. It reads the "channel" entry from the multi-channel info in the installed APK, and
 * otherwise falls back to the "CHANNEL_ID" config value, which defaults to "_default_".
 */
package com.zy.wqmt;

import android.content.Context;

import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.utils.ResUtils;
import com.beltador.mulchannel.MultiChannel;

import java.util.Map;

public class ChannelIdProvider extends IdProviders.IdProvider<String> {

    public static String cachedId;

    public static synchronized String getId() {
        // Only a null result leaves the cache empty, so a null lookup repeats on later calls.
        if (cachedId == null) {
            cachedId = readChannel(PCSDK.getInstance().getApplication());
        }
        return cachedId;
    }


    @Override
    public String provide() {
        return getId();
    }

    public static String readChannelFromApk(Context ctx) {
        try {
            //读取多渠道包信息
            Map channelInfo = MultiChannel.getChannelInfo(ctx.getApplicationInfo().publicSourceDir, true);
            if (channelInfo != null) {
                return (String) channelInfo.get("channel");
            }
        } catch (Exception e) {
            PGLog.w(e);
        }
        return null;
    }

    public static String readChannel(Context ctx) {
        String channel = readChannelFromApk(ctx);
        if (channel != null) {
            return channel;
        } else {
            //从配置中读取
            return ResUtils.getConfig(ctx, "CHANNEL_ID", "_default_");
        }
    }
}
