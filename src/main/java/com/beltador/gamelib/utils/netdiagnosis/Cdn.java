/*
 * Measures one HTTP request to a configured URL and reports it as a single row of the shared
 * PingTraceUp table. sendLog fills the device columns, then resolves the host and performs the
 * request in initDiagnosisData, then passes the object to NetworkDiagnosis.genLog and sends the
 * text to remote tlog. The order matters because genLog reads whatever the fields hold at that
 * moment. GET parameters go into the query string and POST parameters into a form-encoded body.
 * Columns the HTTP path never touches, such as send, loss, avg and the hop columns, stay at ERROR
 * or null.
 */
package com.beltador.gamelib.utils.netdiagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.util.IOUtils;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.model.bean.NetworkMonitor;
import com.beltador.trace.IpResult;
import com.beltador.trace.IpUtils;
import com.zy.analytics.AnalyticsSdk;
import com.zy.analytics.Column;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * <p>
 * 网络检测中的HTTP.
 *
 */
public class Cdn extends Diagnosis {
    /**
     * Column indexes 0 to 37 mirror those in Mtr, so rows from both classes line up in the same
     * table.
     */
    @Column(0)
    public String table;
    @Column(1)
    public long eventId;
    @Column(2)
    public String eventTime;

    @Column(3)
    public int appId;
    @Column(4)
    public int platId;
    @Column(5)
    public int subPlatId;
    @Column(6)
    public String deviceId;
    @Column(7)
    public String os;
    @Column(8)
    public String osVersion;
    @Column(9)
    public String networkType;
    @Column(10)
    public String simOperator;
    @Column(11)
    public int monitor;
    @Column(12)
    public String host;
    @Column(13)
    public String hostIp;
    @Column(14)
    public int send = ERROR;
    @Column(15)
    public int loss = ERROR;
    @Column(value = 16, format = FMT)
    public double avg = ERROR;
    @Column(value = 17, format = FMT)
    public double max = ERROR;
    @Column(value = 18, format = FMT)
    public double min = ERROR;
    @Column(19)
    public int totalHops = ERROR;
    @Column(20)
    public int currentHop = ERROR;
    @Column(21)
    public int isEnd = ERROR;
    @Column(22)
    public String route;

    /**
     * A null params map becomes an empty one, so the loops over params in initDiagnosisData and
     * urlParamsFormat need no null checks.
     */
    public Cdn(String url, String method, Map<String, String> params) {
        this.url = url;
        this.method = method;
        this.params = params == null ? new HashMap<>() : params;
    }

    /**
     * Builds an application/x-www-form-urlencoded string. Entries with an empty key or value are
     * dropped, and the rest are encoded with the given charset and joined with '&' in the map's
     * iteration order. For {a=1, b=x y} with UTF-8 the result is a=1&b=x+y, and an empty map gives
     * an empty string.
     */
    public static String urlParamsFormat(Map<String, String> params, String enc) {
        StringBuilder builder = new StringBuilder();
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) continue;
            try {
                key = URLEncoder.encode(key, enc);
                value = URLEncoder.encode(value, enc);
                if (builder.length() > 0) {
                    builder.append("&");
                }
                builder.append(key)
                        .append("=")
                        .append(value);
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name surfaces as the original UnsupportedEncodingException,
                // thrown unchecked through rethrow.
                throw rethrow(e);
            }
        }
        return builder.toString();
    }

    @Column(23)
    public float dnsTime = ERROR;
    @Column(24)
    public String url;
    @Column(25)
    public String method;
    public transient Map<String, String> params;
    @Column(26)
    public float duration = ERROR;
    @Column(27)
    public int statusCode = ERROR;
    @Column(28)
    public String e1;
    @Column(29)
    public String e2;
    @Column(30)
    public String e3;
    @Column(31)
    public String e4;
    @Column(32)
    public String e5;
    @Column(33)
    public String e6;
    @Column(34)
    public String e7;
    @Column(35)
    public String e8;
    @Column(36)
    public String e9;
    @Column(37)
    public String e10;

    /**
     * Unlike Mtr, whose hops share one id per trace, each Cdn row gets its own random eventId
     * here, and the time is read when the diagnosis runs.
     */
    @Override
    public void initDeviceData() {
        table = TB_NAME;
        eventId = randomId();
        monitor = MONITOR_HTTP;

        appId = PCSDK.getInstance().getAppId();
        platId = PLAT_ID;
        subPlatId = PCSDK.getInstance().getSubPlatId2();
        deviceId = AnalyticsSdk.DeviceIdentifier.deviceId();
        os = OS;
        osVersion = AnalyticsSdk.DeviceIdentifier.systemVersion();
        networkType = AnalyticsSdk.network.networkType();
        simOperator = AnalyticsSdk.network.simOperator();
        eventTime = AnalyticsSdk.currentTime();
    }

    @Override
    public void initDiagnosisData() {
        try {
            // Upper-casing lets a lower-case get or post match the CdnMethod names compared below.
            method = method.toUpperCase();
            // The host is resolved through IpUtils before the request, so host, hostIp and dnsTime
            // are recorded even if the request fails. A URL that java.net.URL rejects throws
            // MalformedURLException, which is caught below as an IOException, so nothing after
            // this point is measured.
            IpResult ipResult = IpUtils.parse(new URL(url).getHost());
            host = ipResult.getHost();
            hostIp = ipResult.getIp();
            dnsTime = ipResult.getParseCost();

            HttpUrl httpUrl = HttpUrl.parse(url);
            if (httpUrl == null) {
                return;
            }
            if (NetworkMonitor.CdnMethod.GET.name().equals(method)) {
                HttpUrl.Builder builder = httpUrl.newBuilder();
                for (String key : params.keySet()) {
                    // Values are added as already encoded and go into the query unchanged, whereas
                    // the POST body below runs them through URLEncoder.
                    builder.addEncodedQueryParameter(key, params.get(key));
                }
                httpUrl = builder.build();
            }
            log("url:%s", httpUrl);
            // The clock starts before the connection is opened. Duration therefore covers
            // connecting, writing any body, waiting for the status and reading a whole 200
            // response, but not the IpUtils lookup above.
            long nanoTime = System.nanoTime();
            HttpURLConnection urlConnection = (HttpURLConnection) httpUrl.url().openConnection();
            if (urlConnection == null) {
                return;
            }
            urlConnection.setRequestMethod(method);
            if (NetworkMonitor.CdnMethod.POST.name().equals(method)) {
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                // With doOutput set, writing to this stream makes the request carry the form body
                // built by urlParamsFormat.
                OutputStream output = urlConnection.getOutputStream();
                output.write(urlParamsFormat(params, "UTF-8").getBytes());
                IOUtils.close(output);
            }
            // getResponseCode sends the request if it has not gone yet and blocks for the status.
            // Only a 200 has its body read; any other code is just recorded.
            statusCode = urlConnection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                long len = 0;
                byte[] buffer = new byte[8192];
                // The body is read to the end and discarded, so duration includes the full
                // download and only the byte count is kept for the log.
                for (int l; (l = inputStream.read(buffer)) != -1; ) {
                    len += l;
                }
                try {
                    // A missing content-length header makes parseLong throw. It is caught here, so
                    // the stream is still closed and duration is still set.
                    log("content-length=%d, read-length=%d", Long.parseLong(urlConnection.getHeaderField("content-length")), len);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                IOUtils.close(inputStream);
            }
            urlConnection.disconnect();

            // Converts nanoseconds to milliseconds: 12,345,678 ns becomes 12.345678 ms.
            duration = (System.nanoTime() - nanoTime) / 1e6f;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendLog() {
        initDeviceData();
        initDiagnosisData();
        // The row is sent even when initDiagnosisData returned early or failed, with unmeasured
        // columns at their defaults.
        sendToRemoteTlog(NetworkDiagnosis.genLog(this));
    }

    @Override
    public String toString() {
        return "Cdn{" +
                "url='" + url + '\'' +
                ", method='" + method + '\'' +
                ", params=" + params +
                '}';
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred at the call site, as RuntimeException in urlParamsFormat, so the cast is
        // unchecked and the checked exception escapes unchanged. The RuntimeException return type
        // lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
