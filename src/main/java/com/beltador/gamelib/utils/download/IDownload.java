package com.beltador.gamelib.utils.download;

/**
 * Implemented by the game and given to {@link DownloadService#registerDownloadCallback(IDownload)}:
 * the service polls it for the progress shown in the download notification.
 */
public interface IDownload {

    /**
     * @return the game's download progress, 0..100; 100 ends the polling.
     */
    int getProgress();
}
