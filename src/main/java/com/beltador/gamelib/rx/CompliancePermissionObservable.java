/*
 * Wraps one call to the router's compliance permission request as an RxJava Observable that emits
 * a single Compliance parsed from the router's JSON reply and then completes. Each subscription
 * sends the permission as JSON, and a nested callback object acts both as the subscriber's
 * Disposable and as the router's result callback, so disposing it stops delivery of the reply.
 */
package com.beltador.gamelib.rx;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltador.gamelib.PCRouter;
import com.beltador.gamelib.model.bean.request.Compliance;
import com.beltador.gamelib.router.interceptor.RouterCallback;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class CompliancePermissionObservable extends Observable<Compliance> {

    public String permission;

    public CompliancePermissionObservable(String permission) {
        this.permission = permission;
    }

    public static Observable<Compliance> create(String permission) {
        return new CompliancePermissionObservable(permission);
    }

    @Override
    public void subscribeActual(Observer<? super Compliance> observer) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("permission", permission);
        // A new callback object per subscription keeps the disposed state separate for each
        // subscriber.
        RouterCallbackObserver routerCallbackObserver = new RouterCallbackObserver(observer);
        // The Disposable is handed over before the router is called, so the observer can already
        // cancel if the router answers synchronously inside the call below.
        observer.onSubscribe(routerCallbackObserver);
        PCRouter.router("papersdk://api/permission/compliancerequest", jsonObject.toJSONString(), routerCallbackObserver);
    }

    public static class RouterCallbackObserver implements Disposable, RouterCallback {

        public Observer<? super Compliance> source;

        /**
         * Set by dispose(), either by the subscriber or by this object after it has delivered a
         * result.
         */
        public boolean isDispose = false;

        public RouterCallbackObserver(Observer<? super Compliance> source) {
            this.source = source;
        }


        @Override
        public void dispose() {
            this.isDispose = true;
        }

        @Override
        public boolean isDisposed() {
            return isDispose;
        }

        @Override
        public void onRouterResult(String url, String result) {
            // A subscriber that disposed first gets nothing.
            if (isDispose) return;
            // The whole result string is parsed into one Compliance; its fields come from the JSON
            // keys that fastjson matches to the bean.
            Compliance response = JSON.parseObject(result, Compliance.class);
            source.onNext(response);
            source.onComplete();
            // Marking itself disposed after completing makes the guard above drop any further
            // result the router sends for the same request.
            dispose();
        }
    }

}
