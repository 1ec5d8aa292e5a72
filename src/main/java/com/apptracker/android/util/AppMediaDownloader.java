/*
 * Downloads a media file to a given folder and name on AsyncTask's thread pool. It reports the
 * saved file's absolute path to a listener, or null on failure. A single shared instance is
 * created on first use.
 */
package com.apptracker.android.util;

import android.os.AsyncTask;

import com.apptracker.android.request.AppRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AppMediaDownloader {
	private static AppMediaDownloader instance;

	public interface AppMediaDownloaderListener {
		void onCompleted(String localPath);
	}

	/**
	 * synchronized, so two threads asking at once still get the same instance.
	 */
	public static synchronized AppMediaDownloader getInstance() {
		if (instance == null) {
			instance = new AppMediaDownloader();
		}
		return instance;
	}

	// downloads off the main thread; the listener hears the local path on the main thread, or null where it failed
	public void downloadFileInBackground(final String url, final String folder, final String fileName,
			final AppMediaDownloaderListener listener) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				File file = new File(folder, fileName);
				try {
					// FileOutputStream creates or truncates the file; if the folder is missing it
					// throws, and the catch leads to the delete and a null result.
					OutputStream out = new FileOutputStream(file);
					boolean downloaded = AppRequest.download(url, out);
					out.close();
					if (downloaded) {
						return file.getAbsolutePath();
					}
				} catch (IOException e) {
					// no partial file is left
				}
				file.delete();
				return null;
			}

			@Override
			protected void onPostExecute(String localPath) {
				// listener must not be null; it gets null for a failed download and runs on the
				// main thread.
				listener.onCompleted(localPath);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
