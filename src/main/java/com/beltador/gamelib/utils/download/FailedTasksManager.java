/*
 * Holds downloads that failed so they can be submitted again later, in two lists: tasks that need
 * Wi-Fi and tasks allowed on any connection. Adds and removals are posted to a Handler on the main
 * looper, so those list changes run on the main thread in posting order. The resume methods check
 * connectivity, hand the current list to FileDownloaderWrapper.download as an array, then clear
 * it. Their OnUiThread variants debounce repeated triggers with a 3-second delay. Adding a Wi-Fi
 * task also depends on canAddFailedTaskOfRequiredWifi and can raise a paused-for-network
 * notification, which a successful Wi-Fi resume cancels.
 */
package com.beltador.gamelib.utils.download;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.PCSDK;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FailedTasksManager {


    /**
     * Every queued change and every delayed resume runs through this handler, and removeCallbacks
     * below only matches runnables posted to it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Read when the delayed add actually runs, not when the task is reported. While it is false,
     * which is the default, no Wi-Fi task is recorded.
     */
    public static boolean canAddFailedTaskOfRequiredWifi = false;

    /**
     * 128 is only the initial capacity; the list grows past it.
     */
    public static final List<Downloader.Download> failedDownloadListOfRequiredWifi = new ArrayList<>(128);
    /**
     * Kept as one fixed instance so that removeCallbacks can cancel a pending run before it is
     * posted again.
     */
    public static final Runnable resumeFailedTasksOfRequiredWifiRunnable = new Runnable() {
        @Override
        public void run() {
            resumeFailedTasksOfRequiredWifi();
        }
    };

    public static final List<Downloader.Download> failedDownloadListOfNoLimit = new ArrayList<>(128);
    public static final Runnable resumeFailedTasksOfNoLimitRunnable = new Runnable() {
        @Override
        public void run() {
            resumeFailedTasksOfNoLimit();
        }
    };

    /**
     * Drops every entry in either list whose id is in the set; a null or empty set leaves both
     * lists untouched. Posting to the main handler orders the removal after any add posted
     * earlier. Iterator.remove is used because removing through the list during a for-each loop
     * would throw ConcurrentModificationException.
     */
    public static void removeTasks(final Set<String> set) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (set != null && set.size() > 0) {
                    Iterator<Downloader.Download> iterator = failedDownloadListOfRequiredWifi.iterator();
                    while (iterator.hasNext()) {
                        Downloader.Download download = iterator.next();
                        if (set.contains(download.getId())) {
                            PGLog.d("[removeTasks] remove from failedDownloadListOfRequiredWifi: " + download.getId());
                            iterator.remove();
                        }
                    }
                    iterator = failedDownloadListOfNoLimit.iterator();
                    while (iterator.hasNext()) {
                        Downloader.Download download = iterator.next();
                        if (set.contains(download.getId())) {
                            PGLog.d("[removeTasks] remove from failedDownloadListOfNoLimit: " + download.getId());
                            iterator.remove();
                        }
                    }
                }
            }
        });
    }

    /**
     * Linear scan by id that returns false for a null or empty list. Duplicates are judged only by
     * id, not by url or dest.
     */
    public static boolean contains(List<Downloader.Download> list, String id) {
        if (list != null && list.size() > 0) {
            for (Downloader.Download download : list) {
                if (download.getId().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Queues an add on the main thread. A task whose id is already present is ignored, so the
     * Download object reported first is the one kept.
     */
    public static void receiveFailedTaskOfNoLimit(final Downloader.Download download) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (contains(failedDownloadListOfNoLimit, download.getId())) {
                    PGLog.d("[receiveFailedTaskOfNoLimit] already contains " + download.getId());
                    return;
                }
                PGLog.d("[receiveFailedTaskOfNoLimit] add " + download.getId());
                failedDownloadListOfNoLimit.add(download);
            }
        });
    }

    /**
     * Waits 2 s, then applies three checks in order: the flag gate, a notification when the list
     * is empty, then the duplicate check. An empty list cannot hold the id, so the notification
     * fires only when this task becomes the first entry.
     */
    public static void receiveFailedTaskOfRequiredWifi(final Downloader.Download download) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!canAddFailedTaskOfRequiredWifi) {
                    PGLog.d("[receiveFailedTaskOfRequiredWifi] can not add task.");
                    return;
                }
                if (failedDownloadListOfRequiredWifi.size() < 1) {
                    PGLog.d("[receiveFailedTaskOfRequiredWifi] download pause notification");
                    DownloadNotificationUtils.notifyPauseBecauseNetwork();
                }
                if (contains(failedDownloadListOfRequiredWifi, download.getId())) {
                    PGLog.d("[receiveFailedTaskOfRequiredWifi] already contains " + download.getId());
                    return;
                }
                PGLog.d("[receiveFailedTaskOfRequiredWifi] add " + download.getId());
                failedDownloadListOfRequiredWifi.add(download);
            }
        }, 2000);
    }


    /**
     * Collects the ids into a set, so duplicate ids collapse into one; a null or empty array posts
     * nothing.
     */
    public static void removeTasks(Downloader.Download[] downloads) {
        if (downloads != null && downloads.length > 0) {
            Set<String> set = new HashSet<>(downloads.length);
            for (Downloader.Download download : downloads) {
                set.add(download.getId());
            }
            removeTasks(set);
        }
    }

    public static void removeTasks(String[] ids) {
        if (ids != null && ids.length > 0) {
            Set<String> set = new HashSet<>(ids.length);
            set.addAll(Arrays.asList(ids));
            removeTasks(set);
        }
    }

    /**
     * Returns without a connection, leaving the list intact for a later attempt. Otherwise toArray
     * copies the entries before clear, so the submitted batch is unaffected. The result is
     * subscribed without handlers, and a task that fails again reappears only if it is reported
     * through a receive method.
     */
    public static void resumeFailedTasksOfNoLimit() {
        PGLog.d("resumeFailedTasksOfNoLimit");
        boolean isConnected = NetworkUtil.isConnected(PCSDK.getInstance().getApplication());
        if (!isConnected) {
            PGLog.d("[resumeFailedTasksOfNoLimit] failed, because network is not connected.");
            return;
        }
        int size = failedDownloadListOfNoLimit.size();
        PGLog.d("[resumeFailedTasksOfNoLimit] the count of tasks is " + size);
        if (size > 0) {
            FileDownloaderWrapper
                    .getInstance()
                    .download(failedDownloadListOfNoLimit.toArray(new Downloader.Download[0]))
                    .subscribeOn(Schedulers.single())
                    .observeOn(Schedulers.single())
                    .subscribe();
            failedDownloadListOfNoLimit.clear();
        }
    }

    /**
     * Cancels any pending resume and schedules a new one 3 s out. A burst of calls at 0 s, 1 s and
     * 2 s therefore yields a single run at 5 s.
     */
    public static void resumeFailedTasksOfNoLimitOnUiThread() {
        PGLog.d("resumeFailedTasksOfNoLimitOnUiThread");
        mainHandler.removeCallbacks(resumeFailedTasksOfNoLimitRunnable);
        mainHandler.postDelayed(resumeFailedTasksOfNoLimitRunnable, 3000);
    }

    /**
     * Requires Wi-Fi specifically. Once Wi-Fi is found, the paused notification is cancelled even
     * when the list is empty.
     */
    public static void resumeFailedTasksOfRequiredWifi() {
        PGLog.d("resumeFailedTasksOfRequiredWifi");
        Application application = PCSDK.getInstance().getApplication();
        boolean isConnected = NetworkUtil.isWifiConnected(application);
        if (!isConnected) {
            PGLog.d("[resumeFailedTasksOfRequiredWifi] failed, because wifi is not connected.");
            return;
        }
        DownloadNotificationUtils.cancel(application);
        int size = failedDownloadListOfRequiredWifi.size();
        PGLog.d("[resumeFailedTasksOfRequiredWifi] the count of tasks is " + size);
        if (size > 0) {
            FileDownloaderWrapper
                    .getInstance()
                    .download(failedDownloadListOfRequiredWifi.toArray(new Downloader.Download[0]))
                    .subscribeOn(Schedulers.single())
                    .observeOn(Schedulers.single())
                    .subscribe();
            failedDownloadListOfRequiredWifi.clear();
        }
    }

    public static void resumeFailedTasksOfRequiredWifiOnUiThread() {
        PGLog.d("resumeFailedTasksOfRequiredWifiOnUiThread");
        mainHandler.removeCallbacks(resumeFailedTasksOfRequiredWifiRunnable);
        mainHandler.postDelayed(resumeFailedTasksOfRequiredWifiRunnable, 3000);
    }

    /**
     * Only switches the gate for later delayed adds; entries already in the list stay where they
     * are.
     */
    public static void setCanAddFailedTaskOfRequiredWifi(boolean canAdd) {
        canAddFailedTaskOfRequiredWifi = canAdd;
    }

}
