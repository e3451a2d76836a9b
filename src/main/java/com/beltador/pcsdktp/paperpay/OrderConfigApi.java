/*
 * Retrofit interface for two server calls: a GET for the pay-way configuration and a form-encoded
 * POST that places an order. Both return RxJava Flowables, so no request is sent until they are
 * subscribed, as PayOrder.order does through SimpleRequestPoster.
 */
package com.beltador.pcsdktp.paperpay;

import com.beltador.gamelib.model.bean.BaseSvrResult;
import com.beltador.gamelib.model.bean.OrderInfo;

import io.reactivex.Flowable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The pay ways offered to the player in the pay dialog, and the server's order of a payment.
 */
public interface OrderConfigApi {

    /**
     * Relative path, resolved against the base URL of the Retrofit client that creates this
     * interface.
     */
    @GET("v1/payconfig")
    Flowable<PayWayConfig> getConfig();

    /** Orders a payment of the logged-in account; payData is the PayData as JSON. */
    @FormUrlEncoded
    @POST("v1/order")
    Flowable<OrderResult> order(@Field("nid") String nid, @Field("token") String token,
                                @Field("chargetype") String chargeType, @Field("paydata") String payData);

    /** The answer to {@link #order}: the order, on success. */
    class OrderResult extends BaseSvrResult {
        /**
         * PayOrder.order treats a success answer without this field as an order error.
         */
        public OrderInfo orderinfo;
    }
}
