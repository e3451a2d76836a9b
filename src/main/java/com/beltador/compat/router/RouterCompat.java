/*
 * Keeps one global, ordered list of interceptors that PCRouter consults before its own handler
 * map. The first interceptor that claims a request ends the search.
 */
package com.beltador.compat.router;

import com.beltador.gamelib.router.interceptor.RouterCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Interceptors that {@link com.beltador.gamelib.PCRouter} asks, in the order added, before the
 * handler registered for a URL.
 */
public class RouterCompat {

    public interface Interceptor {
        /**
         * @return true when this interceptor took the request (it answers through answer or
         * PCSDK.sendCB2Unity), so no handler runs
         */
        boolean intercept(String url, String req, RouterCallback answer);
    }

    /**
     * The list is copy-on-write, so an interceptor can be added while a request is being iterated.
     * The same interceptor added twice is kept twice and asked twice.
     */
    private static final List<Interceptor> INTERCEPTORS = new CopyOnWriteArrayList<>();

    public static void addInterceptor(Interceptor interceptor) {
        INTERCEPTORS.add(interceptor);
    }

    /**
     * An empty list returns false, so PCRouter falls through to its handler map.
     */
    public static boolean intercept(String url, String req, RouterCallback answer) {
        for (Interceptor interceptor : INTERCEPTORS) {
            if (interceptor.intercept(url, req, answer)) {
                return true;
            }
        }
        return false;
    }
}
