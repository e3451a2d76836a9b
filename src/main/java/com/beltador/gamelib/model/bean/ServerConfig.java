/*
 * Configuration that fastjson fills from JSON. @JSONField renames keys and routes three network
 * check fields through NetworkMonitorsAdapter. Several fields have nonzero initial values, which
 * stay in place when the JSON omits their key. Three helpers turn int switches into booleans by
 * comparing with 1. The static isAntiAddictionClosed reads the config held by PCSDK, so its answer
 * depends on whether a config has been loaded there. The conversion tlog members store nothing and
 * return fixed values.
 */
package com.beltador.gamelib.model.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.model.adapter.NetworkMonitorsAdapter;
import com.beltador.gamelib.model.bean.result.NetCheck;

import java.util.List;

public class ServerConfig {
    public int emailverify;
    @JSONField(name = "currency")
    public CurrencyDetail[] currencies;
    /**
     * This List<NetCheck> shares NetworkMonitorsAdapter with the two NetworkMonitor[] fields
     * below, so a change to that adapter affects all three fields.
     */
    @JSONField(name = "netDiagnosis2", deserializeUsing = NetworkMonitorsAdapter.class)
    public List<NetCheck> data;
    @JSONField(name = "qostlog")
    public int qosTlog;
    @JSONField(name = "netDiagnosis", deserializeUsing = NetworkMonitorsAdapter.class)
    public NetworkMonitor[] networkDiagnosis; // SDK网络诊断
    @JSONField(name = "network_monitor", deserializeUsing = NetworkMonitorsAdapter.class)
    public NetworkMonitor[] networkMonitors;
    @JSONField(name = "logcat")
    public int logSwitch;
    public int realname;
    /**
     * Holds the raw JSON value, negative values included; getTlogCount is the clamped view.
     */
    @JSONField(name = "qostlog_cache_count")
    public int tlogCount;

    /**
     * True for every value but 1: an absent qostlog key (0) disables it, and so does 2.
     */
    public boolean disableQosTlog() {
        return qosTlog != 1;
    }


    @JSONField(name = "ps_anti_addiction_open")
    public int antiAddictionStatus = 1; // 是否开启防沉迷 1：开启

    @JSONField(name = "ps_report_online_time_interval")
    public int antiAddictionReportPeriod; // 汇报时长间隔

    /**
     * Only exactly 1 means open; 0, 2 or any other value means closed.
     */
    public boolean isAntiAddictionOpen() {
        return antiAddictionStatus == 1;
    }

    /**
     * Returns false while PCSDK holds no config, so before one arrives anti-addiction is not
     * treated as closed. This is therefore not just the negation of isAntiAddictionOpen.
     */
    public static boolean isAntiAddictionClosed() {
        ServerConfig config = PCSDK.getInstance().getServerConfig();
        return config != null && !config.isAntiAddictionOpen();
    }

    public int getRealname() {
        return realname;
    }

    public void setRealname(int realname) {
        this.realname = realname;
    }

    /**
     * Kept as a String, unlike the int switches around it, and not interpreted in this class. Its
     * accessors use the name TrackingioSwitch.
     */
    @JSONField(name = "trackingio_switch")
    public String trackingio_switch;

    @JSONField(name = "send_tlog_url")
    public String sendTlogUrl;
    /**
     * These two retry fields carry no annotation, so their snake_case names are also their JSON
     * keys.
     */
    public int deliver_retry_count;
    public int deliver_retry_round_times;
    @JSONField(name = "login_limit_age")
    public LoginLimitAge loginLimitAge;
    @JSONField(name = "guest_recharge")
    public int guestCharge;
    /**
     * Starts at 360 and keeps that value when refreshTokenCountdown is missing from the JSON; a
     * value that is sent replaces it.
     */
    @JSONField(name = "refreshTokenCountdown")
    public long refreshTokenCountdown = 360;
    @JSONField(name = "ali_log_switch")
    public int aliLogSwitch;

    @JSONField(name = "risk_control")
    public int riskControl;


    @JSONField(name = "pay_env")
    public String payEnv;

    /**
     * Always returns false, whatever values are passed.
     */
    @Deprecated
    public static boolean enableConversionTlogConfig(int... values){
        return false;
    }
    /**
     * Empty body; the argument is discarded.
     */
    @Deprecated
    public void setConversionTlogConfig(int enable){
    }

    /**
     * Always 0, because setConversionTlogConfig stores nothing.
     */
    public int getConversionTlogConfig(){
        return 0;
    }

    @JSONField(name = "jiyan_rate")
    public int jiyanRate ;

    @JSONField(name = "risk_check")
    public int riskCheck;

    /**
     * Null when jiyan_check_apis is absent from the JSON.
     */
    @JSONField(name = "jiyan_check_apis")
    public List<String> jiyanCheckApis;

    /**
     * Starts at 1, so tracking counts as enabled unless the JSON sends trackEnabled with another
     * value.
     */
    @JSONField(name = "trackEnabled")
    public int trackEnabled = 1;

    public int getAliLogSwitch() {
        return aliLogSwitch;
    }

    public int getAntiAddictionReportPeriod() {
        return antiAddictionReportPeriod;
    }

    public int getAntiAddictionStatus() {
        return antiAddictionStatus;
    }

    public long getRefreshTokenCountdown() {
        return refreshTokenCountdown;
    }

    public void setRefreshTokenCountdown(long refreshTokenCountdown) {
        this.refreshTokenCountdown = refreshTokenCountdown;
    }

    public int getDeliver_retry_round_times() {
        return deliver_retry_round_times;
    }

    public void setDeliver_retry_round_times(int deliver_retry_round_times) {
        this.deliver_retry_round_times = deliver_retry_round_times;
    }

    public int getDeliver_retry_count() {
        return deliver_retry_count;
    }

    public void setDeliver_retry_count(int deliver_retry_count) {
        this.deliver_retry_count = deliver_retry_count;
    }

    public String getSendTlogUrl() {
        return sendTlogUrl;
    }

    public void setSendTlogUrl(String sendTlogUrl) {
        this.sendTlogUrl = sendTlogUrl;
    }

    public String getTrackingioSwitch() {
        return trackingio_switch;
    }

    public void setTrackingioSwitch(String trackingio_switch) {
        this.trackingio_switch = trackingio_switch;
    }

    /**
     * Clamps at zero, so a qostlog_cache_count of -5 reads as 0 and a positive value such as 20
     * passes through unchanged.
     */
    public int getTlogCount() {
        return Math.max(tlogCount, 0);
    }

    public void setTlogCount(int tlogCount) {
        this.tlogCount = tlogCount;
    }

    public NetworkMonitor[] getNetworkMonitors() {
        return networkMonitors;
    }

    public int getLogSwitch() {
        return logSwitch;
    }

    public void setLogSwitch(int logSwitch) {
        this.logSwitch = logSwitch;
    }

    public int getQosTlog() {
        return qosTlog;
    }

    public void setQosTlog(int qosTlog) {
        this.qosTlog = qosTlog;
    }

    public void setAntiAddictionReportPeriod(int antiAddictionReportPeriod) {
        this.antiAddictionReportPeriod = antiAddictionReportPeriod;
    }

    public void setAntiAddictionStatus(int antiAddictionStatus) {
        this.antiAddictionStatus = antiAddictionStatus;
    }
    public LoginLimitAge getLoginLimitAge() {
        return loginLimitAge;
    }

    public void setLoginLimitAge(LoginLimitAge loginLimitAge) {
        this.loginLimitAge = loginLimitAge;
    }

    public int getGuestCharge() {
        return guestCharge;
    }

    public void setGuestCharge(int guestCharge) {
        this.guestCharge = guestCharge;
    }

    public void setData(List<NetCheck> data) {
        this.data = data;
    }

    public void setNetworkDiagnosis(NetworkMonitor[] networkDiagnosis) {
        this.networkDiagnosis = networkDiagnosis;
    }

    public void setNetworkMonitors(NetworkMonitor[] networkMonitors) {
        this.networkMonitors = networkMonitors;
    }

    public int getEmailverify() {
        return emailverify;
    }

    public CurrencyDetail[] getCurrencies() {
        return currencies;
    }

    public List<NetCheck> getData() {
        return data;
    }

    public NetworkMonitor[] getNetworkDiagnosis() {
        return networkDiagnosis;
    }

    public void setEmailverify(int emailverify) {
        this.emailverify = emailverify;
    }

    public void setCurrencies(CurrencyDetail[] currencies) {
        this.currencies = currencies;
    }

    public void setAliLogSwitch(int aliLogSwitch) {
        this.aliLogSwitch = aliLogSwitch;
    }


    public int getRiskControl() {
        return riskControl;
    }

    public void setRiskControl(int riskControl) {
        this.riskControl = riskControl;
    }

    public String getPayEnv() {
        return payEnv;
    }

    public void setPayEnv(String payEnv) {
        this.payEnv = payEnv;
    }

    public int getJiyanRate() {
        return jiyanRate;
    }

    public void setJiyanRate(int jiyanRate) {
        this.jiyanRate = jiyanRate;
    }

    public int getRiskCheck() {
        return riskCheck;
    }

    public void setRiskCheck(int riskCheck) {
        this.riskCheck = riskCheck;
    }

    public List<String> getJiyanCheckApis() {
        return jiyanCheckApis;
    }

    public void setJiyanCheckApis(List<String> jiyanCheckApis) {
        this.jiyanCheckApis = jiyanCheckApis;
    }

    public int getTrackEnabled() {
        return trackEnabled;
    }

    public void setTrackEnabled(int trackEnabled) {
        this.trackEnabled = trackEnabled;
    }

    /**
     * True only when trackEnabled is exactly 1; any other value, including 0, disables it.
     */
    public boolean isEchoTrackerEnabled(){
        return trackEnabled == 1;
    }

}
