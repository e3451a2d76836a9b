/*
 * Reads and writes small files and saves images to the device gallery, reporting save outcomes
 * through SaveFileCallback. The image path starts at saveImage, which checks the image-read
 * permission and may show a dialog and request it. It then runs saveImageDirect on PCSDK's
 * executor, which turns a URL or Base64 string into a Bitmap and passes it to saveBitmapToGallery.
 * On Android Q and later that call goes through saveSignImage's MediaStore insert; on older
 * versions it writes a JPEG under DCIM. The byte read/write helpers rethrow failures unchecked,
 * while the log, id and share-image helpers print and swallow them.
 */
package com.beltador.gamelib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;

import com.alibaba.fastjson.util.IOUtils;
import com.bumptech.glide.Glide;
import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.R;
import com.beltador.gamelib.model.bean.PermissionInfo;
import com.beltador.gamelib.permission.IGetPermissionInfoCallback;
import com.beltador.gamelib.permission.IPermissionGrantCallback;
import com.beltador.gamelib.permission.PermissionInfoUtils;
import com.beltador.gamelib.permission.PermissionProcessor;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;

public class FileUtil {
    public static final String SHARE_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "pgShareShot.png";
    public static final String UUID_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "n4u.txt";
    /**
     * Evaluated when FileUtil is first loaded, so PCSDK must already hold its Application before
     * any member of this class is touched.
     */
    public static final String LOG_PATH = PCSDK.getInstance().getApplication().getBaseContext().getExternalFilesDir("Logs") + File.separator + "paperLog.txt";
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; writeStr2ReplaceFileSync appends while the log is below
     * this size and truncates it once it reaches it.
     */
    public static final long MAX_FILE_SIZE = 5 * 1024 * 1024; //最大5M

    /**
     * Null-safe close that prints and swallows IOException, so a failing close inside a finally
     * block does not replace the outcome already reached.
     */
    public static void close(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the result of a gallery save: picPath is a file path on the pre-Q route and a
     * content URI string on the MediaStore route; main() wraps the callback so it runs on the main
     * looper.
     */
    public interface SaveFileCallback {
        void onSuccess(Context context, String picPath);

        void onFailed(Context context, Throwable e);

        default SaveFileCallback main() {
            return new MainThreadCallback(this);
        }
    }

    /**
     * Returns 0 for a null path or a missing file. On API 26+ it reads the creation time through
     * NIO file attributes; if that read throws, or on older versions, it falls back to the
     * last-modified time.
     */
    public static long creationTime(String photoFilePath) {
        if (photoFilePath == null) {
            return 0;
        }
        File file = new File(photoFilePath);
        if (!file.exists()) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Path path = Paths.get(photoFilePath);
            BasicFileAttributeView basicView = Files.getFileAttributeView(path, BasicFileAttributeView.class);
            try {
                BasicFileAttributes attributes  = basicView.readAttributes();
                return attributes.creationTime().toMillis();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.lastModified();
    }

    /**
     * Reads the whole UUID_PATH file, as written by writeTxt, and decodes it as UTF-8; returns
     * null when the file is absent or any step throws.
     */
    public static String getLocalUid() {
        String n4uStr = null;
        try {
            File file = new File(UUID_PATH);
            if (!file.exists()) {
                return null;
            }
            int length = (int) file.length();
            byte[] bytes = new byte[length];
            FileInputStream is = new FileInputStream(file);
            is.read(bytes);
            is.close();
            n4uStr = new String(bytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return n4uStr;
    }

    /**
     * Sizes the buffer from available(), which for a local file stream is the remaining byte
     * count. Any failure, including a missing file, is rethrown unchecked through rethrow, and the
     * stream is closed in finally.
     */
    public static byte[] read(String fileName) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fileName);
            byte[] data = new byte[fis.available()];
            fis.read(data);
            return data;
        } catch (Throwable e) {
            throw rethrow(e);
        } finally {
            IOUtils.close(fis);
        }
    }

    public static String readUtf(String fileName) {
        return read(fileName, StandardCharsets.UTF_8);
    }

    /**
     * Each event is posted to a main-looper Handler and the call returns at once; the wrapped
     * callback runs later on the main thread, in posting order.
     */
    public static class MainThreadCallback implements SaveFileCallback {
        public final Handler mHandler = new Handler(Looper.getMainLooper());
        public final SaveFileCallback callback;

        public MainThreadCallback(SaveFileCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(Context context, String picPath) {
            mHandler.post(() -> notifySuccess(context, picPath));
        }

        @Override
        public void onFailed(Context context, Throwable e) {
            mHandler.post(() -> notifyFailed(context, e));
        }

        private void notifyFailed(Context context, Throwable e) {
            callback.onFailed(context, e);
        }

        private void notifySuccess(Context context, String picPath) {
            callback.onSuccess(context, picPath);
        }

    }

    public static class ToastCallback implements SaveFileCallback {
        /**
         * Built through main(), so both methods already run on the main thread when invoked
         * through this instance.
         */
        public final static SaveFileCallback instance = new ToastCallback().main();

        public static SaveFileCallback getInstance() {
            return instance;
        }

        @Override
        public void onFailed(Context context, Throwable e) {
            // Posting again through MainThreadUtil keeps the toast on the main thread even when a
            // ToastCallback is used without the main() wrapper.
            MainThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.dzCenterToast(context, context.getString(R.string.pcsdk_webview_save_failed));
                }
            });
        }

        @Override
        public void onSuccess(Context context, String picPath) {
            MainThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.dzCenterToast(context, context.getString(R.string.pcsdk_webview_save_success));
                }
            });
        }
    }

    /**
     * The file name is the current millisecond timestamp plus ".jpg". Two brand strings get
     * DCIM/Camera: the first matches case-sensitively, the second ignoring case. Every other brand
     * gets the DCIM root.
     */
    public static void saveBitmapToGallery(Context c, Bitmap bitmap, SaveFileCallback callback) {
        String brand = Build.BRAND;
        String path;
        String fileName = System.currentTimeMillis() + ".jpg";
        if (brand.equals("xiaomi")) {
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + fileName;
        } else if (brand.equalsIgnoreCase("Huawei")) {
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + fileName;
        } else {
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/" + fileName;
        }
        // From Q on, the content-resolver path in saveSignImage takes over; only the file name is
        // passed on, and the DCIM path computed above is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveSignImage(c, fileName, bitmap, callback);
            return;
        }
        // Any existing file of the same name is deleted first, so the new JPEG replaces it rather
        // than failing.
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // JPEG at quality 90. A false return from compress leaves a possibly empty file behind
            // and reports failure with the target path.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                out.flush();
                out.close();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    MediaStore.Images.Media.insertImage(c.getContentResolver(), file.getAbsolutePath(), fileName, null);
                }
                callback.onSuccess(c, path);
            } else {
                callback.onFailed(c, new IOException("compress failed: " + path));
            }
        } catch (Exception e) {
            PGLog.e(e.getMessage());
            e.printStackTrace();
            callback.onFailed(c, e);
        } finally {
            close(out);
        }
        // Sits outside the try, so the media-scan broadcast is sent after a failure as well as
        // after success.
        c.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
    }

    public static void saveImage(Activity activity, String data) {
        saveImage(activity, data, ToastCallback.getInstance());
    }

    /**
     * Blocks: Glide's submit().get() waits for the download, so this must run off the main thread,
     * as saveImage arranges through PCSDK.execute.
     */
    public static void saveImageDirect(Context context, String data, SaveFileCallback callback) {
        try {
            Bitmap bitmap;
            if (URLUtil.isValidUrl(data)) {
                bitmap = Glide.with(context).asBitmap().load(data).submit().get();
            } else {
                //Base64
                if (data.contains(",")) {
                    data = data.split(",")[1];
                }

                // Invalid Base64 throws IllegalArgumentException, which the catch below turns into
                // onFailed; bytes that are not an image make decodeByteArray return null.
                byte[] bitmapArray = Base64.decode(data, Base64.NO_WRAP);
                bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
            }
            if (bitmap != null) {
                saveBitmapToGallery(context, bitmap, callback);
            } else {
                callback.onFailed(context, new RuntimeException("image could not be decoded"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailed(context, e);
        }
    }

    /**
     * Overwrites SHARE_PATH with a PNG of the bitmap. Returns false for a null bitmap, when an
     * existing file cannot be deleted, or when any step throws.
     */
    public static boolean saveShareBitmap(Bitmap b) {
        try {
            if (b != null) {
                File mShareFile = new File(SHARE_PATH);
                if (!mShareFile.exists() || mShareFile.delete()) {
                    FileOutputStream out = new FileOutputStream(mShareFile);
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PGLog.e("save picture failed");
        }
        return false;
    }

    /**
     * Inserts a MediaStore row with display name, folder (RELATIVE_PATH "DCIM/" on Q+, DATA set to
     * the public Pictures directory before that) and JPEG MIME type. It then streams the
     * compressed bitmap into the returned URI. Success is reported with the URI string once the
     * row exists, whether or not an output stream was obtained.
     */
    public static void saveSignImage(Context context, String filename, Bitmap bmp, SaveFileCallback callback) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
            } else {
                values.put(MediaStore.Images.Media.DATA, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
            }
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            String path = null;
            if (uri != null) {
                path = uri.toString();
                OutputStream outputStream = context.getContentResolver().openOutputStream(uri);
                if (outputStream != null) {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    outputStream.flush();
                    outputStream.close();
                }
                callback.onSuccess(context, path);
            } else {
                callback.onFailed(context, new RuntimeException("uri is null after save image"));
            }
        } catch (Exception e) {
            PGLog.e(e.getMessage());
            e.printStackTrace();
            callback.onFailed(context, e);
        }
    }

    /**
     * Creates or truncates the file and writes all bytes; failures are rethrown unchecked through
     * rethrow, and the stream is closed in finally.
     */
    public static void write(String fileName, byte[] data) {
        FileOutputStream out = null;
        try {
            //  若存在则更新
            out = new FileOutputStream(fileName);
            out.write(data);
        } catch (Throwable e) {
            throw rethrow(e);
        } finally {
            IOUtils.close(out);
        }
    }

    /**
     * Silently drops the entry when PCSDK has no context or write permission to external storage
     * is not granted.
     */
    public static void writeLog(String newLog) {
        if (PCSDK.getInstance().getContext() == null) {
            return;
        }
        if (PermissionUtils.checkPermisson(PCSDK.getInstance().getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            writeStr2ReplaceFileSync(newLog, LOG_PATH);
        }
    }

    /**
     * Creates missing parent directories and the file, then writes content encoded with the
     * platform default charset. Example: a 6 MB log is opened in truncating mode and restarts with
     * just this entry, while a 1 MB log is appended to.
     */
    public static void writeStr2ReplaceFileSync(String content, String filepath) {
        FileOutputStream absOutputStream = null;
        try {
            File file = new File(filepath);
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();
            if (!file.exists())
                file.createNewFile();
            if (file.length() < MAX_FILE_SIZE) {
                absOutputStream = new FileOutputStream(file, true);
            } else {
                absOutputStream = new FileOutputStream(file, false);
            }

            FileChannel absChannel = absOutputStream.getChannel();
            FileLock absLock;
            // tryLock returns null when another process holds the lock and throws when this
            // process already holds an overlapping one. The loop retries only on the exception,
            // spinning until the other holder releases.
            while (true) {
                try {
                    absLock = absChannel.tryLock();
                    break;
                } catch (Exception e) {
                    Log.e("u8sdk", "有其他线程正在操作该文件，当前线程" + Thread.currentThread().getName());
                }
            }
            // A null lock means another process held the file, so this entry is skipped without
            // retrying.
            if (absLock != null) {
                absChannel.write(ByteBuffer.wrap(content.getBytes()));
                if (absLock != null && absLock.isValid()) {
                    absLock.release();
                }
                close(absChannel);
                close(absOutputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Also closes the stream when the lock is held elsewhere or the write fails.
            close(absOutputStream);
        }
    }

    /**
     * Overwrites UUID_PATH with the upper-cased EncryptUtils.md5 of the user id, which getLocalUid
     * reads back; failures are printed and ignored.
     */
    public static void writeTxt(String userId) {
        try {
            File file = new File(UUID_PATH);
            if (!file.exists()) {
                file.createNewFile();
            }
            String n4uStr = EncryptUtils.md5(userId).toUpperCase();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(n4uStr.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeUtf(String fileName, String data) {
        write(fileName, data.getBytes(StandardCharsets.UTF_8));
    }


    /**
     * Checks READ_MEDIA_IMAGES. When it is granted, the save runs on PCSDK's executor. When it is
     * not but may still be requested, a dialog asks first: confirming requests it, and a denial
     * reaches callback.onFailed. Cancelling the dialog, or the toast shown when the permission can
     * no longer be requested, ends the flow without calling the callback.
     */
    public static void saveImage(Activity activity, String data, SaveFileCallback callback) {
        String saveImagePermission = android.Manifest.permission.READ_MEDIA_IMAGES;
        PermissionInfoUtils.getPermissionInfo(saveImagePermission, new IGetPermissionInfoCallback() {
            @Override
            public void result(PermissionInfo permissionInfo) {
                if (!permissionInfo.isGranted()) {
                    if (permissionInfo.isAsk()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(activity.getString(R.string.pcsdk_webview_save_permission)).setPositiveButton(activity.getString(R.string.pcsdk_webview_save_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PermissionProcessor.requestPermission(saveImagePermission, new IPermissionGrantCallback() {
                                    @Override
                                    public void result(int grantResult) {
                                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                                            PCSDK.execute(() -> saveImageDirect(activity, data, callback));
                                        } else {
                                            callback.onFailed(activity, new RuntimeException("permission rejected"));
                                        }
                                    }
                                });
                            }
                        }).setNegativeButton(activity.getString(R.string.pcsdk_webview_save_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    } else {
                        ToastUtils.dzCenterToast(activity, activity.getString(R.string.pcsdk_webview_save_permission_setting));
                    }
                } else {
                    PCSDK.execute(() -> saveImageDirect(activity, data, callback));
                }
            }
        });
    }

    /**
     * Reads all bytes via read(String) and decodes them with the given charset, so read's
     * unchecked rethrow applies here too.
     */
    public static String read(String fileName, Charset charset) {
        return new String(read(fileName), charset);
    }

    /**
     * The cast to the type variable is erased, so any Throwable, checked or not, is thrown
     * unchanged without being wrapped. The RuntimeException return type lets callers write "throw
     * rethrow(e)" so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
