/*
 * Bridges JSON requests from the Unity side to a download backend and sends each outcome back
 * through PCSDK.sendCB2Unity under the url key the caller supplied. Every static entry point
 * parses its args and answers bad input at once with error code -4. Otherwise it gets the backend
 * from create, which always returns the FileDownloaderWrapper singleton. Work starts only inside
 * the Runnable handed to check, and each Flowable is both subscribed and observed on RxJava's
 * single shared thread. Download is the JSON-mapped task description passed to the backend.
 */
package com.beltador.gamelib.utils.download;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.constant.JsonParams;
import com.beltador.gamelib.model.bean.result.BaseResult;
import com.beltador.gamelib.utils.Results;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

/**
 * The static entry points depend only on the abstract members declared below, so a backend has to
 * supply check plus the seven Flowable operations.
 */
public abstract class Downloader {

    /**
     * The context argument is not used: every call yields the same FileDownloaderWrapper instance,
     * so any state that wrapper keeps is shared by all requests.
     */
    public static Downloader create(Context context) {
        return FileDownloaderWrapper.getInstance();
    }

    /**
     * Forwards the application to FileDownloaderWrapper.init; none of the static entry points
     * below call it themselves.
     */
    public static void init(Application application) {
        FileDownloaderWrapper.init(application);
    }

    /**
     * Accepts only NETWORK_WIFI (0) and NETWORK_MOBILE (1). Any other value, for example 2, is
     * unsupported, and the entry points reply with the message "unsupported mobileNetwork:2".
     */
    public static boolean unsupportedNetworkType(int type) {
        return type != Download.NETWORK_WIFI
                && type != Download.NETWORK_MOBILE;
    }

    public Downloader() {
        super();
    }

    /**
     * Starts one download described by the args JSON, which must carry a non-empty id, url and
     * dest. A missing mobileNetwork keeps the field default NETWORK_WIFI, so a single download is
     * limited to Wi-Fi unless 1 is sent. Every item the Flowable emits is sent as its own
     * callback, and a failure is wrapped by Results.error into a fresh DownloadResult.
     */
    public static void downloadFile(final String url, String args) {
        final Download download = JSON.parseObject(args, Download.class);
        if (download == null
                || TextUtils.isEmpty(download.id)
                || TextUtils.isEmpty(download.url)
                || TextUtils.isEmpty(download.dest)
        ) {
            PCSDK.getInstance().sendCB2Unity(url, Results.defaultError(-4, "params error"));
            return;
        }
        if (download != null
                && unsupportedNetworkType(download.getMobileNetwork())) {
            PCSDK.getInstance().sendCB2Unity(url, Results.defaultError(-4, String.format(
                    "unsupported %s:%d",
                    Download.PROP_MOBILE_NETWORK, download.getMobileNetwork()
            )));
            return;
        }

        final Downloader downloader = create(PCSDK.getInstance().getContext());
        // The subscription is deferred into check's Runnable, so nothing starts until the backend
        // runs it; if it never does, no callback reaches the caller.
        downloader.check(new Runnable() {
            @Override
            public void run() {
                // subscribeOn and observeOn both use Schedulers.single, so the work is started and
                // its results are delivered on one shared RxJava thread, one callback at a time.
                downloader.download(download)
                        .subscribeOn(Schedulers.single())
                        .observeOn(Schedulers.single())
                        .subscribe(new Consumer<DownloadResult>() {
                            @Override
                            public void accept(@io.reactivex.annotations.NonNull DownloadResult fileInfo)
                                    throws Exception {
                                PCSDK.getInstance().sendCB2Unity(url, fileInfo);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(@io.reactivex.annotations.NonNull Throwable throwable)
                                    throws Exception {
                                PCSDK.getInstance().sendCB2Unity(url, Results.error(new DownloadResult(), throwable));
                            }
                        });
            }
        });
    }

    /**
     * Starts a batch from args that hold a "list" array of downloads and one batch-wide
     * mobileNetwork. Unlike downloadFile, a missing or non-numeric value falls back to
     * NETWORK_MOBILE. For example, "abc" makes parseInt throw, the catch keeps 1, and the whole
     * batch may use mobile data.
     */
    public static void downloadFiles(final String url, String args) {
        final JsonParams params = JsonParams.of(args);
        int mobileNetwork = Download.NETWORK_MOBILE;
        try {
            mobileNetwork = Integer.parseInt(params.getString(Download.PROP_MOBILE_NETWORK));
        } catch (Exception e) {
            // IGNORE
        }
        if (unsupportedNetworkType(mobileNetwork)) {
            // This error carries an empty "list" field, matching the shape of the success reply;
            // the "list is null" error below sends no list field.
            PCSDK.getInstance().sendCB2Unity(url, Results.defaultError(-4, String.format(
                    "unsupported %s:%d",
                    Download.PROP_MOBILE_NETWORK, mobileNetwork
            )).toJson("list", Collections.emptyList()));
            return;
        }
        final Download[] downloads = JSON.parseObject(params.getString("list"), Download[].class);
        if (downloads == null || downloads.length == 0) {
            PCSDK.getInstance().sendCB2Unity(url, Results.defaultError(-4, "list is null"));
            return;
        }
        final int defaultMobileNetwork = mobileNetwork;
        // The batch value overwrites any per-item mobileNetwork that was parsed, so every task in
        // one call follows the same network rule.
        for (Download download : downloads) {
            download.setMobileNetwork(defaultMobileNetwork);
        }
        final Downloader downloader = create(PCSDK.getInstance().getContext());
        downloader.check(new Runnable() {
            @Override
            public void run() {
                downloader.download(downloads)
                        .subscribeOn(Schedulers.single())
                        .observeOn(Schedulers.single())
                        .subscribe(new Consumer<List<? extends DownloadResult>>() {
                            @Override
                            public void accept(@io.reactivex.annotations.NonNull List<? extends DownloadResult> list)
                                    throws Exception {
                                // Each list the backend emits is wrapped in a success result under
                                // the "list" key.
                                PCSDK.getInstance().sendCB2Unity(url, Results.success().toJson("list", list));
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(@io.reactivex.annotations.NonNull Throwable throwable)
                                    throws Exception {
                                // On failure the error is wrapped in a plain BaseResult with an
                                // empty list, so no per-item results reach the caller.
                                PCSDK.getInstance().sendCB2Unity(url, Results.error(new BaseResult(), throwable).toJson("list", Collections.emptyList()));
                            }
                        });
            }
        });
    }

    /**
     * Looks up one task by the "id" field of args. Unlike the batch methods, it reads args
     * directly with fastjson rather than through JsonParams.
     */
    public static void queryFile(final String url, String args) {
        final String id = JSON.parseObject(args).getString(Download.PROP_ID);
        if (TextUtils.isEmpty(id)) {
            PCSDK.getInstance().sendCB2Unity(url, Results.defaultError(-4, "id is null"));
            return;
        }
        final Downloader downloader = create(PCSDK.getInstance().getContext());
        downloader.check(new Runnable() {
            @Override
            public void run() {
                downloader.query(id)
                        .subscribeOn(Schedulers.single())
                        .observeOn(Schedulers.single())
                        .subscribe(new Consumer<DownloadResult>() {
                            @Override
                            public void accept(@io.reactivex.annotations.NonNull DownloadResult fileInfo)
                                    throws Exception {
                                PCSDK.getInstance().sendCB2Unity(url, fileInfo);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(@io.reactivex.annotations.NonNull Throwable throwable)
                                    throws Exception {
                                PCSDK.getInstance().sendCB2Unity(url, Results.error(new DownloadResult(), throwable));
                            }
                        });
            }
        });
    }

    /**
     * queryFiles, pause and delete share one shape. Args must hold a non-empty "list" of id
     * strings, the backend returns one list of results for all of them, and an error reply carries
     * code -4 or an empty list.
     */
    public static void queryFiles(final String url, String args) {
        final JsonParams params = JsonParams.of(args);
        final String[] ids = JSON.parseObject(params.getString("list"), String[].class);
        if (ids == null || ids.length == 0) {
            PCSDK.getInstance().sendCB2Unity(url, Results.defaultError(-4, "list is null"));
            return;
        }
        final Downloader downloader = create(PCSDK.getInstance().getContext());
        downloader.check(new Runnable() {
            @Override
            public void run() {
                downloader.query(ids)
                        .subscribeOn(Schedulers.single())
                        .observeOn(Schedulers.single())
                        .subscribe(new Consumer<List<? extends DownloadResult>>() {
                            @Override
                            public void accept(@io.reactivex.annotations.NonNull List<? extends DownloadResult> list)
                                    throws Exception {
                                PCSDK.getInstance().sendCB2Unity(url, Results.success().toJson("list", list));
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(@io.reactivex.annotations.NonNull Throwable throwable)
                                    throws Exception {
                                PCSDK.getInstance().sendCB2Unity(url, Results.error(new BaseResult(), throwable).toJson("list", Collections.emptyList()));
                            }
                        });
            }
        });
    }

    /**
     * Asks the backend to pause the listed ids; its validation and reply format match queryFiles.
     */
    public static void pause(final String url, String args) {
        final JsonParams params = JsonParams.of(args);
        final String[] ids = JSON.parseObject(params.getString("list"), String[].class);
        if (ids == null || ids.length == 0) {
            PCSDK.getInstance().sendCB2Unity(url, Results.defaultError(-4, "list is null"));
            return;
        }
        final Downloader downloader = create(PCSDK.getInstance().getContext());
        downloader.check(new Runnable() {
            @Override
            public void run() {
                downloader.pause(ids)
                        .subscribeOn(Schedulers.single())
                        .observeOn(Schedulers.single())
                        .subscribe(new Consumer<List<? extends DownloadResult>>() {
                            @Override
                            public void accept(@io.reactivex.annotations.NonNull List<? extends DownloadResult> list)
                                    throws Exception {
                                PCSDK.getInstance().sendCB2Unity(url, Results.success().toJson("list", list));
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(@io.reactivex.annotations.NonNull Throwable throwable)
                                    throws Exception {
                                PCSDK.getInstance().sendCB2Unity(url, Results.error(new BaseResult(), throwable).toJson("list", Collections.emptyList()));
                            }
                        });
            }
        });
    }

    /**
     * Asks the backend to delete the listed ids; its validation and reply format match queryFiles.
     */
    public static void delete(final String url, String args) {
        final JsonParams params = JsonParams.of(args);
        final String[] ids = JSON.parseObject(params.getString("list"), String[].class);
        if (ids == null || ids.length == 0) {
            PCSDK.getInstance().sendCB2Unity(url, Results.defaultError(-4, "list is null"));
            return;
        }
        final Downloader downloader = create(PCSDK.getInstance().getContext());
        downloader.check(new Runnable() {
            @Override
            public void run() {
                downloader.delete(ids)
                        .subscribeOn(Schedulers.single())
                        .observeOn(Schedulers.single())
                        .subscribe(new Consumer<List<? extends DownloadResult>>() {
                            @Override
                            public void accept(@io.reactivex.annotations.NonNull List<? extends DownloadResult> list)
                                    throws Exception {
                                PCSDK.getInstance().sendCB2Unity(url, Results.success().toJson("list", list));
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(@io.reactivex.annotations.NonNull Throwable throwable)
                                    throws Exception {
                                PCSDK.getInstance().sendCB2Unity(url, Results.error(new BaseResult(), throwable).toJson("list", Collections.emptyList()));
                            }
                        });
            }
        });
    }

    /**
     * Every static entry point starts its subscription only from inside the Runnable passed here,
     * so an implementation that never runs it leaves the request unanswered.
     */
    public abstract void check(Runnable runnable);

    public abstract Flowable<DownloadResult> download(Download download);

    /**
     * The batch variants emit whole lists of results rather than one result per task, which is why
     * the callers wrap each emission under "list".
     */
    public abstract Flowable<? extends List<? extends DownloadResult>> download(Download[] downloads);

    public abstract Flowable<DownloadResult> query(String id);

    public abstract Flowable<? extends List<? extends DownloadResult>> query(String[] ids);

    public abstract Flowable<? extends List<? extends DownloadResult>> pause(String[] ids);

    public abstract Flowable<? extends List<? extends DownloadResult>> delete(String[] ids);

    /**
     * JSON-mapped task description. The id keys the task for query, pause, delete and the
     * failed-task lists, and url and dest are copied straight from the JSON. The PROP_ names are
     * the JSON keys, which the outer class also uses to read args and build messages.
     */
    public static class Download {

        private static final String PROP_ID = "id";
        private static final String PROP_DEST = "dest";
        private static final String PROP_URL = "url";
        private static final String PROP_MOBILE_NETWORK = "mobileNetwork";
        
        /**
         * These are the only mobileNetwork values that unsupportedNetworkType lets through.
         */
        public static final int NETWORK_WIFI = 0;
        public static final int NETWORK_MOBILE = 1;

        @JSONField(name = PROP_ID)
        public String id;
        @JSONField(name = PROP_DEST)
        public String dest;
        @JSONField(name = PROP_URL)
        public String url;
        @JSONField(name = PROP_MOBILE_NETWORK)
        public int mobileNetwork = NETWORK_WIFI;

        public Download() {
            super();
        }

        public Download(String id, String url, String dest) {
            this.id = id;
            this.url = url;
            this.dest = dest;
        }

        /**
         * Returns true only for 1; it returns false for the default 0 and for any other value.
         */
        public boolean enableMobileNetwork() {
            return NETWORK_MOBILE == mobileNetwork;
        }

        public String getDest() {
            return dest;
        }

        public String getId() {
            return id;
        }

        public int getMobileNetwork() {
            return mobileNetwork;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Each setter returns this so calls can be chained, e.g. new
         * Download().setId(a).setUrl(b).
         */
        public Download setDest(String dest) {
            this.dest = dest;
            return this;
        }

        public Download setId(String id) {
            this.id = id;
            return this;
        }

        public Download setMobileNetwork(int mobileNetwork) {
            this.mobileNetwork = mobileNetwork;
            return this;
        }

        public Download setUrl(String url) {
            this.url = url;
            return this;
        }
        
    }

}
