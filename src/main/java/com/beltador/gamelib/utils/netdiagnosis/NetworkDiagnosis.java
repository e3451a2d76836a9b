/*
 * Turns the server's network monitor list into scheduled diagnoses and serialises their results.
 * start stops any earlier run, creates a fresh Timer and executor, picks each monitor by its
 * sampling rate and schedules an EnqueueTask for each picked one. On each tick a task builds a new
 * Ping, Mtr or Cdn, and enqueue hands it to the executor, where its sendLog runs. genLog turns a
 * diagnosis object's @Column fields into the pipe-separated row that those sendLog methods upload.
 */
package com.beltador.gamelib.utils.netdiagnosis;

import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.model.bean.NetworkMonitor;
import com.beltador.gamelib.model.bean.ServerConfig;
import com.beltador.gamelib.utils.ThreadPoolUtil;
import com.zy.analytics.Column;
import com.zy.analytics.ColumnComparator;
import com.zy.analytics.ColumnDefaults;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkDiagnosis {
    public static final int CAPACITY = 200;

    public static volatile ThreadPoolExecutor executor;
    public static final BlockingQueue<Runnable> MonitorQ = new LinkedBlockingDeque<>(CAPACITY);


    /**
     * Runs the diagnosis asynchronously on the executor.
     *
     * @param diagnosis an instance of {@link Ping}, {@link Mtr} or {@link Cdn}.
     */
    public static void enqueue(Diagnosis diagnosis) {
        // The executor must already exist; start is the method here that creates it. A null
        // diagnosis is ignored on the worker thread.
        executor.execute(() -> {
            if (diagnosis != null) {
                diagnosis.sendLog();
            }
        });
        Diagnosis.log("enqueue diagnosis.");
    }

    public static String genLog(Object bean) {
        if (bean == null) return null;
        Field[] fields = bean.getClass().getDeclaredFields();
        List<Field> markedFields = new ArrayList<>(fields.length);
        for (Field field : fields) {
            Column tab = field.getAnnotation(Column.class);
            if (tab != null) {
                markedFields.add(field);
            }
        }
        Collections.sort(markedFields, new ColumnComparator());
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < markedFields.size(); i++) {
            Field field = markedFields.get(i);
            try {
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                Object value = field.get(bean);
                if (null == value) value = ColumnDefaults.INQUIRER.inquire(field);
                if (null == value) value = "";
                String fmt = field.getAnnotation(Column.class).format();
                builder.append(String.format(fmt, value));
                if (i < markedFields.size() - 1) {
                    builder.append('|');
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }

    /**
     * start diagnosis, this is an asynchronous method;
     */
    public static synchronized void start() {
        // Stopping first cancels the old timer and shuts down the old executor, so a restart does
        // not keep the old schedule running.
        stop();
        ServerConfig serverConfig = PCSDK.getInstance().getServerConfig();
        if (null == serverConfig) {
            return;
        }
        NetworkMonitor[] monitors = serverConfig.getNetworkMonitors();
        // Without a config or monitors, the old timer and executor stay stopped and nothing new is
        // created.
        if (null == monitors || 0 == monitors.length) {
            return;
        }
        enqueueTimer = new Timer();
        // Each executor has its own queue, so a stopped one cannot take the new one's work.
        executor = ThreadPoolUtil.newExecutor(1, 1, 1, TimeUnit.MINUTES,
                new LinkedBlockingDeque<>(CAPACITY), new ThreadPoolUtil.SimpleThreadFactory("network_diagnosis"), true);
        for (NetworkMonitor monitor : monitors) {
            // rate is per mille: 250 gives a 25% chance, 1000 or more always enables the monitor,
            // and 0 or less never does. The draw happens once per start.
            monitor.enable = Math.random() < (monitor.rate / 1000.0);
        }
        // A monitor outside its window is scheduled too: its task checks the window on each tick.
        for (NetworkMonitor monitor : monitors) {
            if (monitor.enable) {
                startEnqueueTask(monitor);
            }
        }
        startMonitorTasks();
    }

    /**
     * Replaced on every start, because a cancelled Timer accepts no new tasks.
     */
    public static volatile Timer enqueueTimer;

    public static class EnqueueTask extends TimerTask {
        public final NetworkMonitor conf;

        public EnqueueTask(NetworkMonitor conf) {
            this.conf = conf;
        }

        @Override
        public void run() {
            if (!conf.inTime()) return;
            // A fresh diagnosis per tick keeps per-run state, such as Mtr's hop list, from
            // carrying over. An unknown type or CDN method enqueues nothing.
            Diagnosis diagnosis = null;
            NetworkMonitor.MonitorType type = NetworkMonitor.MonitorType.of(conf.type);
            if (type == NetworkMonitor.MonitorType.PING) {
                diagnosis = new Ping(conf.dest);
            } else if (type == NetworkMonitor.MonitorType.MTR) {
                diagnosis = new Mtr(conf.dest);
            } else if (type == NetworkMonitor.MonitorType.CDN) {
                NetworkMonitor.CdnMethod method = NetworkMonitor.CdnMethod.of(conf.method);
                if (null != method)
                    diagnosis = new Cdn(conf.dest, method.name(), conf.params);
            }
            if (null != diagnosis) {
                enqueue(diagnosis);
            }
        }
    }

    /**
     * Timer runs all its tasks on one thread, so EnqueueTask only builds the diagnosis and leaves
     * the slow work to the executor. enqueueTimer must be set before this is called, which start
     * does.
     */
    public static void startEnqueueTask(NetworkMonitor conf) {
        // Runs at once, then every timeinterval seconds (300 becomes 300000 ms). Without an interval
        // it runs once, as Timer rejects a period of zero or less.
        if (conf.timeinterval > 0)
            enqueueTimer.schedule(new EnqueueTask(conf), 0, TimeUnit.SECONDS.toMillis(conf.timeinterval));
        else
            enqueueTimer.schedule(new EnqueueTask(conf), 0);
    }

    public static void startMonitorTasks() {

    }

    public static void stop() {
        // Timer.cancel drops pending ticks, and executor.shutdown stops new submissions while
        // letting queued and running diagnoses finish. Both references stay set until start
        // replaces them.
        if (null != enqueueTimer) {
            enqueueTimer.cancel();
        }
        if (executor != null) {
            executor.shutdown();
        }
        Diagnosis.log("diagnosis stopped.");
    }
}
