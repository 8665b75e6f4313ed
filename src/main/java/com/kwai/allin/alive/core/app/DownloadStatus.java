package com.kwai.allin.alive.core.app;

import android.text.TextUtils;

import com.kwai.allin.alive.GlobalConfig;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;

/**
 * Download states by url and target path, with FileDownloadStatus's codes (Constant).
 */
public final class DownloadStatus {

    private DownloadStatus() {
    }

    /**
     * 下载数据加载: sets the download library up with the box's context.
     */
    public static void init() {
        FileDownloader.setup(GlobalConfig.getContext());
    }

    /**
     * An empty path means the library's default path for the url. With no record, a finished file
     * counts as completed and a partial one as paused.
     */
    public static byte query(String url, String path) {
        if (TextUtils.isEmpty(url)) {
            return FileDownloadStatus.INVALID_STATUS;
        }
        if (TextUtils.isEmpty(path)) {
            path = FileDownloadUtils.getDefaultSaveFilePath(url);
        }
        byte status = FileDownloader.getImpl().getStatus(url, path);
        if (status == FileDownloadStatus.INVALID_STATUS) {
            if (new File(path).exists()) {
                return FileDownloadStatus.completed;
            }
            if (new File(FileDownloadUtils.getTempPath(path)).exists()) {
                return FileDownloadStatus.paused;
            }
        }
        return status;
    }
}
