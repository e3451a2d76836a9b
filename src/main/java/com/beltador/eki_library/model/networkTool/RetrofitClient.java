/*
 * Builds and holds one shared Retrofit instance for the SDK's HTTP calls. init must run before
 * create or getRetrofit, which otherwise throw IllegalStateException. Two converter factories and
 * two call-adapter factories are stacked, and Retrofit asks each in the order it was registered.
 * The string converter and the transport-error adapter therefore get first chance at every call
 * and hand the rest on to fastjson and the plain RxJava 2 adapter.
 */
package com.beltador.eki_library.model.networkTool;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.beltador.gamelib.model.bean.result.BaseResult;
import com.beltador.gamelib.utils.Results;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * The SDK's one Retrofit. Answers are parsed by fastjson, except a String answer, which is the raw
 * body (and a String body is sent as plain text). Calls run on the thread that subscribes.
 * <p>
 * A Flowable call of a result bean (a BaseResult) does not fail on a broken transport: it emits
 * that bean with ret -12 (no network) or -13 (timeout), as the dialogs read it. Other errors (HTTP
 * status, parsing) and the other reactive types (the captcha's Observables) keep onError.
 */
public class RetrofitClient {
    /**
     * Volatile, so a Retrofit built by init on one thread is seen by create on another.
     */
    private static volatile Retrofit retrofit;

    /**
     * Builds the shared Retrofit on the server at baseUrl; the interceptors are added to its
     * OkHttp client in order. A later call replaces the earlier set-up.
     */
    public static void init(String baseUrl, Interceptor... interceptors) {
        // A fresh builder is made on every call, so interceptors from an earlier init are not
        // carried over.
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        for (Interceptor interceptor : interceptors) {
            client.addInterceptor(interceptor);
        }
        // The order matters because Retrofit uses the first factory that returns non-null.
        // StringConverterFactory must precede fastjson's factory, which would otherwise also be
        // offered String. TransportErrorAdapterFactory must precede the RxJava 2 factory that it
        // reaches through nextCallAdapter.
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client.build())
                .addConverterFactory(new StringConverterFactory())
                .addConverterFactory(Retrofit2ConverterFactory.create())
                .addCallAdapterFactory(new TransportErrorAdapterFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public static Retrofit getRetrofit() {
        // The field is read once, so the null check and the return see the same instance even if
        // init runs concurrently.
        Retrofit r = retrofit;
        if (r == null) {
            throw new IllegalStateException("RetrofitClient.init has not been called");
        }
        return r;
    }

    public static <T> T create(Class<T> service) {
        return getRetrofit().create(service);
    }

    /** String answers and bodies as they are, in front of fastjson. */
    private static final class StringConverterFactory extends Converter.Factory {
        private static final MediaType TEXT = MediaType.get("text/plain; charset=UTF-8");

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // Matches String.class exactly. A null return tells Retrofit to ask the next factory,
            // fastjson.
            return type == String.class ? (Converter<ResponseBody, String>) ResponseBody::string : null;
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                              Annotation[] methodAnnotations, Retrofit retrofit) {
            // A String body is sent as text/plain in UTF-8, not as a JSON-quoted string.
            return type == String.class ? (Converter<String, RequestBody>) s -> RequestBody.create(s, TEXT) : null;
        }
    }

    /**
     * Wraps the RxJava 2 adapter: a Flowable of a result bean answers an I/O failure as that bean,
     * coded by Results.error (-12 no network, -13 timeout).
     */
    private static final class TransportErrorAdapterFactory extends CallAdapter.Factory {
        @Override
        @SuppressWarnings("unchecked")
        public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
            // Asks the factories after this one for the real adapter first, so every return type
            // this factory declines is served exactly as it would be without it.
            final CallAdapter<Object, Object> next =
                    (CallAdapter<Object, Object>) retrofit.nextCallAdapter(this, returnType, annotations);
            // A raw Flowable with no type argument, and every Observable, Single or other type,
            // passes through unchanged.
            if (getRawType(returnType) != Flowable.class || !(returnType instanceof ParameterizedType)) {
                return next;
            }
            // Example: Flowable<YouthResult> yields YouthResult. A wildcard resolves to its upper
            // bound, and a generic item type, which is not a Class, is declined.
            final Type item = getParameterUpperBound(0, (ParameterizedType) returnType);
            if (!(item instanceof Class) || !BaseResult.class.isAssignableFrom((Class<?>) item)) {
                return next;
            }
            final Class<?> bean = (Class<?>) item;
            // Only IOException is recovered. An HTTP status error or a fastjson parse error is not
            // an IOException and still reaches onError. The bean is built reflectively through a
            // no-argument constructor; if that fails, the stream fails instead of emitting.
            final Function<Throwable, Flowable<Object>> recover = t -> t instanceof IOException
                    ? Flowable.just(Results.error((BaseResult) bean.getDeclaredConstructor().newInstance(), t))
                    : Flowable.error(t);
            return new CallAdapter<Object, Object>() {
                @Override
                public Type responseType() {
                    // The response type is left unchanged, so the converters still parse into the
                    // same bean.
                    return next.responseType();
                }

                @Override
                public Object adapt(Call<Object> call) {
                    // Only the error path is altered. Items and completion pass through exactly as
                    // the RxJava 2 adapter emits them.
                    return ((Flowable<Object>) next.adapt(call)).onErrorResumeNext(recover);
                }
            };
        }
    }
}
