/*
 * Supplies device identifiers and version info. The Android ID, serial and MAC address come from
 * DataCollector fields or system APIs. The advertising ID is read by binding directly to the
 * Google Play services identifier service and issuing raw Binder transactions. getUUID layers
 * these sources: the advertising ID first, then a uid stored through FileUtil, then an MD5 of the
 * Android ID and serial, which it also writes through FileUtil. The advertising path blocks on a
 * queue that the connection callback fills, so it must run off the main thread:
 * AdvertisingConnection hands the binder over and AdvertisingInterface marshals the calls.
 */
package com.beltador.gamelib.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zy.wqmt.DataCollector;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DeviceInfoUtils {
    public static String getAndroidId(Context context) {
        // The context argument is not read; the value is whatever DataCollector.DeviceIds holds.
        return DataCollector.DeviceIds.androidId;

    }

    public static String getSerial(Context context) {
        return DataCollector.DeviceIds.serial;

    }

    public static String getIMEI(Context context) {
        // Always yields an empty string, whatever the context.
        return "";
    }

    public static String getUUID(Context context) {

        // First choice; getGoogleAdId can block while it waits for the service binder, so this
        // method also needs to run off the main thread.
        String googleAdId = getGoogleAdId(context);
        if (!TextUtils.isEmpty(googleAdId)) {
            return googleAdId;
        }

        String local = FileUtil.getLocalUid();
        if (!TextUtils.isEmpty(local)) {
            return local;
        }
        // Without a serial no identifier is built, so this returns "" even when an Android ID
        // exists.
        if (TextUtils.isEmpty(getSerial(context))) {
            return "";
        }
        // Example: Android ID "abc" and serial "XYZ" give "abc_XYZ", which is saved raw and
        // returned as 32 uppercase hex digits of its MD5; the "_" keeps the input non-blank, so
        // md5 never returns null here.
        String deviceId = getAndroidId(context) + "_" + getSerial(context);

        FileUtil.writeTxt(deviceId);
        return EncryptUtils.md5(deviceId).toUpperCase();
    }

    /**
     * 获取GoogleAdId (advertisingId) 此方式不能在主线程调用
     */
    public static String getGoogleAdId(Context mContext) {

        // -1 makes getBinder wait with no time limit.
        return getGoogleAdId(mContext, -1);
    }

    /**
     * @param waitInMillis 默认 -1, <= 0 代表一直等待
     * @return GoogleAdId (advertisingId) 此方式不能在主线程调用
     */
    public static String getGoogleAdId(Context mContext, final long waitInMillis) {
        try {
            // On the main looper it returns a message string instead of an ID, because the binder
            // wait below would block that looper.
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                return "Cannot call in the main thread, You must call in the other thread";
            }
            final PackageManager pm = mContext.getPackageManager();
            try {
                // If the Play Store package is absent, it returns "" without trying to bind.
                pm.getPackageInfo("com.android.vending", 0);
            } catch (PackageManager.NameNotFoundException e) {
                return "";
            }
            final AdvertisingConnection toConnection = new AdvertisingConnection(waitInMillis);
            final Intent toIntent = new Intent("com.google.android.gms.ads.identifier.service.START");
            toIntent.setPackage("com.google.android.gms");
            // Binds only when a service in the Play services package resolves for the intent.
            final List<ResolveInfo> available = pm.queryIntentServices(toIntent, 0);
            if (available == null || available.isEmpty()) {
                return "";
            }
            // A true result means the binding is pending; getBinder blocks until
            // onServiceConnected queues the binder or the wait runs out, and finally unbinds on
            // every outcome, including exceptions from getId.
            if (mContext.bindService(toIntent, toConnection, Context.BIND_AUTO_CREATE)) {
                try {
                    return new AdvertisingInterface(toConnection.getBinder()).getId();
                } finally {
                    mContext.unbindService(toConnection);
                }
            } else {
                return "";
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return "";
        }

    }

    public static String getOSVersion() {
        // For example, API level 30 gives "30".
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Passes the binder from the connection callback to the one thread waiting in getBinder; each
     * instance serves a single retrieval.
     */
    public static final class AdvertisingConnection implements ServiceConnection {
        public final long wait;
        /**
         * Capacity one: one binder is handed over, and a second put would block the callback until
         * the first is taken.
         */
        public final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<>(1);

        public boolean retrieved = false;

        public AdvertisingConnection(final long wait) {
            this.wait = wait;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            try {
                // If interrupted while putting, the binder is dropped and the waiter keeps waiting
                // or times out.
                queue.put(binder);
            } catch (final InterruptedException ignored) {
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
        }

        public IBinder getBinder() {
            // A second call throws, since the queue hands the binder out only once.
            if (retrieved) {
                throw new IllegalStateException();
            }
            retrieved = true;
            try {
                // With wait > 0, poll returns null after the timeout, which getId turns into "";
                // with wait <= 0, take blocks until a binder arrives. For example, wait 500 waits
                // at most 500 ms.
                return wait > 0 ? queue.poll(wait, TimeUnit.MILLISECONDS) : queue.take();
            } catch (final InterruptedException e) {
                // Sends the InterruptedException on unchecked, so getGoogleAdId's catch turns it
                // into "".
                throw rethrow(e);
            }
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The unchecked cast is erased, so the original exception object is thrown; the
            // RuntimeException return type lets callers write "throw rethrow(e)".
            throw (T) thrown;
        }
    }

    /**
     * Proxy for the advertising ID service: each call writes the interface token, transacts
     * synchronously, then lets readException rethrow any exception the service wrote before
     * reading the result.
     */
    public static final class AdvertisingInterface implements IInterface {
        public final IBinder binder;

        public AdvertisingInterface(final IBinder binder) {
            this.binder = binder;
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }

        public String getId() {
            // A null binder, as after a getBinder timeout, yields "".
            if (binder == null) {
                return "";
            }
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Transaction code 1 with flags 0 waits for the reply, which holds an exception
                // header followed by the ID string.
                binder.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } catch (final RemoteException e) {
                throw rethrow(e);
            } finally {
                // Both parcels go back to the pool on every path, including when readException
                // throws.
                reply.recycle();
                data.recycle();
            }
        }

        public boolean isLimitAdTrackingEnabled(final boolean paramBoolean) {
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The flag travels as an int, 1 or 0, under transaction code 2, and any nonzero
                // int in the reply reads as true.
                data.writeInt(paramBoolean ? 1 : 0);
                binder.transact(2, data, reply, 0);
                reply.readException();
                return 0 != reply.readInt();
            } catch (final RemoteException e) {
                throw rethrow(e);
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public static String getSerial() {

        // Reads Build.SERIAL directly, unlike getSerial(Context), which reads the DataCollector
        // copy.
        return android.os.Build.SERIAL;
    }

    /**
     * Returns the wlan0 MAC address as hex with no separators; it returns null when no interfaces
     * can be listed, none is named wlan0, or wlan0 reports no hardware address.
     */
    public static String getMachineHardwareAddress() {
        Enumeration<NetworkInterface> interfaces = null;
        String hardAddress = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        NetworkInterface iF = null;
        // Null here covers both a SocketException and an enumeration that the platform reports as
        // absent.
        if (interfaces == null)
            return null;
        while (interfaces.hasMoreElements()) {
            iF = interfaces.nextElement();
            // It skips interfaces other than wlan0 and breaks after the first wlan0, whether or
            // not its address could be read.
            if (!iF.getName().equals("wlan0")) continue;
            try {

                hardAddress = bytesToString(iF.getHardwareAddress());

            } catch (SocketException e) {
                e.printStackTrace();
            }
            break;
        }
        if (iF == null)
            return null;
        // If no wlan0 was found, iF is the last interface and hardAddress is still null, so null
        // is returned. Example: bytes 0A 1B 2C 3D 4E 5F give "0A:1B:2C:3D:4E:5F", then
        // "0A1B2C3D4E5F".
        if (iF.getName().equals("wlan0") && hardAddress != null) {
            hardAddress = hardAddress.replace(":", "");
        }
        return hardAddress;
    }

    public static String bytesToString(byte[] bs) {
        if (bs == null || bs.length == 0)
            return null;
        StringBuilder s = new StringBuilder();
        for (byte b : bs) {
            // %02X formats a negative Byte as unsigned, so (byte) 0xFF gives "FF"; the trailing
            // colon is removed below.
            s.append(String.format( "%02X:", b));
        }
        if (s.length() > 0)
            s.deleteCharAt(s.length() - 1);
        return s.toString();
    }

    public static String getLocalMacAddress(Context context) {
        // The context is ignored; the result comes entirely from DataCollector.macProvider.
        return DataCollector.macProvider.getMacAddress();
    }

}
