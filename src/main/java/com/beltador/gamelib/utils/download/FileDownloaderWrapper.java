/*
 * Each download runs as a Task kept in one map. start begins it under the map's lock, an OkHttp
 * callback streams it through transfer, and fail or end finishes it. Every subscriber of a task's
 * Flowable is an emitter in the task's list: stop sends a state and keeps the emitters open, while
 * end sends it and completes them. A call is current only while task.call still holds it, so
 * pause, delete, restart and completion all work by replacing or clearing that field, and stale
 * callbacks return silently.
 */
package com.beltador.gamelib.utils.download;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.utils.Results;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The download engine: an HTTP GET of each file into `dest + ".part"`, resumed with a Range
 * request from the part's length, renamed to `dest` when complete. Tasks are known by the game's
 * id for the life of the process. A wifi-only task started without wifi, and a task whose
 * transfer failed on the network, wait in {@link FailedTasksManager} for the network to return;
 * their callers' answers stay open, and the resumed run answers them.
 */
public class FileDownloaderWrapper extends Downloader {

    /**
     * Set once by init; volatile so that getInstance's unlocked check sees a fully built engine.
     */
    private static volatile FileDownloaderWrapper instance;

    /**
     * One OkHttp client serves all tasks, so they share its connection pool and dispatcher
     * threads.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Tasks by id. Also the lock for every task's state, its file writes and its answers.
     */
    private final Map<String, Task> tasks = new HashMap<>();

    /**
     * Creates the engine and, on every connectivity change, resumes the tasks that wait for a
     * network or for wifi (each resume checks the network itself); from then on failed wifi-only
     * tasks are kept for that. The notification channel is made here too, so that the "paused
     * without wifi" notice can show before DownloadService ever ran.
     */
    public static synchronized void init(Application application) {
        // A second init does nothing, so only one connectivity receiver is ever registered.
        if (instance != null) {
            return;
        }
        instance = new FileDownloaderWrapper();
        DownloadNotificationUtils.createNotificationChannel(application);
        // Registered on the application and not exported. Every connectivity broadcast, whether
        // connected or not, asks both queues to resume.
        ContextCompat.registerReceiver(application, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FailedTasksManager.resumeFailedTasksOfNoLimitOnUiThread();
                FailedTasksManager.resumeFailedTasksOfRequiredWifiOnUiThread();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        FailedTasksManager.setCanAddFailedTaskOfRequiredWifi(true);
    }

    /**
     * The engine made by {@link #init}, made now from PCSDK's application if init was not called.
     */
    public static FileDownloaderWrapper getInstance() {
        // The unlocked check is only a shortcut: init is synchronized and checks again, so racing
        // callers still create one engine.
        if (instance == null) {
            init(PCSDK.getInstance().getApplication());
        }
        return instance;
    }

    /**
     * OkHttp needs no service to be bound first, so the request runs at once.
     */
    @Override
    public void check(Runnable runnable) {
        runnable.run();
    }

    /**
     * Emits the task's state when it starts (or joins it if it runs already), on each change of
     * its percent, and at its end: complete, failed, paused, deleted, or paused for want of wifi.
     */
    @Override
    public Flowable<DownloadResult> download(final Download download) {
        // Each subscription calls start anew. BUFFER keeps every state for a slow subscriber
        // instead of dropping it.
        return Flowable.create(emitter -> start(download, emitter), BackpressureStrategy.BUFFER);
    }

    /**
     * Downloads all at once; each change of one emits the states of all, in the given order. An
     * entry without id, url or dest fails the whole answer.
     */
    @Override
    public Flowable<List<DownloadResult>> download(final Download[] downloads) {
        // Deferred, so the validation, the first snapshots and the starts all happen on each
        // subscription, not when the Flowable is built.
        return Flowable.defer(() -> downloadAll(downloads));
    }

    private Flowable<List<DownloadResult>> downloadAll(Download[] downloads) {
        for (Download download : downloads) {
            // All entries are checked before any of them starts, so a bad entry leaves no task
            // begun.
            if (TextUtils.isEmpty(download.getId()) || TextUtils.isEmpty(download.getUrl())
                    || TextUtils.isEmpty(download.getDest())) {
                return Flowable.error(new IllegalArgumentException("params error"));
            }
        }
        final DownloadResult[] latest = new DownloadResult[downloads.length];
        List<Flowable<DownloadResult>> parts = new ArrayList<>(downloads.length);
        for (int i = 0; i < downloads.length; i++) {
            final int index = i;
            // Seeded with a fresh, not-started snapshot, so the list has a state for every entry
            // before that entry first emits.
            latest[i] = new Task(downloads[i]).snapshot();
            parts.add(download(downloads[i]).doOnNext(result -> {
                synchronized (latest) {
                    latest[index] = result;
                }
            }));
        }
        // Every state from any entry emits a copy of the whole list. With two entries, the first
        // entry's running state gives [running, not started]. The merged answer completes only
        // when every entry's answer has completed.
        return Flowable.merge(parts).map(result -> {
            synchronized (latest) {
                return new ArrayList<>(Arrays.asList(latest));
            }
        });
    }

    @Override
    public Flowable<DownloadResult> query(final String id) {
        return Flowable.fromCallable(() -> {
            synchronized (tasks) {
                // An unknown id is answered with a not-found state, not an error.
                return stateOf(id);
            }
        });
    }

    @Override
    public Flowable<List<DownloadResult>> query(final String[] ids) {
        // A no-op action, because a query only reads states.
        return Flowable.fromCallable(() -> states(ids, task -> { }));
    }

    /**
     * A running task stops where it is (its part file stays for a resume); a waiting one is no
     * longer resumed on network return, and both are answered paused. Other states are answered
     * unchanged.
     */
    @Override
    public Flowable<List<DownloadResult>> pause(final String[] ids) {
        return Flowable.fromCallable(() -> {
            // The tasks are removed from the network-return queues first, so a later connectivity
            // broadcast does not restart them.
            FailedTasksManager.removeTasks(ids);
            return states(ids, task -> {
                // Open emitters without a running call mean a task that waits for the network or
                // for wifi. A finished task has no emitters left, so it stays as it is.
                if (task.status == DownloadResult.STATUS_RUNNING || !task.emitters.isEmpty()) {
                    end(task, DownloadResult.STATUS_PAUSED, "paused", null);
                }
            });
        });
    }

    /**
     * Stops the task and removes its file and part file; it is then answered as deleted.
     */
    @Override
    public Flowable<List<DownloadResult>> delete(final String[] ids) {
        return Flowable.fromCallable(() -> {
            FailedTasksManager.removeTasks(ids);
            return states(ids, task -> {
                // The file, the part and the byte count are cleared whatever the state, and even a
                // completed task is ended as deleted. The task stays in the map, so later queries
                // report deleted, not not-found.
                new File(task.download.getDest()).delete();
                task.part().delete();
                task.downloaded = 0;
                end(task, DownloadResult.STATUS_DELETED, "deleted", null);
            });
        });
    }

    /**
     * Under the lock: acts on each known task of the ids, then answers every id's state in order.
     */
    private List<DownloadResult> states(String[] ids, Consumer<Task> action) throws Exception {
        List<DownloadResult> list = new ArrayList<>(ids.length);
        synchronized (tasks) {
            for (String id : ids) {
                Task task = tasks.get(id);
                if (task != null) {
                    action.accept(task);
                }
                // Every id gets a state in input order, whether it is known or not.
                list.add(stateOf(id));
            }
        }
        return list;
    }

    /**
     * Caller holds the lock.
     */
    private DownloadResult stateOf(String id) {
        Task task = tasks.get(id);
        if (task != null) {
            return task.snapshot();
        }
        DownloadResult result = new DownloadResult();
        result.setCpId(id);
        result.setStatus(DownloadResult.STATUS_NOT_FOUND);
        result.setMessage("not found");
        return result;
    }

    private void start(Download download, FlowableEmitter<DownloadResult> emitter) {
        synchronized (tasks) {
            Task task = tasks.get(download.getId());
            // A second caller of a running id joins the same transfer and first receives its
            // current state. The new download's own fields are ignored.
            if (task != null && task.status == DownloadResult.STATUS_RUNNING) {
                task.emitters.add(emitter);
                emitter.onNext(task.snapshot());
                return;
            }
            Task waiting = task;
            // Any other earlier task, whether finished or waiting, is replaced by a fresh one
            // built from the new download.
            task = new Task(download);
            if (waiting != null) {
                // the callers of a task that waited for the network hear its resumed run
                task.emitters.addAll(waiting.emitters);
            }
            tasks.put(download.getId(), task);
            task.emitters.add(emitter);
            // The resume offset is the part file's current length, or 0 when no part exists yet.
            task.downloaded = task.part().length();
            if (!download.enableMobileNetwork() && !NetworkUtil.isWifiConnected(PCSDK.getInstance().getApplication())) {
                PGLog.d("[download] waiting for wifi: " + download.getId());
                FailedTasksManager.receiveFailedTaskOfRequiredWifi(download);
                // Uses stop, not end: the answers stay open until a resume after wifi returns, and
                // the task is left paused with no running call.
                stop(task, DownloadResult.STATUS_PAUSED, "waiting for wifi", null);
                return;
            }
            Request.Builder request;
            try {
                // OkHttp rejects a malformed url here with IllegalArgumentException; the task then
                // fails and ends instead of letting the exception escape.
                request = new Request.Builder().url(download.getUrl());
            } catch (IllegalArgumentException e) {
                end(task, DownloadResult.STATUS_FAILED, e.getMessage(), e);
                return;
            }
            task.status = DownloadResult.STATUS_RUNNING;
            task.message = "downloading";
            if (task.downloaded > 0) {
                // A 1000-byte part asks for "bytes=1000-", the rest of the file.
                request.header("Range", "bytes=" + task.downloaded + "-");
            }
            final Call call = client.newCall(request.build());
            task.call = call;
            // Only the subscribing caller receives this running state now. Callers carried over
            // from a waiting task hear from the first progress on.
            emitter.onNext(task.snapshot());
            final Task running = task;
            // The callbacks run on OkHttp's threads, and every path they take locks the map again
            // before it touches the task.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call c, IOException e) {
                    // A failed call counts as a network failure, so the task waits for the network
                    // to return. A call cancelled by stop also lands here, but it is stale by
                    // then.
                    fail(running, call, e, true);
                }

                @Override
                public void onResponse(Call c, Response response) {
                    // The body closes whatever happens. A read or write error in the middle of the
                    // stream also counts as a network failure.
                    try (ResponseBody body = response.body()) {
                        transfer(running, call, response, body);
                    } catch (IOException e) {
                        fail(running, call, e, true);
                    }
                }
            });
        }
    }

    private void transfer(Task task, Call call, Response response, ResponseBody body) throws IOException {
        File part = task.part();
        if (!response.isSuccessful()) {
            // 416 means the Range start lies past the end of the file, so the part is removed and
            // the next start begins at 0. Any non-2xx response ends the task as failed without
            // waiting for the network.
            if (response.code() == 416) {
                part.delete();
            }
            fail(task, call, new IOException("HTTP " + response.code()), false);
            return;
        }
        // 206 means the server honoured the Range and sends the rest, so data is appended to the
        // part. Any other success is the whole file and overwrites the part.
        boolean append = response.code() == 206;
        long length = body.contentLength();
        synchronized (tasks) {
            // The task was paused or replaced before the response arrived, so nothing is written.
            if (task.call != call) {
                return;
            }
            if (!append) {
                task.downloaded = 0;
            }
            // Total size example: with 1000 bytes kept and a 206 body of 4000, fileSize is 5000.
            // An unknown length stays -1, and no percentage can be computed.
            task.fileSize = length < 0 ? -1 : task.downloaded + length;
        }
        // The destination folder may not exist yet.
        File parent = part.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        long lastProgress = -1;
        long lastEmit = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part, append)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Each buffer is written under the lock, so a pause or a delete never interleaves
                // with a write to the part.
                synchronized (tasks) {
                    // Paused, deleted or started again: this transfer writes no more.
                    if (task.call != call) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    task.downloaded += n;
                    DownloadResult state = task.snapshot();
                    long now = SystemClock.uptimeMillis();
                    // With a known size, a state goes out whenever the progress value changes;
                    // without one, at most every 500 ms. The first chunk always emits, because
                    // lastProgress starts at -1 and lastEmit at 0.
                    if (task.fileSize > 0 ? state.getProgress() != lastProgress : now - lastEmit >= 500) {
                        lastProgress = state.getProgress();
                        lastEmit = now;
                        task.emit(state);
                    }
                }
            }
        }
        synchronized (tasks) {
            if (task.call != call) {
                return;
            }
            File dest = new File(task.download.getDest());
            // Any old file at dest is removed first so that the part can take its name.
            dest.delete();
            if (!part.renameTo(dest)) {
                throw new IOException("cannot move " + part + " to " + dest);
            }
            // Set from the bytes actually written, so a download of unknown length still reports
            // its full size.
            task.fileSize = task.downloaded;
            end(task, DownloadResult.STATUS_COMPLETE, "complete", null);
        }
    }

    /**
     * A transfer that failed on the network waits for the network to return, its answers open.
     */
    private void fail(Task task, Call call, IOException e, boolean network) {
        synchronized (tasks) {
            // A stale call, already paused, deleted or restarted, is ignored.
            if (task.call != call) {
                return;
            }
            PGLog.e("[download] failed: " + task.download.getId(), e);
            // The queue depends on the download: wifi-only tasks wait for wifi, others for any
            // network. Both kinds keep their answers open through stop.
            if (network) {
                if (task.download.enableMobileNetwork()) {
                    FailedTasksManager.receiveFailedTaskOfNoLimit(task.download);
                } else {
                    FailedTasksManager.receiveFailedTaskOfRequiredWifi(task.download);
                }
                stop(task, DownloadResult.STATUS_FAILED, e.getMessage(), e);
                return;
            }
            // HTTP errors end the task and complete its answers.
            end(task, DownloadResult.STATUS_FAILED, e.getMessage(), e);
        }
    }

    /**
     * Caller holds the lock. Stops the transfer, sends the final state and ends the answers.
     */
    private static void end(Task task, int status, String message, Throwable error) {
        stop(task, status, message, error);
        for (FlowableEmitter<DownloadResult> emitter : task.emitters) {
            emitter.onComplete();
        }
        // Cleared so that a later stop or end cannot send to completed emitters.
        task.emitters.clear();
    }

    /**
     * Caller holds the lock. Stops the transfer and sends the state; the answers stay open.
     */
    private static void stop(Task task, int status, String message, Throwable error) {
        Call call = task.call;
        // Cleared before cancel, so the cancelled call's own failure callback finds task.call
        // changed and returns.
        task.call = null;
        if (call != null) {
            call.cancel();
        }
        task.status = status;
        task.message = message;
        task.error = error;
        // Every open emitter receives the state, with any error mapped into ret and msg by
        // snapshot.
        task.emit(task.snapshot());
    }

    /**
     * The mutable state of one download; once the task is in the map, its fields are read and
     * written under the map's lock.
     */
    private static final class Task {
        final Download download;
        final List<FlowableEmitter<DownloadResult>> emitters = new ArrayList<>();
        int status = DownloadResult.STATUS_DEFAULT;
        String message = "";
        Throwable error;
        /**
         * Bytes in the part file so far; together with fileSize, this is the basis of progress.
         */
        long downloaded;
        /**
         * -1 while the total size is unknown.
         */
        long fileSize = -1;
        /**
         * The running transfer; null when none runs.
         */
        Call call;

        Task(Download download) {
            this.download = download;
        }

        File part() {
            // The part file sits beside the destination: "a/b.zip" downloads into "a/b.zip.part".
            return new File(download.getDest() + ".part");
        }

        /**
         * Sends to every open emitter; all callers hold the lock.
         */
        void emit(DownloadResult state) {
            for (FlowableEmitter<DownloadResult> emitter : emitters) {
                emitter.onNext(state);
            }
        }

        DownloadResult snapshot() {
            DownloadResult result = new DownloadResult();
            File dest = new File(download.getDest());
            result.setCpId(download.getId());
            result.setUrl(download.getUrl());
            result.setPath(dest.getAbsolutePath());
            result.setName(dest.getName());
            result.setStatus(status);
            result.setMessage(message);
            result.setDownloadedSize(downloaded);
            // An unknown size of -1 is reported as 0.
            result.setFileSize(Math.max(fileSize, 0));
            result.updateProgress();
            // With an error, Results.error replaces ret and msg: a timeout gives ret -13 and the
            // exception's message.
            return error == null ? result : Results.error(result, error);
        }
    }
}
