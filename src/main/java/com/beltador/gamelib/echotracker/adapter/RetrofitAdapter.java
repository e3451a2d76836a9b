/*
 * Implements the EchoTracker network adapter on top of the OkHttp call factory held by
 * RetrofitClient. startRequest converts the library's request with buildOkHttpRequest, enqueues it
 * asynchronously and translates the outcome into the library callback. onSuccess fires only for
 * HTTP 200 whose JSON body has ret 0; otherwise onError gets the server's ret and msg, or -1 for
 * transport failures, non-200 status and unreadable bodies.
 */
package com.beltador.gamelib.echotracker.adapter;

import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltador.eki_library.log.PGLog;
import com.beltador.eki_library.model.networkTool.RetrofitClient;
import com.pppc.echotracker.adapter.network.Callback;
import com.pppc.echotracker.adapter.network.Method;
import com.pppc.echotracker.adapter.network.NetworkAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class RetrofitAdapter implements NetworkAdapter {

    /**
     * Code reported for failures that carry no server ret value.
     */
    public static final int ERROR_CODE_INTERNAL = -1;
    public static final int SUCCESS_RET = 0;
    public static final int STATUS_OK = 200;

    @Override
    public void startRequest(com.pppc.echotracker.adapter.network.Request request, final Callback callback) {
        Request okHttpRequest = buildOkHttpRequest(request);
        Call call = RetrofitClient.getRetrofit().callFactory().newCall(okHttpRequest);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(ERROR_CODE_INTERNAL, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() == STATUS_OK) {
                    try {
                        String body = response.body().string();
                        JSONObject json = JSON.parseObject(body);
                        // fastjson's getIntValue yields 0 for a missing ret, so a 200 body without
                        // that key is treated as success.
                        int ret = json.getIntValue("ret");
                        String msg = json.getString("msg");
                        if (ret == SUCCESS_RET) {
                            com.pppc.echotracker.adapter.network.Response res = new com.pppc.echotracker.adapter.network.Response();
                            res.setRawBody(body);
                            Map<String, String> headers = new HashMap<>();
                            // Headers are flattened into a plain map, so a repeated header name
                            // keeps only its last value.
                            for (Pair<? extends String, ? extends String> header : response.headers()) {
                                headers.put(header.getFirst(), header.getSecond());
                            }
                            res.setHeaders(headers);
                            callback.onSuccess(res);
                        } else {
                            callback.onError(ret, msg);
                        }
                    } catch (Exception exception) {
                        PGLog.e("onResponse", exception);
                        callback.onError(ERROR_CODE_INTERNAL, exception.getMessage());
                    }
                } else {
                    // Non-200 responses are closed here since their body is never read; the status
                    // message becomes the error text.
                    response.close();
                    callback.onError(ERROR_CODE_INTERNAL, response.message());
                }
            }
        });
    }

    private Request buildOkHttpRequest(com.pppc.echotracker.adapter.network.Request request) {
        String fullUrl = request.getUrl();
        final Map<String, String> query = request.getQueryParameter();
        // Query parameters are appended to the base URL with Uri.Builder, which encodes them; with
        // none the URL is used unchanged.
        if (query != null && !query.isEmpty()) {
            Uri.Builder builder = Uri.parse(request.getUrl()).buildUpon();
            for (Map.Entry<String, String> entry : query.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            fullUrl = builder.toString();
        }
        PGLog.d("url = " + fullUrl);
        Request.Builder builder = new Request.Builder();
        builder.url(fullUrl);
        final Map<String, String> headers = request.getHeaders();
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        // GET sends no body; POST sends the request body as form fields, or an empty form when
        // there is none; any other method keeps OkHttp's default of GET.
        if (request.getMethod() == Method.GET) {
            builder.get();
        } else if (request.getMethod() == Method.POST) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            final Map<String, String> body = request.getRequestBody();
            if (body != null && !body.isEmpty()) {
                for (Map.Entry<String, String> entry : body.entrySet()) {
                    formBuilder.add(entry.getKey(), entry.getValue());
                }
            }
            builder.post(formBuilder.build());
        }
        return builder.build();
    }
}
