/*
 * Initializes the SDK from the host Application in two guarded phases. attachBaseContext sets up
 * multidex, the PCSDK singleton with its config listeners, two log chains, the HTTP client, plugin
 * info and resource config. onCreate then runs the application-level initializers in a fixed
 * sequence. Both methods are synchronized and set their flag only after every step returns, so a
 * repeated call returns at once, while a call whose steps threw will run them again. The class
 * also supplies the lifecycle listeners GameActivity uses and log nodes that let the server
 * config's log switch turn on output.
 */
package com.beltador.gamelib.sdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.beltador.eki_library.log.LogNode;
import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.PCPrefer;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.Plugin.PluginFactory;
import com.beltador.gamelib.Plugin.PluginManager;
import com.beltador.gamelib.callback.ActivityLifecycleListener;
import com.beltador.gamelib.echotracker.ETInitializer;
import com.beltador.gamelib.internal.PCSDKOnFetchClientConfigListener;
import com.beltador.gamelib.model.bean.ServerConfig;
import com.beltador.gamelib.utils.PermissionUtils;
import com.beltador.gamelib.utils.ResUtils;
import com.beltador.gamelib.utils.RetrofitClientManager;
import com.beltador.gamelib.utils.download.Downloader;
import com.beltador.gamelib.utils.logcat.LogcatUtils;
import com.beltador.gamelib.utils.logger.FileLogListener;
import com.pppc.sdk.log.LogWrapper;
import com.pppc.sdk.log.XLog;
import com.zy.wqmt.IdFetcher;
import com.zy.wqmt.TlogInitializer;

import org.litepal.LitePal;

/**
 * 在 Application 中调用 SDK 初始化方法, 使用静态方法初始化 Application
 * <pre><code>public class GameApplication extends Application {
 *
 *      protected void attachBaseContext(Context base) {
 *          super.attachBaseContext(base);
 *
 *          // 初始化SDK
 *          Sdk.attachBaseContext(this, base);
 *      }
 *
 *      public void onCreate() {
 *          super.onCreate();
 *
 *          Sdk.onCreate(this);
 *      }
 *  }</code></pre>
 */
public class Sdk {

    public static final String TAG = "PCSDK";

    /**
     * Volatile so that isBaseContextAttached sees the write from another thread without taking the
     * class lock.
     */
    public volatile static boolean baseContextAttached;

    /**
     * 该标志在 onCreate 执行完毕后被设置
     */
    public volatile static boolean onCreated;

    /**
     * Remains 0 until onCreate starts, so a zero from getSdkTimeMillis means initialization has
     * not begun.
     */
    public static long sdkTimeMillis = 0L;

    /**
     * 在 Application 的 {@link Application#attachBaseContext(Context)} 中调用.
     *
     * <pre>
     *    public class GameApplication extends Application {
     *          protected void attachBaseContext(Context base) {
     *              super.attachBaseContext(base);
     *              Sdk.attachBaseContext(this, base);
     *          }
     *
     *          public void onCreate() {
     *              super.onCreate();
     *              Sdk.onCreate(this);
     *          }
     *     }
     * </pre>
     */
    public static synchronized void attachBaseContext(final Application app, Context context) {
        // Android calls attachBaseContext before onCreate, so this first phase runs first; this
        // check stops a second call from redoing any step.
        if (baseContextAttached) {
            return;
        }
        // 初始化multidex
        MultiDex.install(app);

        final PCSDK pcsdk = PCSDK.getInstance();
        pcsdk.setApplication(app);
        // The flag is set last, so if a later step throws, a retry adds both listeners again.
        pcsdk.addOnFetchConfigListener(new PCSDKOnFetchClientConfigListener());
        pcsdk.addOnFetchConfigListener(new PCSDK.InternalOnFetchClientConfigListener());

        PGLog.setApplication(app);
        // Debug mode is read from the application and decides PGLog's own printing;
        // FileLogListener receives its output.
        PGLog.init(pcsdk.isDebugMode(app), TAG, new FileLogListener());
        // SdkLogNode heads the PGLog chain, with ExceptionNode set as its next node.
        PGLog.DeveloperNode developerNode = new SdkLogNode();
        developerNode.setNext(new ExceptionNode());
        PGLog.setLogNode(developerNode);


        XLog.init();
        // XLog gets its own node, SdkLogNodeV2, which applies the same server log switch.
        XLog.setLogNode(new SdkLogNodeV2());

        // setup retrofit client
        RetrofitClientManager.setupRetrofitClient(app);
        //load plugin here
        PluginFactory.getInstance().loadPluginInfo(context);

        ResUtils.fetchConfig(context);


        // PCSDK's own attach hook runs only after logging, networking, plugins and resource config
        // have been set up above.
        pcsdk.onAttachBaseContext(context);

        // Set only after every step returns; an exception leaves it false.
        baseContextAttached = true;
    }

    /**
     * 在 Application 的 {@link Application#onCreate()} 中调用.
     */
    public synchronized static void onCreate(Application app) {
        // onCreated, not baseContextAttached, is what this method checks.
        if (onCreated) {
            return;
        }
        // Taken before any initializer runs, so it marks when this phase began.
        sdkTimeMillis = System.currentTimeMillis();
        // Preferences are initialized before PCSDK's application hook runs.
        PCPrefer.initialize(app);
        final PCSDK pcsdk = PCSDK.getInstance();
        pcsdk.onApplicationCreate(app);

        LitePal.initialize(app);

        TlogInitializer.init(app);

        LogcatUtils.writeLocalLog(app);

        Downloader.init(app);

        PluginManager.onApplicationCreate(app);

        PermissionUtils.registerPermissionRequestCallback();

        IdFetcher.fetchInBackground();
        ETInitializer.onAppCreate(app);

        // Set last, for the same reason as baseContextAttached.
        onCreated = true;
    }

    /**
     * 在Application 的 {@link Application#onTerminate()} 中调用该方法
     */
    public static void onTerminate(Application app) {
        // No flag guards this, so each call reaches PCSDK.onTerminate.
        final PCSDK pcsdk = PCSDK.getInstance();
        pcsdk.onTerminate();
    }

    public static boolean isBaseContextAttached() {
        return baseContextAttached;
    }

    public static boolean isOnCreated() {
        return onCreated;
    }

    /**
     * 返回 onCreate 开始初始化时的时间戳
     *
     * @return 毫秒时间戳
     */
    public static long getSdkTimeMillis() {
        return sdkTimeMillis;
    }

    public static ActivityLifecycleListener delegateListener() {
        return new ActivityLifecycleDelegate();
    }

    public static ActivityLifecycleListener proxyListener() {
        return ActivityLifecycleInvocationHandler.proxyInstance();
    }

    public static boolean serverConfigEnablePrintLog() {
        // The server config can be null before it is fetched; that case counts as logging off.
        ServerConfig serverConfig = PCSDK.getInstance().getServerConfig();
        // Only a log switch value of exactly 1 enables printing; any other value, like a null
        // config, returns false.
        return serverConfig != null && serverConfig.getLogSwitch() == 1;
    }

    public static class SdkLogNode extends PGLog.DeveloperNode {

        @Override
        public boolean shouldPrintLog(int priority, String tag, String msg, Throwable throwable) {
            // The server switch can only add output: when the base node already allows a message,
            // the config is not read.
            if (super.shouldPrintLog(priority, tag, msg, throwable)) {
                return true;
            }
            ServerConfig serverConfig = PCSDK.getInstance().getServerConfig();
            // Same condition as serverConfigEnablePrintLog.
            return serverConfig != null && serverConfig.getLogSwitch() == 1;
        }
    }


    public static class SdkLogNodeV2 extends LogWrapper {


        @Override
        public void println(int priority, String tag, String msg, Throwable tr) {
            // Either XLog's priority rule or the server switch is enough to print.
            if (XLog.shouldPrintLog(priority) || serverConfigEnablePrintLog()) {
                // Message and stack trace are printed separately, so a null message with a
                // throwable still prints the trace, and a null throwable prints only the message.
                if (msg != null) {
                    Log.println(priority, tag, msg);
                }
                if (tr != null) {
                    Log.println(priority, tag, Log.getStackTraceString(tr));
                }
            }
        }
    }

    public static class ExceptionNode implements LogNode {


        @Override
        public void println(int priority, String tag, String msg, Throwable tr) {
            // Prints only the throwable's stack trace and ignores the message, so calls without a
            // throwable produce nothing here.
            if (tr != null) {
                Log.println(priority, tag, Log.getStackTraceString(tr));
            }
        }
    }

}
