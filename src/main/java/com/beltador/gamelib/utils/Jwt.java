/*
 * Splits a dot-separated token into three segments, base64url-decodes the first two into text and
 * keeps the third as it is. upgradeRefreshToken builds on parse: when subscribed, it maps the
 * decoded payload JSON onto JwtPayload and compares the exp claim with the current time plus a
 * renewal window from the stored client config. A token inside that window is passed to
 * UserApi.renewal, and any other token comes back unchanged inside a success result without a
 * request.
 */
package com.beltador.gamelib.utils;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.beltador.eki_library.log.PGLog;
import com.beltador.eki_library.model.networkTool.RetrofitClient;
import com.beltador.gamelib.PCPrefer;
import com.beltador.gamelib.exception.FormatException;
import com.beltador.gamelib.model.api.UserApi;
import com.beltador.gamelib.model.bean.ConfigResult;
import com.beltador.gamelib.model.bean.RenewResult;
import com.beltador.gamelib.model.bean.ServerConfig;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.functions.Function;

import org.reactivestreams.Publisher;

import java.util.concurrent.TimeUnit;

/**
 * JWT : "Json Web Token" (JWT), is a compact, URL-safe means of representing claims to be transferred between two parties.
 * <br /> stands for head , payload and signature.
 * <br /> head and payload are Base64 decoded, signature is kept as is.
 * <br /> header.payload.signature
 */
public class Jwt {
    /**
     * Holds the decoded text of the first segment; payload likewise holds decoded text, while
     * signature keeps the raw encoded third segment.
     */
    public final String head;
    public final String payload;
    public final String signature;

    public Jwt(String head, String payload, String signature) {
        this.head = head;
        this.payload = payload;
        this.signature = signature;
    }

    /**
     * base64 decode.
     */
    public static String decode(String data) {
        // Uses Base64.URL_SAFE (JWT parts are base64url) and the platform default charset. The
        // signature segment never passes through here.
        return new String(Base64.decode(data, Base64.URL_SAFE));
    }

    /**
     * parse the token , just split 3 elements.
     */
    public static Jwt parse(String token) {
        // The argument is a regex, so the dot is escaped. String.split drops trailing empty
        // strings, so a token ending in a dot such as "a.b." yields two parts and fails the length
        // check.
        final String[] split = token.split("\\.");
        if (split.length != 3)
            throw new FormatException("不是 JWT 格式数据: " + token);
        return new Jwt(decode(split[0]), decode(split[1]), split[2]);
    }

    /**
     * renewal
     */
    public static Flowable<RenewResult> upgradeRefreshToken(final String refreshToken) {
        // All work happens per subscription, so the clock is read at subscribe time. A parse or
        // JSON failure thrown inside this block reaches the subscriber as onError rather than
        // escaping the call.
        return Flowable.create((FlowableEmitter<String> emitter) -> {
            long now = System.currentTimeMillis() / 1000;
            final JwtPayload jwtPayload = JSON.parseObject(parse(refreshToken).payload, JwtPayload.class);
            final ConfigResult clientConfig = PCPrefer.getClientConfig();
            ServerConfig config = null;
            if (clientConfig != null) {
                config = clientConfig.getConfig();
            }
            if (config == null) {
                PGLog.d("renewal: ServerConfig=null");
                // A default-constructed ServerConfig supplies the countdown when no config was
                // stored.
                config = new ServerConfig();
            }
            // Seconds left before the renewal window opens. Example: exp 1,000,000, countdown 24 h
            // (86,400 s) and now 900,000 give 13,600, so there is no renewal; at now 920,000 it
            // gives -6,400 and renewal starts. A diff of exactly 0 also renews.
            final long diff = jwtPayload.expirationTime - TimeUnit.HOURS.toSeconds(config.getRefreshTokenCountdown()) - now;
            PGLog.d(String.format("renewal:     exp   %20s", jwtPayload.expirationTime));
            PGLog.d(String.format("renewal: refresh  -%20s(%dh)", TimeUnit.HOURS.toSeconds(config.getRefreshTokenCountdown()), config.getRefreshTokenCountdown()));
            PGLog.d(String.format("renewal:  client  -%20s", System.currentTimeMillis() / 1000));
            PGLog.d(String.format("renewal:          ---------------------"));
            PGLog.d(String.format("renewal:          =%20s", diff));
            // The empty string selects the keep-as-is branch below; a token that passed parse
            // can't be empty, because parse needs three segments.
            emitter.onNext((diff > 0) ? "" : refreshToken);
            emitter.onComplete();
        }, BackpressureStrategy.BUFFER)
                .concatMap((Function<String, Publisher<RenewResult>>) s -> {
                    if (!s.isEmpty()) {  /*renewal*/
                        final UserApi userApi = RetrofitClient.create(UserApi.class);
                        return userApi.renewal(s);
                    } else {  /*returns original*/
                        final RenewResult success = Results.success(new RenewResult());
                        success.setRefreshToken(refreshToken);
                        return Flowable.just(success);
                    }
                });
    }

    public String getHead() {
        return head;
    }

    public String getPayload() {
        return payload;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Target of the fastjson mapping in upgradeRefreshToken, where only expirationTime is read;
     * each JSONField name binds a short claim key to its field.
     */
    public static class JwtPayload {

        @JSONField(name = "jti")
        public String jwtId;
        @JSONField(name = "aud")
        public String audience;
        @JSONField(name = "exp")
        public long expirationTime;
        @JSONField(name = "iat")
        public long issuedAt;
        @JSONField(name = "kid")
        public int keyId;
        @JSONField(name = "sub")
        public String subject;
        @JSONField(name = "platform")
        public int platform;
        @JSONField(name = "sign")
        public String signature;
    }
}
