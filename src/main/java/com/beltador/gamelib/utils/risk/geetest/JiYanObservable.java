/*
 * Wraps the Geetest slide captcha as an RxJava Observable of JiYanEvent. build calls captchaInit
 * on an IO thread; an error reply or a pass flag ends in one event, otherwise the raw reply is
 * kept in data and this observable is subscribed on the main thread. subscribeActual sets up the
 * SDK with a JiYanObserver as its listener, which feeds data to the SDK on button click, sends the
 * dialog result to captchaVerify, and turns close, success or failure into events. Without the
 * Geetest classes, one default event is emitted.
 */
package com.beltador.gamelib.utils.risk.geetest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.geetest.sdk.GT3ConfigBean;
import com.geetest.sdk.GT3ErrorBean;
import com.geetest.sdk.GT3GeetestUtils;
import com.geetest.sdk.GT3Listener;
import com.geetest.sdk.GT3LoadImageView;
import com.geetest.sdk.utils.GT3ServiceNode;
import com.beltador.eki_library.model.networkTool.RetrofitClient;
import com.beltador.gamelib.model.api.UserApi;
import com.beltador.gamelib.model.bean.BaseSvrResult;
import com.beltador.gamelib.model.bean.result.CaptchaInitResult;
import com.beltador.gamelib.model.event.JiYanEvent;
import com.beltador.gamelib.utils.Results;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JiYanObservable extends Observable<JiYanEvent> {

    public static Builder builder(Context context) {
        return new Builder(context);
    }


    /**
     * Collects the request fields; channel defaults to CHANNEL and handle to 0 unless set, and
     * each setter returns the builder for chaining.
     */
    public static class Builder {

        public static final String CHANNEL = "3";
        public final Context context;

        public String channel = CHANNEL;
        public String nid;
        public String account;
        public String phone;
        public String extra;
        public int handle;
        public String data;

        /**
         * The constructor copies the fields, so setter calls after build do not change an
         * observable already built.
         */
        public Observable<JiYanEvent> build() {
            return new JiYanObservable(this).create();
        }

        private Builder(Context context) {
            this.context = context;
        }
        
        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }


        public Builder setNid(String nid) {
            this.nid = nid;
            return this;
        }

        public Builder setAccount(String account) {
            this.account = account;
            return this;
        }

        public Builder setPhone(String phone) {
            this.phone = phone;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setExtra(String extra) {
            this.extra = extra;
            return this;
        }

        public Builder setHandle(int handle) {
            this.handle = handle;
            return this;
        }

    }

    public Context context;
    public final String channel;
    public final String nid;
    public final String account;
    public final String phone;
    /**
     * Overwritten by handleCaptchaInit with the raw captchaInit reply, which onButtonClick parses
     * as the SDK's first API JSON.
     */
    public String data;
    public final String extra;
    public final int handle;

    public GT3GeetestUtils utils;
    public GT3ConfigBean bean;

    private JiYanObservable(Builder builder) {
        this.context = builder.context;
        this.channel = builder.channel;
        this.nid = builder.nid;
        this.account = builder.account;
        this.phone = builder.phone;
        this.extra = builder.extra;
        this.handle = builder.handle;
        this.data = builder.data;
    }

    /**
     * An error result is copied into one event, and a pass flag yields one empty event. Otherwise
     * the reply is kept in data and this observable itself is returned, so the next subscription
     * runs the Geetest flow on the main thread.
     */
    private ObservableSource handleCaptchaInit(String response) {
        CaptchaInitResult result = JSON.parseObject(response, CaptchaInitResult.class);
        if (Results.isError(result)) {
            JiYanEvent error = new JiYanEvent();
            Results.assign(error, result);
            return Observable.just(error);
        }

        if (result.pass) {
            return Observable.just(new JiYanEvent());
        }

        // Must be stored before returning, because onButtonClick reads it later in that flow.
        data = response;
        return subscribeOn(AndroidSchedulers.mainThread());
    }

    private Observable<JiYanEvent> create() {
        // Without the SDK on the classpath, the captcha step is skipped with a single default
        // event.
        if (!JiYanUtil.hasGeetestEnv()) {
            return Observable.just(new JiYanEvent());
        }

        // The reply is observed on the main thread, so handleCaptchaInit and the SDK flow it leads
        // to run there.
        return RetrofitClient.create(UserApi.class)
                .captchaInit(channel, nid, account, phone, extra, handle)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(this::handleCaptchaInit);
    }

    @Override
    public void subscribeActual(Observer<? super JiYanEvent> observer) {
        // A new SDK helper and config are made for each subscription, with 5000 ms for both
        // timeouts, the China node, a 48 by 48 loading view and no close on outside touch.
        utils = new GT3GeetestUtils(context);
        bean = new GT3ConfigBean();

        bean.setPattern(1);
        bean.setLang(null);
        bean.setCanceledOnTouchOutside(false);
        bean.setTimeout(5000);
        bean.setWebviewTimeout(5000);
        bean.setGt3ServiceNode(GT3ServiceNode.NODE_CHINA);
        GT3LoadImageView view = new GT3LoadImageView(context);
        view.setLoadViewWidth(48);
        view.setLoadViewHeight(48);
        bean.setLoadImageView(view);

        JiYanObserver jiYanObserver = new JiYanObserver(this, observer, utils, bean);

        // The listener is set before init so that every SDK callback reaches jiYanObserver.
        bean.setListener(jiYanObserver);
        utils.init(bean);

        // The subscriber gets its Disposable before the flow starts, so it can dispose before any
        // callback arrives.
        observer.onSubscribe(jiYanObserver);

        utils.startCustomFlow();
    }


    /**
     * Serves as both the Geetest listener and the Disposable given to the subscriber. Each outcome
     * is an onNext, a failed verify request goes to onError, and onComplete is never called here.
     */
    public static class JiYanObserver extends GT3Listener implements Disposable {

        /**
         * Main-looper handler; dispose uses it so the SDK is torn down on the UI thread, whichever
         * thread disposes.
         */
        public static final Handler H = new Handler(Looper.getMainLooper());

        public static void uiThread(Runnable task) {
            H.post(task);
        }


        public static void uiThread(Runnable task, long delayMillis) {
            H.postDelayed(task, delayMillis);
        }

        /**
         * Holds the last non-success verify reply so onFailed can report the server's result
         * instead of the SDK error.
         */
        public BaseSvrResult captchaVerifyResult;

        public CompositeDisposable disposable = new CompositeDisposable();
        public final JiYanObservable param;
        public final Observer<? super JiYanEvent> observer;
        public final GT3GeetestUtils utils;
        public final GT3ConfigBean bean;

        public JiYanObserver(
                JiYanObservable param,
                Observer<? super JiYanEvent> observer,
                GT3GeetestUtils utils,
                GT3ConfigBean bean) {
            this.param = param;
            this.observer = observer;
            this.utils = utils;
            this.bean = bean;
        }

        /**
         * The flag is set first so that callbacks arriving later emit nothing; then the SDK is
         * torn down on the main thread and any pending verify requests are cancelled.
         */
        @Override
        public void dispose() {
            isDisposed = true;

            uiThread(utils::destory);

            disposable.dispose();
        }

        public boolean isDisposed = false;

        @Override
        public boolean isDisposed() {
            return isDisposed;
        }

        /**************************************************************************
         ***                         GT3GeetestUtils Callback                   ***
         **************************************************************************/

        @Override
        public void onReceiveCaptchaCode(int i) {
        }

        @Override
        public void onStatistics(String form) {

        }

        @Override
        public void onDialogReady(String s) {
            super.onDialogReady(s);
        }

        /**
         * Closing becomes an error event with code -1, e.g. "closed, num=1" for i = 1.
         */
        @Override
        public void onClosed(int i) {
            if (!isDisposed()) {
                observer.onNext(Results.error(new JiYanEvent(), -1, "closed, num=" + i));
            }
        }

        @Override
        public void onSuccess(String s) {
            if (!isDisposed()) {
                observer.onNext(Results.success(new JiYanEvent(), "success"));
            }
        }

        /**
         * A server rejection stored by handleVerifyResult takes precedence; otherwise the SDK's
         * own error text is reported with code -1.
         */
        @Override
        public void onFailed(GT3ErrorBean errorBean) {
            if (!isDisposed()) {
                // 判断是否是业务错误
                if (captchaVerifyResult != null) {
                    observer.onNext(Results.assign(new JiYanEvent(), captchaVerifyResult));
                } else {
                    observer.onNext(Results.error(new JiYanEvent(), -1, errorBean.toString()));
                }
            }
        }

        /**
         * 点击滑动验证的按钮
         */
        @Override
        public void onButtonClick() {
            // The stored reply becomes the SDK's first API JSON before getGeetest is called; if
            // the reply is not valid JSON, the exception is swallowed and null is passed.
            JSONObject param = null;

            try {
                param = new JSONObject(this.param.data);
            } catch (JSONException e) {


            }

            bean.setApi1Json(param);
            utils.getGeetest();
        }

        /**
         * A success result shows the success dialog; any other result is kept for onFailed, and
         * then the failure dialog is shown.
         */
        private void handleVerifyResult(BaseSvrResult result) {
            if (Results.isSuccess(result)) {
                utils.showSuccessDialog();
            } else {
                captchaVerifyResult = result;
                utils.showFailedDialog();
            }
        }

        @Override
        public void onDialogResult(String result) {
            // Flattens the SDK's JSON result to string values and drops null entries, e.g.
            // {"a":1,"b":null} becomes a=1.
            com.alibaba.fastjson.JSONObject param = JSON.parseObject(result);
            Map<String, String> map = new HashMap<>();
            for (String key : param.keySet()) {
                Object value = param.get(key);
                if (value != null) {
                    map.put(key, value.toString());
                }
            }

            // Cleared so that a rejection from an earlier attempt is not reported for this one.
            captchaVerifyResult = null;

            // Reuses the same channel, nid, account, phone and handle as captchaInit, and handles
            // the result on the main thread, where the SDK dialogs are shown.
            Disposable d = RetrofitClient.create(UserApi.class)
                    .captchaVerify(
                            this.param.channel,
                            this.param.nid,
                            this.param.account,
                            this.param.phone,
                            map,
                            this.param.handle)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            this::handleVerifyResult,
                            observer::onError);
            // Tracked so that dispose cancels the request if it is still running.
            disposable.add(d);
        }
    }
}
