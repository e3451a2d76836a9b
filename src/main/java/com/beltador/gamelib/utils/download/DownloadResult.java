/*
 * Holds one download's state as a bean that fastjson serializes under the names given in
 * JSONField, with localUri left out of the output. status takes one of the STATUS_ constants, and
 * progress is a percentage that only updateProgress derives from downloadedSize and fileSize;
 * setting the sizes alone leaves it unchanged.
 */
package com.beltador.gamelib.utils.download;

import android.net.Uri;

import com.alibaba.fastjson.annotation.JSONField;
import com.beltador.gamelib.model.bean.result.BaseResult;

public class DownloadResult extends BaseResult {
    public static final int STATUS_DEFAULT = 0;
    public static final int STATUS_PAUSED = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_COMPLETE = 3;
    public static final int STATUS_FAILED = 4;
    public static final int STATUS_DELETED = 6;
    public static final int STATUS_NOT_FOUND = 7;

    @JSONField(name = "id")
    public String cpId;
    @JSONField(name = "status_msg")
    public String message;
    @JSONField(name = "downloadedsize")
    public long downloadedSize;
    @JSONField(name = "filesize")
    public long fileSize;
    public int status;
    public String name;
    public String url;
    public String path;

    /**
     * Excluded from JSON output only; it is set and read through its accessors.
     */
    @JSONField(serialize = false)
    public Uri localUri;
    public long progress;

    /**
     * message, name and path start empty instead of null; cpId and url stay null until set.
     */
    public DownloadResult() {
        message = "";
        name = "";
        path = "";
    }

    public String getCpId() {
        return cpId;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    public Uri getLocalUri() {
        return localUri;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getProgress() {
        return progress;
    }

    public int getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public void setCpId(String cpId) {
        this.cpId = cpId;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setLocalUri(Uri localUri) {
        this.localUri = localUri;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Divides in floating point, scales to a percentage and truncates, then clamps to 0..100. For
     * example, 512 of 2048 bytes gives 25, a fileSize of 0 or below gives 0, and 3000 of 2048 is
     * capped at 100.
     */
    public void updateProgress() {
        long progress = fileSize <= 0 ? 0 : (int) (((double) downloadedSize) / fileSize * 100);
        this.setProgress(Math.max(Math.min(progress, 100), 0));
    }
}
