/*
 * Wires the EchoTracker library into the SDK in three stages. onAppCreate pre-initialises it with
 * the Application, installs RetrofitAdapter as its network layer and registers a supplier of
 * common properties. init later sets the OAID and device id and initialises it with the SDK app
 * key and log base URL. updateServerUrl swaps the upload URL once a server config is available.
 */
package com.beltador.gamelib.echotracker;

import android.app.Application;

import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.BuildConfig;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.echotracker.adapter.RetrofitAdapter;
import com.beltador.gamelib.model.bean.ConfigResult;
import com.beltador.gamelib.model.bean.GameData;
import com.beltador.gamelib.utils.GameUtil;
import com.beltador.gamelib.utils.ResUtils;
import com.pppc.android.echotracker.api.EchoTracker;
import com.pppc.android.echotracker.api.IEchoTracker;
import com.pppc.android.echotracker.config.Config;
import com.pppc.echotracker.adapter.AdapterManager;
import com.zy.wqmt.ActivityIdProvider;
import com.zy.wqmt.AdSubChannelIdProvider;
import com.zy.wqmt.AfIdProvider;
import com.zy.wqmt.ChannelIdProvider;
import com.zy.wqmt.DebugFlags;
import com.zy.wqmt.DeviceIdProvider;
import com.zy.wqmt.DeviceInfo;
import com.zy.wqmt.FirebaseIdProvider;
import com.zy.wqmt.GaidProvider;
import com.zy.wqmt.IdGenerator;
import com.zy.wqmt.OaidProvider;
import com.zy.wqmt.PaperDeviceIdProvider;
import com.zy.wqmt.SessionProvider;

import org.json.JSONObject;

public class ETInitializer {

    public static void init() {
        IEchoTracker tracker = EchoTracker.getInstance();
        tracker.setOaid(OaidProvider.getOaid());
        tracker.setDeviceId(DeviceIdProvider.getId());
        Config config = new Config(PCSDK.getInstance().getTlogBaseUrl());
        EchoTracker.init(PCSDK.getInstance().getAppKey(), config);
    }

    /**
     * EchoTracker.preInit runs before the adapter and property registration that use the shared
     * instance.
     */
    public static void onAppCreate(Application application) {
        EchoTracker.preInit(application);
        AdapterManager.setNetworkAdapter(new RetrofitAdapter());
        // The supplier builds a new object on every call, so each event gets a fresh requestID and
        // current disk, session and role values rather than a snapshot taken at registration.
        EchoTracker.getInstance().registerDynamicSuperProperties(() -> {
            JSONObject properties = new JSONObject();
            try {
                properties.put("requestID", IdGenerator.newId());
                properties.put("vGameAppid", String.valueOf(PCSDK.getInstance().getAppId()));
                properties.put("sessionID", String.valueOf(SessionProvider.currentSessionId()));
                properties.put("platID", PCSDK.getInstance().getChannel());
                properties.put("subPlatID", PCSDK.getInstance().getSubPlatId());
                properties.put("adPlatID", ChannelIdProvider.getId());
                properties.put("sdkVersion", BuildConfig.SDK_VERSION);
                properties.put("afID", AfIdProvider.getUid());
                properties.put("firebaseID", FirebaseIdProvider.getUid());
                properties.put("gaid", GaidProvider.getGaid());
                properties.put("allDisk", String.valueOf(DeviceInfo.HardDisk.diskSizeFormat()));
                properties.put("residueDisk", String.valueOf(DeviceInfo.HardDisk.diskFreeSizeFormat()));
                properties.put("activityID", ActivityIdProvider.getId());
                properties.put("systemMachine", DeviceInfo.SystemInfo.machine);
                properties.put("paperDevice", PaperDeviceIdProvider.getId());
                properties.put("SystemSoftware", DeviceInfo.SystemInfo.systemVersion());
                // User agent, network status and proxy are only attached while debug flags are
                // enabled.
                if (DebugFlags.get().isEnabled()) {
                    properties.put("userAgent", DeviceInfo.SystemInfo.userAgent());
                    properties.put("networkStatus", String.valueOf(DeviceInfo.NetworkInfo.networkStatus()));
                    properties.put("proxy", String.valueOf(DeviceInfo.NetworkInfo.proxy()));
                }
                GameData gameData = GameUtil.getInstance().getGameData();
                // With no game data a blank GameData is used, and a missing role id is sent as an
                // empty string instead of being left out.
                if (gameData == null) gameData = new GameData();
                properties.putOpt("vroleId", gameData.getRoleId() == null ? "" : gameData.getRoleId());
                properties.put("adsubchannelid", AdSubChannelIdProvider.getId());
            } catch (Exception e) {
                PGLog.e("onAppCreate", e);
            }
            return properties;
        });
    }

    public static void updateServerUrl(ConfigResult result) {
        // The TLOG_URL resource string is the fallback; a result carrying a config replaces it
        // with that config's send URL, whatever value that returns.
        String url = ResUtils.getStringConfig(PCSDK.getInstance().getApplication(), "TLOG_URL");
        if (result != null && result.getConfig() != null) {
            url = result.getConfig().getSendTlogUrl();
        }
        EchoTracker.getInstance().updateServerUrl(url);
    }
}
