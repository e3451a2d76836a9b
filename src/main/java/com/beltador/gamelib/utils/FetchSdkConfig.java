/*
 * Fetches the SDK configuration from the server through a retrying state machine and reports each
 * state to an optional listener. start(listener) replaces any earlier run: it disposes the pending
 * request, tags and interrupts a still-alive previous thread, and launches a thread that resets
 * eventId, status and retry before entering FETCH. Request results drive the private start(Status,
 * Object). Success goes to SUCCESS and then FINISH. A failure goes to CD, which retries at once
 * the first time, then after waits of up to 20 seconds that cleanCd can cut short, and after ten
 * retries goes to FAILED and then FINISH.
 */
package com.beltador.gamelib.utils;

import com.alibaba.fastjson.JSON;
import com.beltador.eki_library.log.PGLog;
import com.beltador.eki_library.model.networkTool.RetrofitClient;
import com.beltador.gamelib.model.api.ServerConfigApi;
import com.beltador.gamelib.model.bean.ConfigResult;
import com.zy.wqmt.DataCollector;
import com.zy.wqmt.TLogRecord;
import com.zy.wqmt.TlogEvent;

import io.reactivex.disposables.Disposable;

import java.util.Formatter;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class FetchSdkConfig {

  public interface OnFetchListener {

    void onEvent(Status status, Object data);

  }

  /**
   * Each constant's types list the data classes it carries; match returns the data only when it is
   * an instance of one of them.
   */
  public enum Status {
    FETCH,
    CD(ConfigResult.class, Throwable.class),
    SUCCESS(ConfigResult.class),
    FAILED(Throwable.class),
    FINISH(ConfigResult.class, Throwable.class),
    ORIGIN(Object[].class);

    public final Class<?>[] types;

    Status(Class<?>... types) {
      this.types = types;
    }

    public <T> T match(Object data) {
      // Constants declared without arguments get an empty array rather than null, so FETCH.match
      // returns null for any data.
      if (types == null) {
        return null;
      }
      if (data == null) {
        return null;
      }
      for (Class<?> type : types) {
        if (type.isInstance(data)) {
          // Unchecked cast: for example, FAILED.match(configResult) gives null, while
          // FAILED.match(exception) returns the exception.
          return (T) data;
        }
      }
      return null;
    }
  }

  public static final String INIT = "init";
  public static final String RETRY = "reloadClientCfg";
  public static final String SUCCESS = "success";
  public static final int INT_THREAD = 0x1;
  /**
   * Value that each new fetch thread records for itself in map when it starts.
   */
  public static final int INT_CD = 0;
  public static final FetchSdkConfig CONFIG = new FetchSdkConfig();
  /**
   * The current request's subscription, kept so that a new start can cancel it.
   */
  public volatile Disposable disposable;
  public volatile long eventId;
  /**
   * Null after a reset; once it is FINISH, the private start stops making transitions.
   */
  public volatile Status status;
  public volatile OnFetchListener onFetchListener;
  public volatile Thread runningThread;
  /**
   * Retries already made in the current run; tlog also reports it as seqId.
   */
  public final AtomicInteger retry = new AtomicInteger();
  public final Object FLOW_LOCK = new Object();
  /**
   * LOCK and CONDITION serve only the cooldown wait and cleanCd.
   */
  public final ReentrantLock LOCK = new ReentrantLock();
  public final Condition CONDITION = LOCK.newCondition();
  // INT_THREAD marks a thread that was interrupted because a newer fetch replaced it
  public final ConcurrentHashMap<Thread, Integer> map = new ConcurrentHashMap<>();
  /**
   * Seconds per cooldown wait.
   */
  public static final int COOL_DOWN = 20;
  public static final int MAX_RETRY_COUNT = 10;

  public static FetchSdkConfig getInstance() {
    return CONFIG;
  }

  public static void log(String format, Object... args) {
    // For example, log("%s, retry=%d", Status.FETCH, 0) logs "FetchSdkConfig FETCH, retry=0".
    PGLog.d("FetchSdkConfig " + new Formatter().format(format, args).toString());
  }

  private void handleError(Throwable t) {
    start(Status.CD, t);
  }

  private void reportLog(Object result) {
    if (result instanceof ConfigResult) {
      ConfigResult res = (ConfigResult) result;
      // Only failures are recorded: an unsuccessful ConfigResult or a Throwable's message.
      if (!Results.isSuccess(res)) {
        tlog(RETRY, "fail", Results
            .basicJson(res));
      }
    } else if (result instanceof Throwable) {
      tlog(RETRY, "fail", ((Throwable) result)
          .getMessage());
    }
  }

  private void beginFetch() {
    // Tagged INT_CD, an interrupt during this thread's cooldown ends the run only if startInternal
    // has since retagged the thread INT_THREAD.
    map.put(Thread.currentThread(), INT_CD);
    synchronized (FLOW_LOCK) {
      // Each run gets a fresh event ID that groups its tlog records.
      eventId = DataCollector.createEventId();
      status = null;
      retry.set(0);
      start(Status.FETCH, null);
    }
  }

  public static void start() {
    start(null);
  }

  public static void start(OnFetchListener listener) {
    FetchSdkConfig config = FetchSdkConfig.getInstance();
    // With a null listener, dispatchEvent drops every event.
    config.onFetchListener = listener;
    config.startInternal();
  }

  private void startInternal() {
    // Disposing the previous request subscription stops its result from feeding the state machine.
    if (disposable != null) {
      disposable.dispose();
    }
    Thread running = runningThread;
    if (running != null) {
      // A live thread is tagged, then interrupted so that a cooldown wait in it stops; dead
      // threads are removed so map does not keep them.
      if (running.isAlive()) {
        map.put(running, INT_THREAD);
        running.interrupt();
      } else {
        map.remove(running);
      }
    }
    Thread t = new Thread(this::beginFetch);
    t.start();
    runningThread = t;
  }

  public void cleanCd() {
    LOCK.lock();
    try {
      // Wakes any thread in a cooldown wait, which then counts a retry and fetches right away.
      CONDITION.signalAll();
    } finally {
      LOCK.unlock();
    }
  }

  public void dispatchEvent(Status status, Object data) {
    if (onFetchListener != null) {
      onFetchListener.onEvent(status, data);
    }
  }

  public boolean isFinished() {
    return status == Status.FINISH;
  }

  private void handleConfigJson(String json) {
    ConfigResult result = JSON
        .parseObject(json, ConfigResult.class);
    // ORIGIN carries the raw JSON and its success flag before the state changes.
    dispatchEvent(Status.ORIGIN, new Object[]{json, Results.isSuccess(result)});
    if (Results.isSuccess(result)) {
      start(Status.SUCCESS, result);
    } else {
      start(Status.CD, result);
    }
  }

  private void start(Status status, Object data) {
    // The event is dispatched before the finish check, so the listener still gets events after
    // FINISH.
    dispatchEvent(status, data);
    // This checks the previous status: start(FINISH) coming from SUCCESS passes, sets FINISH, and
    // takes the default branch.
    if (isFinished()) {
      return;
    }
    if (data instanceof Throwable) {
      ((Throwable) data).printStackTrace();
    }

    // The retry count before this transition.
    int index = retry.get();

    log("%s, retry=%d", status, index);
    this.status = status;
    switch (status) {
      case FETCH:
        disposable = RetrofitClient.create(ServerConfigApi.class)
            .getOriginConfig()
            .subscribe(this::handleConfigJson, this::handleError);
        break;
      case CD:
        reportLog(data);
        // The first failure (index 0) retries at once; failures at index 1 to 9 each wait first;
        // at index 10 the run fails. That makes eleven fetches and up to nine waits, about 180 s
        // in total.
        if (index < 1) {
          retry.incrementAndGet();
          log("retry=%s", retry);
          start(Status.FETCH, null);
        } else if (index < MAX_RETRY_COUNT) {
          LOCK.lock();
          try {
            log("CD waiting, retry=%s", retry);
            CONDITION.await(COOL_DOWN, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
            Thread current = Thread.currentThread();
            Integer key = map.get(current);
            if (key != null && key.equals(INT_THREAD)) {
              current.interrupt();
              map.remove(current);
              return;
            }
          } finally {
            LOCK.unlock();
          }
          retry.incrementAndGet();
          log("CD finish, retry=%s", retry);
          start(Status.FETCH, null);
        } else {
          // FAILED carries only a Throwable, so a failure that came from a ConfigResult passes
          // null.
          Status target = Status.FAILED;
          start(target, target.match(data));
        }
        break;
      case FAILED:
        start(Status.FINISH, data);
        break;
      case SUCCESS:
        reportLog(data);
        start(Status.FINISH, data);
        break;
      default:
        break;
    }
  }

  private void tlog(String key, String result, String extra) {
    // The record holds the run's eventId, the current retry count as seqId, the router key, the
    // result and extra text, and is cached as an sdkRouter event before it is reported.
    new TLogRecord.Builder("SDKRouterEvent")
        .setParameter("eventId", eventId)
        .setParameter("seqId", retry.get())
        .setParameter("routerName", key)
        .setParameter("eventResult", result)
        .setParameter("extra", extra)
        .setParameter("eventValue7", "Init")
        .cache(true).setCacheType(TlogEvent.sdkRouter)
        .create().reportTLog();
  }
}
