/*
 * Checks that every so file in soInfoList exists under dirPath and that its MD5 matches the
 * entry's download hash. Progress is reported as bytes read over the sum of the download sizes.
 * The setters fill the three public fields, and verifyFiles reads all three; it stops and returns
 * false at the first file that fails.
 */
package com.netease.ntunisdk.unifix.util;

import android.text.TextUtils;

import com.netease.ntunisdk.unifix.model.SoInfoEntity;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.List;

public class SoFileVerifier {
    /**
     * 回调接口，用于通知 MD5 计算进度
     */
    public interface ProgressListener {
        void onProgress(double progress);
    }

    /**
     * Public fields are set through the setters below; verifyFiles reads them and does not change
     * them.
     */
    public List<SoInfoEntity> soInfoList;
    public ProgressListener progressListener;
    public String dirPath;

    /**
     * Returns false for a null or empty list, for a file that can't be read, or for a hash
     * mismatch. Returns true only when every file matches. The progress count carries across
     * files, so the fraction reported is for the whole list.
     */
    public boolean verifyFiles() {
        if (soInfoList == null || soInfoList.isEmpty()) {
            return false;
        }

        // 计算文件总大小
        long totalSize = 0;
        for (SoInfoEntity entity : soInfoList) {
            // The total is the sum of the configured download sizes, not the file lengths on disk;
            // progress is bytes read divided by this sum.
            totalSize += entity.getSize4Download();
        }

        File folder = new File(dirPath);
        double progress = 0.0;
        int progressUpdateCounter = 0;

        for (SoInfoEntity entity : soInfoList) {
            try (FileInputStream fis = new FileInputStream(new File(folder, entity.getName()))) {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                byte[] buffer = new byte[8192]; // 8KB 缓冲区
                int read;

                if (progressListener != null) {
                    while ((read = fis.read(buffer)) != -1) {
                        messageDigest.update(buffer, 0, read);
                        progress += read;  // 更新已读取的字节数

                        // 控制进度更新频率，防止过多回调
                        progressUpdateCounter++;
                        // A callback fires after 101 reads, which is at most 101 × 8192 = 827,392
                        // bytes, and once more at the end of each file.
                        if (progressUpdateCounter > 100) {
                            progressListener.onProgress(progress / totalSize);
                            progressUpdateCounter = 0;
                        }
                    }
                    progressListener.onProgress(progress / totalSize);
                } else {
                    while ((read = fis.read(buffer)) != -1) {
                        messageDigest.update(buffer, 0, read);
                    }
                }

                byte[] digest = messageDigest.digest();
                StringBuilder sb = new StringBuilder(32);
                for (byte b : digest) {
                    // Adding 256 gives every byte three hex digits, and substring(1) drops the
                    // leading 1, leaving two zero-padded lowercase digits. Example: 0x0A becomes
                    // 266, then "10a", then "0a".
                    sb.append(Integer.toString((b & 0xFF) + 256, 16).substring(1));
                }
                String md5Hex = sb.toString();

                // The comparison is case-sensitive, so the expected hash must be lowercase hex to
                // match.
                if (TextUtils.isEmpty(md5Hex) || !md5Hex.equals(entity.getHash4Download())) {
                    return false;
                }
            } catch (Throwable t) {
                // Any throwable, including a missing file or a missing MD5 algorithm, counts as a
                // failed check.
                return false;
            }
        }
        return true;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public void setSoInfoList(List<SoInfoEntity> soInfoList) {
        this.soInfoList = soInfoList;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }
}
