/*
 * Checks a file against an expected MD5 hex string while a timer reports read progress. verify
 * runs computeMd5, which streams the file through a digest and adds each chunk to bytesRead.
 * Meanwhile ProgressTask reads bytesRead and totalSize once a second on the timer thread and
 * passes a percentage to the listener. verify then cancels the timer and turns the result into a
 * boolean, so the progress fields are shared state between the two threads.
 */
package com.netease.ntunisdk.unifix.util;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Timer;
import java.util.TimerTask;

public class FileVerifier {

	public static final String TAG = "VerifyFile";

	public static final int BUFFER_SIZE = 16 * 1024;

	public final String filePath;
	public final String expectedMd5;
	public final ProgressListener listener;
	public Timer progressTimer;
	public long totalSize;
	public long bytesRead;

	public FileVerifier(String filePath, String md5, ProgressListener listener) {
		this.filePath = filePath;
		this.expectedMd5 = md5;
		this.listener = listener;
	}

	public final VerifyResult computeMd5() {
		try {
			UniFixLog.debug(TAG, "md5: " + expectedMd5);

			bytesRead = 0;
			totalSize = new File(filePath).length();
			// File.length returns 0 for both an empty and a missing file, so either case yields
			// EXCEPTION before any timer starts.
			if (totalSize == 0) {
				return VerifyResult.EXCEPTION;
			}

			progressTimer = new Timer();
			progressTimer.schedule(new ProgressTask(), 1000, 1000);

			try (FileInputStream fis = new FileInputStream(filePath)) {
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");

				byte[] buffer = new byte[BUFFER_SIZE];
				int length;
				while ((length = fis.read(buffer)) > 0) {
					messageDigest.update(buffer, 0, length);
					bytesRead += length;
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : messageDigest.digest()) {
					// Masking with 0xff maps a negative byte to 0-255, and single-digit values get
					// a leading zero, e.g. 0x0a becomes "0a", so the result is always 32 lowercase
					// hex characters.
					String temp = Integer.toHexString(b & 0xff);
					if (temp.length() == 1) {
						sb.append("0");
					}
					sb.append(temp);
				}
				UniFixLog.debug(TAG, "file md5: " + sb);
				// equals is case-sensitive, so an expected value written in uppercase reports
				// NOT_MATCHED.
				return sb.toString().equals(expectedMd5) ? VerifyResult.MATCHED : VerifyResult.NOT_MATCHED;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return VerifyResult.EXCEPTION;
		}
	}

	public class ProgressTask extends TimerTask {

		@Override
		public void run() {
			try {
				double v = ((double) bytesRead / (double) totalSize) * 100.0;
				// Capped so the timer never reports completion, e.g. once every byte is read the
				// listener gets 99.99.
				if (v >= 100.0) v = 99.99;
				listener.onProgress((float) v);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public void stopTimer() {
		try {
			if (progressTimer != null) {
				progressTimer.cancel();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public boolean verify() {
		VerifyResult verifyRet = computeMd5();
		// Runs whatever computeMd5 returned, including EXCEPTION.
		stopTimer();
		return verifyRet == VerifyResult.MATCHED;
	}

	public enum VerifyResult {
		MATCHED, /*验证成功*/
		NOT_MATCHED, /*不匹配*/
		EXCEPTION, /*验证过程异常*/
	}

	public interface ProgressListener {
		void onProgress(float progress);
	}
}
