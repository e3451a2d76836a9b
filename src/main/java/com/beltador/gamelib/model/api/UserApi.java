/*
 * Declares the account server calls as Retrofit methods; each sends form fields and yields one
 * parsed answer carrying ret and msg. Logins answer AuthLoginResult: its nid and token are the
 * fields later sent to getRealInfo and durationReport, and its refresh_token goes to renewal. The
 * two captcha calls return Observable, while the rest return Flowable. Retrofit leaves out any
 * @Field whose value is null.
 */
package com.beltador.gamelib.model.api;

import com.beltador.gamelib.model.bean.AccountDetectResult;
import com.beltador.gamelib.model.bean.AuthLoginResult;
import com.beltador.gamelib.model.bean.BaseSvrResult;
import com.beltador.gamelib.model.bean.RenewResult;
import com.beltador.gamelib.model.bean.result.QueryRNResult;
import com.beltador.gamelib.model.bean.result.YouthResult;

import io.reactivex.Flowable;
import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Account server calls. Each is a form POST to v1/ and the method name in lower case.
 */
public interface UserApi {

    /**
     * exists tells whether the account name is taken; this call returns no tokens.
     */
    @FormUrlEncoded
    @POST("v1/detectaccount")
    Flowable<AccountDetectResult> detectAccount(@Field("account") String account);

    /**
     * pwd is sent as given; the answer's isnew and isguest say whether an account was created and
     * whether it is a guest.
     */
    @FormUrlEncoded
    @POST("v1/accountlogin")
    Flowable<AuthLoginResult> accountLogin(@Field("account") String account, @Field("pwd") String pwd);

    /**
     * Pairs with sendPhoneCode, which takes the same phone field.
     */
    @FormUrlEncoded
    @POST("v1/phonereglogin")
    Flowable<AuthLoginResult> phoneRegLogin(@Field("phone") String phone, @Field("code") String code);

    /** token: the carrier one-key login token. */
    @FormUrlEncoded
    @POST("v1/phoneautologin")
    Flowable<AuthLoginResult> phoneAutoLogin(@Field("token") String token);

    /**
     * Only sends a code; the answer is plain ret and msg.
     */
    @FormUrlEncoded
    @POST("v1/sendphonecode")
    Flowable<BaseSvrResult> sendPhoneCode(@Field("phone") String phone);

    /**
     * Only sends a code; the answer is plain ret and msg.
     */
    @FormUrlEncoded
    @POST("v1/sendemailcode")
    Flowable<BaseSvrResult> sendEmailCode(@Field("email") String email);

    /**
     * email, pwd and code go in one form; code pairs with sendEmailCode for the same email.
     */
    @FormUrlEncoded
    @POST("v1/resetemailpassword")
    Flowable<BaseSvrResult> resetEmailPassword(@Field("email") String email, @Field("pwd") String pwd,
                                               @Field("code") String code);

    /**
     * phone, pwd and code go in one form; code pairs with sendPhoneCode for the same phone.
     */
    @FormUrlEncoded
    @POST("v1/resetphonepassword")
    Flowable<BaseSvrResult> resetPhonePassword(@Field("phone") String phone, @Field("pwd") String pwd,
                                               @Field("code") String code);

    /**
     * nid and token are the pair a login answer carries; the answer's authstatus follows
     * QueryRNResult's codes.
     */
    @FormUrlEncoded
    @POST("v1/getrealinfo")
    Flowable<QueryRNResult> getRealInfo(@Field("nid") String nid, @Field("token") String token);

    /** params: the signed form of UserHelper.getAddRealInfoParams; no null values. */
    @FormUrlEncoded
    @POST("v1/addrealinfo")
    Flowable<BaseSvrResult> addRealInfo(@FieldMap Map<String, String> params);

    /**
     * Takes the refresh_token from the login answer; RenewResult carries the next one.
     */
    @FormUrlEncoded
    @POST("v1/renewal")
    Flowable<RenewResult> renewal(@Field("refresh_token") String refreshToken);

    /** Anti-addiction: the seconds played since the last report. */
    @FormUrlEncoded
    @POST("v1/durationreport")
    Flowable<YouthResult> durationReport(@Field("nid") String nid, @Field("token") String token,
                                         @Field("seconds") long seconds);

    /** The raw answer, which also goes to the captcha view as its API1 JSON. */
    @FormUrlEncoded
    @POST("v1/captchainit")
    Observable<String> captchaInit(@Field("channel") String channel, @Field("nid") String nid,
                                   @Field("account") String account, @Field("phone") String phone,
                                   @Field("extra") String extra, @Field("handle") int handle);

    /** result: the captcha view's answer fields, sent beside the others. */
    @FormUrlEncoded
    @POST("v1/captchaverify")
    Observable<BaseSvrResult> captchaVerify(@Field("channel") String channel, @Field("nid") String nid,
                                            @Field("account") String account, @Field("phone") String phone,
                                            @FieldMap Map<String, String> result, @Field("handle") int handle);
}
