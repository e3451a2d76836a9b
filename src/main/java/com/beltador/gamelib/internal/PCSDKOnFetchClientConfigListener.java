/*
 * Reacts to each FetchSdkConfig status by dispatching to a private handler. ORIGIN caches the raw
 * response text. SUCCESS applies the log switch and server config and sends cached and open-game
 * logs. FAILED only logs. FINISH reloads the stored config and starts the URL update, currency
 * data, network diagnosis and risk controls.
 */
package com.beltador.gamelib.internal;

import android.app.Application;

import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.PCPrefer;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.Plugin.PCAnalyse;
import com.beltador.gamelib.echotracker.ETInitializer;
import com.beltador.gamelib.model.bean.ConfigResult;
import com.beltador.gamelib.utils.CurrencyUtil;
import com.beltador.gamelib.utils.FetchSdkConfig;
import com.beltador.gamelib.utils.Results;
import com.beltador.gamelib.utils.netdiagnosis.NetworkDiagnosis;
import com.beltador.gamelib.utils.risk.smodel.RiskControl;
import com.beltador.gamelib.utils.risk.smodel.SmRiskControl;
import com.zy.wqmt.TLogRecord;

/**
 * FetchSdkConfig监听
 */
public class PCSDKOnFetchClientConfigListener implements FetchSdkConfig.OnFetchListener {
    private void onFetchServerConfigComplete() {
        // Reads the config from PCPrefer rather than from the event data; updateServerUrl still
        // runs when it is null and then falls back to the TLOG_URL resource.
        ConfigResult result = PCPrefer.getClientConfig();
        if (result != null) PCSDK.getInstance().setServerConfig(result.getConfig());
        ETInitializer.updateServerUrl(result);
        CurrencyUtil.updateCurrencyData();
        NetworkDiagnosis.start();
        Application application = PCSDK.getInstance().getApplication();
        RiskControl.initRiskControls(application);
        SmRiskControl.getInstance().init(application);
    }
    private void onFetchServerConfigFailure(Throwable error) {
        PGLog.d("get server config fail :" + (error == null ? "" : error.getMessage()));
    }
    private void onFetchServerConfigSuccess(ConfigResult result) {
        if (result.isSuccess()) {
            // A logSwitch of 1 turns debug logging on; any other value turns it off.
            PGLog.setDebugModel(result.getConfig().getLogSwitch() == 1);
            PGLog.d("get server config success :" + Results.toJson(result));
            PCSDK.getInstance().setServerConfig(result.getConfig());
            TLogRecord.checkCachedLog();
            PCAnalyse.getInstance().sendOpenGameTLog(PCSDK.getInstance().getApplication());
        } else {
            // A parsed result that is not successful is routed to the failure handler, with its
            // basic JSON as the message.
            onFetchServerConfigFailure(new RuntimeException(Results.basicJson(result)));
        }
    }
    private void onOriginResponse(String result, boolean success) {
        if (success) {
            PCPrefer.setString(PCPrefer.CLIENT_CONFIG, result);
        }
    }

    @Override
    public void onEvent(FetchSdkConfig.Status status, Object data) {
        switch (status) {
            case SUCCESS: onFetchServerConfigSuccess((ConfigResult) data);
                break;
            case FAILED: onFetchServerConfigFailure((Throwable) data);
                break;
            case FINISH: onFetchServerConfigComplete();
                break;
            case ORIGIN: {
                // ORIGIN data is a two-element array holding the raw response string and a Boolean
                // success flag; only successful text is stored.
                Object[] result = (Object[]) data;
                onOriginResponse((String) result[0], (Boolean) result[1]);
                break;
            }
        }
    }
}
