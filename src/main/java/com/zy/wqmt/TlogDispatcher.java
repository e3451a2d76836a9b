/*
 * Keeps one shared queue of tlog records. enqueue and flush are synchronized and decide what to
 * send, while a single background thread does the uploads and removes the records. The saved cache
 * is loaded lazily by the first enqueue or flush that finds the application. A record may be
 * submitted several times, and the sender's contains check turns the repeats after a success into
 * no-ops.
 */
package com.zy.wqmt;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltador.eki_library.log.PGLog;
import com.beltador.eki_library.model.networkTool.RetrofitClient;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.utils.tlog.api.IReportQueue;
import com.beltador.gamelib.utils.tlog.secure.TlogEncrypt;

import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Holds and uploads tlog records. A record is held from enqueue until its upload succeeds: a
 * record whose kind is ready ({@code isSdkReady}) goes out at once, the others wait for a
 * {@link #flush()} when they are (server config in place, SDK initialized, network back). A record that fails to upload is kept only if it is cached; cached
 * records are also saved in a preferences file so that they survive a restart.
 * Uploads POST the record's line to {@code PCSDK.getTlogUrl()} with {@code TlogEncrypt}'s headers,
 * one at a time on a background thread.
 */
public class TlogDispatcher implements IReportQueue {

    static final TlogDispatcher INSTANCE = new TlogDispatcher();
    static final String CACHE_FILE = "pcsdk_tlog_cache";
    static final MediaType TEXT = MediaType.get("text/plain; charset=utf-8");

    /**
     * Concurrent because the sender thread removes records while synchronized callers iterate and
     * add.
     */
    final Queue<TLogRecord> held = new ConcurrentLinkedQueue<>();
    /**
     * One thread, so uploads run one at a time in submit order; daemon, so pending uploads do not
     * keep the process alive.
     */
    final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tlog-dispatcher");
        t.setDaemon(true);
        return t;
    });
    private boolean cacheLoaded;

    public static void onNetworkAvailable() {
        INSTANCE.flush();
    }

    /**
     * Drops the record when its kind already holds {@code getLimit()} records.
     */
    @Override
    public synchronized void enqueue(TLogRecord record) {
        // Loaded first, so cached records from earlier runs count toward the kind's limit.
        loadCache();
        int count = 0;
        // Counts held records of the same kind, sent or not. With a limit of 3 and 3 held, the new
        // record is dropped before it is saved or sent.
        for (TLogRecord r : held) {
            if (r.type.equals(record.type)) {
                count++;
            }
        }
        if (count >= record.type.getLimit()) {
            PGLog.d("tlog " + record.eventName + " dropped: " + record.type.getTypeName() + " holds its limit");
            return;
        }
        held.add(record);
        if (record.cache) {
            SharedPreferences prefs = prefs();
            if (prefs != null) {
                JSONObject saved = new JSONObject();
                saved.put("type", record.type.getTypeName());
                saved.put("content", record.content);
                // Keyed by the event id, so each record gets its own entry and a successful upload
                // deletes it by the same key. Only the kind name and the uploaded content are
                // saved.
                prefs.edit().putString(String.valueOf(record.id), saved.toJSONString()).apply();
            }
        }
        // A record whose kind is not ready stays held and goes out on a later flush.
        if (record.type.isSdkReady()) {
            send(record);
        }
    }

    /**
     * Uploads the held records whose kind is ready.
     */
    synchronized void flush() {
        loadCache();
        // Submits every ready record again, including ones already waiting on the sender; the
        // contains check skips any that succeeded in the meantime.
        for (TLogRecord record : held) {
            if (record.type.isSdkReady()) {
                send(record);
            }
        }
    }

    void send(TLogRecord record) {
        sender.execute(() -> {
            if (!held.contains(record)) {
                return; // an earlier upload of it succeeded
            }
            // A failed record that is not cached is dropped as well, so only cached records are
            // retried. A cached record that gets HTTP 500 stays held and stays in the file.
            if (post(record.content) || !record.cache) {
                held.remove(record);
                SharedPreferences prefs = prefs();
                if (record.cache && prefs != null) {
                    prefs.edit().remove(String.valueOf(record.id)).apply();
                }
            }
        });
    }

    /**
     * True when the tlog server took the line (HTTP 2xx); false without a tlog URL.
     */
    static boolean post(String content) {
        String url = PCSDK.getInstance().getTlogUrl();
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Request.Builder request = new Request.Builder().url(url).post(RequestBody.create(content, TEXT));
        for (Map.Entry<String, String> header : TlogEncrypt.getRequestHeader().entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        // execute blocks until the reply, so post must run off the main thread, as send arranges;
        // try-with-resources closes the response.
        try (Response response = RetrofitClient.getRetrofit().callFactory().newCall(request.build()).execute()) {
            return response.isSuccessful();
        } catch (Exception e) {
            PGLog.e("tlog upload", e);
            return false;
        }
    }

    /**
     * Adds the records cached by earlier runs, once the application is there.
     */
    private void loadCache() {
        SharedPreferences prefs = prefs();
        if (cacheLoaded || prefs == null) {
            return;
        }
        cacheLoaded = true;
        // Every key in the file is taken as an event id, because enqueue writes only keys made by
        // String.valueOf(record.id).
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            long id = Long.parseLong(entry.getKey());
            boolean known = false;
            for (TLogRecord r : held) {
                known |= r.id == id;
            }
            JSONObject saved = JSON.parseObject(String.valueOf(entry.getValue()));
            // A saved kind name that matches no current kind falls back to common, so the record
            // is still uploaded.
            TlogEvent type = TlogEvents.common;
            for (TlogEvent kind : TlogEvents.copyEvents()) {
                if (kind.getTypeName().equals(saved.getString("type"))) {
                    type = kind;
                }
            }
            if (!known) {
                // Rebuilt records have no name or parameters, only the saved content, which is all
                // that send uploads.
                TLogRecord record = new TLogRecord(id, null, Collections.emptyMap(), true, type);
                record.content = saved.getString("content");
                held.add(record);
            }
        }
    }

    private static SharedPreferences prefs() {
        Context app = PCSDK.getInstance().getApplication();
        return app == null ? null : app.getSharedPreferences(CACHE_FILE, Context.MODE_PRIVATE);
    }
}
