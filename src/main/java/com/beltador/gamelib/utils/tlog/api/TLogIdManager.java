/*
 * Fans out identifier values to registered listeners. Callers register IdDispatcher instances on
 * the shared singleton, and each dispatch(type, did) call passes the pair to every dispatcher
 * currently in the queue, in registration order. The TYPE_ constants are the labels offered for
 * the type argument.
 */
package com.beltador.gamelib.utils.tlog.api;

import java.util.concurrent.ConcurrentLinkedQueue;

public class TLogIdManager {

    public static final String TYPE_GAID = "gaid";
    public static final String TYPE_IDFA = "idfa";
    public static final String TYPE_CAID = "caid";
    public static final String TYPE_OAID = "oaid";
    public static final String TYPE_ANDROID = "android";
    public static final String TYPE_FIREBASE = "firebase";
    public static final String TYPE_APPSFLYER = "appsflyer";

    public static final String TYPE_BOX = "box";

    public static final TLogIdManager INSTANCE = new TLogIdManager();

    public static TLogIdManager getInstance() {
        return INSTANCE;
    }

    /**
     * A lock-free queue, so register and unregister can run while dispatch iterates. Its weakly
     * consistent iterator may or may not include a listener added during a dispatch.
     */
    public final ConcurrentLinkedQueue<IdDispatcher> queue = new ConcurrentLinkedQueue<>();

    /**
     * Synchronized so concurrent dispatches never interleave. A listener that throws stops
     * delivery to the listeners after it.
     */
    public synchronized void dispatch(String type, String did) {
        for (IdDispatcher dispatcher : queue) {
            dispatcher.onIdReceived(type, did);
        }
    }

    public void register(IdDispatcher dispatcher) {
        queue.add(dispatcher);
    }

    public void unregister(IdDispatcher dispatcher) {
        queue.remove(dispatcher);
    }

    public interface IdDispatcher {
        void onIdReceived(String type, String did);
    }

}
