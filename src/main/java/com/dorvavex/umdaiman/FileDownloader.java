/*
 * Runs download requests one at a time on IntentService's worker thread. Each request fetches a
 * URI into a file through HttpFileFetcher and reports every stage as a local broadcast that
 * carries a copy of the request's extras. onHandleIntent reads the extras, stores the current
 * source URI and timestamp in volatile fields, and calls downloadFile, which holds a Wi-Fi lock
 * around the fetch. Cancel requests are handled in onStartCommand on the main thread: a matching
 * request sets the cancelled flags on the service and on the current ProgressListener, and
 * onProgress returns that flag to tell the fetcher to stop. onDestroy sets the same flags.
 */
package com.dorvavex.umdaiman;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Keys for extras of request intents and of the broadcasts; cancel intents use FROM_URI and
	 * TIMESTAMP too.
	 */
	final static class IntentExtras {
		/**
		 * (required) String source URI.
		 */
		final static String FROM_URI = "com.dorvavex.umdaiman.extra.FROM_URI";
		/**
		 * Timestamp of the request. When cancelling a download, the timestamp of the cancellation request will be compared to the timestamp of the most recent download request.
		 */
		final static String TIMESTAMP = "com.dorvavex.umdaiman.extra.TIMESTAMP";
		/**
		 * (required) String destination path in the filesystem. This may be a filename, or a directory in which the filename will be determined automatically.
		 */
		final static String TO_PATH = "com.dorvavex.umdaiman.extra.TO_PATH";

		/**
		 * Optional settings passed straight to HttpFileFetcher; OVERWRITE defaults to true in
		 * onHandleIntent.
		 */
		final static String ACCEPT_HEADER = "com.dorvavex.umdaiman.extra.ACCEPT_HEADER";
		final static String UNACCEPTABLE_MIME_TYPES = "com.dorvavex.umdaiman.extra.UNACCEPTABLE_MIME_TYPES";
		final static String OVERWRITE = "com.dorvavex.umdaiman.extra.OVERWRITE";

		/**
		 * Added by the service to PROGRESS and ERROR broadcasts, on top of the request's own
		 * extras.
		 */
		final static String PROGRESS_BYTES = "com.dorvavex.umdaiman.extra.PROGRESS_BYTES";
		final static String TOTAL_BYTES = "com.dorvavex.umdaiman.extra.TOTAL_BYTES";
		final static String ERROR_MESSAGE = "com.dorvavex.umdaiman.extra.ERROR_MESSAGE";
	}
	final static class IntentActions {
		final static String CANCEL = "com.dorvavex.umdaiman.FileDownloader.action.CANCEL";
	}
	/**
	 * Actions of local broadcasts; each one copies the request's extras and then sets FROM_URI.
	 */
	final static class Broadcasts {
		final static String DOWNLOADING = "com.dorvavex.umdaiman.FileDownloader.broadcast.DOWNLOADING";
		final static String PROGRESS = "com.dorvavex.umdaiman.FileDownloader.broadcast.PROGRESS";
		final static String CANCELLED = "com.dorvavex.umdaiman.FileDownloader.broadcast.CANCELLED";
		final static String ERROR = "com.dorvavex.umdaiman.FileDownloader.broadcast.ERROR";
		final static String DOWNLOADED = "com.dorvavex.umdaiman.FileDownloader.broadcast.DOWNLOADED";
	}

	public FileDownloader(){
		super("FileDownloader");
	}

	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread in
	 * onStartCommand, so all three are volatile.
	 */
	private volatile String sourceUri;
	private volatile long timestamp;
	private volatile boolean cancelled;

	/**
	 * Progress callback for a single fetch, holding the URI and a copy of the request intent so
	 * its broadcasts match the others.
	 */
	private final class ProgressListener implements HttpFileFetcher.ProgressCallback {
		private String fromUri;
		private Intent originalIntent;
		private long totalBytes;

		ProgressListener(final String fromUri, final Intent originalIntent){
			super();
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		/**
		 * Per-download flag, set together with the service flag, so a cancel reaches a fetch that
		 * is already running.
		 */
		volatile boolean cancelled;

		/**
		 * Example: a 100 MB total gives 5 MB steps, a 10 MB total gives 0.5 MB, so the 2 MB floor
		 * applies, and a total of 0 (before setTotalBytes) also gives 2 MB.
		 */
		@Override
		public final int getProgressInterval(){
			// Report at 5% intervals, with a minimum of 2 MB
			return Math.max((int)(this.totalBytes*0.05), 2*1024*1024);
		}

		/**
		 * A true return asks the fetcher to stop; once cancelled, no further PROGRESS broadcasts
		 * are sent.
		 */
		@Override
		public final boolean onProgress(final long downloadedBytes){
			if(!this.cancelled){
				broadcastProgress(this.fromUri, downloadedBytes, this.totalBytes, this.originalIntent);
			}
			return this.cancelled;
		}

		@Override
		public final void setTotalBytes(final long totalBytes){
			this.totalBytes = totalBytes;
		}
	}
	/**
	 * Replaced for each request, so onStartCommand and onDestroy only flag the current download.
	 */
	ProgressListener progressListener;

	LocalBroadcastManager broadcastManager;

	private void broadcastCancelled(final String fromUri, final Intent originalIntent){
		final Intent intent = new Intent();
		intent.setAction(Broadcasts.CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null){
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(IntentExtras.FROM_URI, fromUri);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent){
		final Intent intent = new Intent();
		intent.setAction(Broadcasts.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null){
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(IntentExtras.FROM_URI, fromUri);
		intent.putExtra(IntentExtras.ERROR_MESSAGE, errorMessage);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null for a missing URI or path, or after an IOException once ERROR is broadcast;
	 * otherwise returns the target file. The IllegalArgumentException for an unknown filename is
	 * not caught here.
	 */
	private File downloadFile(final String sourceUri, final String destPath,
		final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent){
		if(sourceUri == null || destPath == null){
			return null;
		}

		// If destination is a folder, determine filename using the source URL
		File destFile = new File(destPath);
		// Example: a directory path "/downloads" and a URI ending in "report.pdf" resolve to
		// "/downloads/report.pdf" via URLUtil.guessFileName.
		if(destFile.isDirectory()){
			String filename = URLUtil.guessFileName(sourceUri, null, null);

			if(filename == null){
				throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
			}

			destFile = new File(destFile, filename);
		}

		// An existing file is returned without fetching, and onHandleIntent then reports it as
		// DOWNLOADED.
		if(!overwrite && destFile.exists()){
			return destFile;
		}

		final WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// A full-mode lock keeps Wi-Fi active during the fetch; with reference counting off, a
		// single release frees it.
		final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try{
			if(wifiLock != null){
				wifiLock.setReferenceCounted(false);
				try{
					wifiLock.acquire();
				} catch(final UnsupportedOperationException operationException){
					operationException.printStackTrace();
				}
			}

			// DOWNLOADING carries the resolved absolute path, which may differ from TO_PATH when
			// that was a directory.
			this.broadcastDownloading(sourceUri, destFile.getAbsolutePath(), intent);

			// A copy of the intent is passed so the listener's broadcasts keep the request's
			// original extras.
			this.progressListener = new ProgressListener(sourceUri, new Intent(intent));
			HttpFileFetcher.fetch(sourceUri, destFile, acceptHeader, unacceptableMimeTypes, this.progressListener);
		} catch(final IOException exception){
			exception.printStackTrace();
			this.broadcastError(sourceUri, exception.getMessage(), intent);
			return null;
		} finally{
			// Runs on every path, including the IOException return and any exception from fetch,
			// so the lock is never left held.
			if(wifiLock != null && wifiLock.isHeld()){
				wifiLock.release();
			}
		}
		return destFile;
	}

	private void broadcastProgress(final String fromUri, final long downloadedBytes, final long totalBytes, final Intent originalIntent){
		final Intent intent = new Intent();
		intent.setAction(Broadcasts.PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null){
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(IntentExtras.FROM_URI, fromUri);
		intent.putExtra(IntentExtras.PROGRESS_BYTES, downloadedBytes);
		intent.putExtra(IntentExtras.TOTAL_BYTES, totalBytes);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(final String fromUri, final String toPath, final Intent originalIntent){
		final Intent intent = new Intent();
		intent.setAction(Broadcasts.DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null){
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(IntentExtras.FROM_URI, fromUri);
		intent.putExtra(IntentExtras.TO_PATH, toPath);
		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast method uses it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		// Stops a fetch still running when the service is destroyed.
		this.cancelled = true;
		if(this.progressListener != null){
			this.progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent){
		// A cancel request was handled in onStartCommand and starts no download.
		if(IntentActions.CANCEL.equals(intent.getAction())){
			return;
		}
		this.sourceUri = intent.getStringExtra(IntentExtras.FROM_URI);
		// A missing timestamp reads as 0, which onStartCommand treats as no timestamp.
		this.timestamp = intent.getLongExtra(IntentExtras.TIMESTAMP, 0);
		final String destPath = intent.getStringExtra(IntentExtras.TO_PATH);
		final String acceptHeader = intent.getStringExtra(IntentExtras.ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(IntentExtras.UNACCEPTABLE_MIME_TYPES);
		final boolean overwrite = intent.getBooleanExtra(IntentExtras.OVERWRITE, true);

		// ERROR is broadcast even when sourceUri is null, with a null FROM_URI.
		if(sourceUri == null || destPath == null){
			this.broadcastError(this.sourceUri, this.getString(R.string.error_invalid_parameters), intent);
			return;
		}

		final File downloadedFile = this.downloadFile(this.sourceUri, destPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// Checked before the null result, so a stopped fetch reports CANCELLED instead of
		// DOWNLOADED, and is also reported after an IOException if the flag was set.
		if(this.cancelled){
			this.broadcastCancelled(this.sourceUri, intent);
			return;
		}

		// Null here means ERROR was already broadcast inside downloadFile.
		if(downloadedFile == null){
			return;
		}

		String fromUri = this.sourceUri;
		String toPath = downloadedFile.getAbsolutePath();

		final Intent downloadedIntent = new Intent();
		downloadedIntent.setAction(Broadcasts.DOWNLOADED);
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null){
			downloadedIntent.putExtras(intent.getExtras());
		}
		downloadedIntent.putExtra(IntentExtras.FROM_URI, fromUri);
		downloadedIntent.putExtra(IntentExtras.TO_PATH, toPath);
		this.broadcastManager.sendBroadcast(downloadedIntent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId){
		// Handle cancel requests
		if(intent != null){
			final String action = intent.getAction();
			if(action != null && action.equals(IntentActions.CANCEL)){
				boolean isTimestampMatch = true;
				final String fromUri = intent.getStringExtra(IntentExtras.FROM_URI);

				// Example: a download stamped 200 ignores a cancel stamped 150, while a cancel
				// stamped 0 always passes this check.
				final long cancelTimestamp = intent.getLongExtra(IntentExtras.TIMESTAMP, 0);
				// Ignore cancel request if the timestamp is older than the most recent download request.
				// Only do this if both timestamps are nonzero, otherwise we treat this as a forced cancellation request
				if(cancelTimestamp != 0 && this.timestamp != 0 && cancelTimestamp < this.timestamp){
					isTimestampMatch = false;
				}

				// && binds tighter than ||, so a null FROM_URI cancels whatever is running
				// regardless of timestamp. Otherwise the URI must be non-empty, equal the current
				// sourceUri and pass the timestamp check, so an empty string never cancels.
				if(fromUri == null || fromUri.length() > 0 && fromUri.equals(this.sourceUri) && isTimestampMatch){
					this.cancelled = true;
					if(this.progressListener != null){
						this.progressListener.cancelled = true;
					}
					// onHandleIntent also sends its own CANCELLED broadcast once downloadFile
					// returns with the flag set.
					this.broadcastCancelled(this.sourceUri, intent);
					// stopSelf() with no start id stops the service whatever start ids are still
					// pending.
					this.stopSelf();
				}
			}
		}

		// Cancel intents are passed on too, so IntentService counts their start ids when it stops
		// itself; onHandleIntent skips them.
		return super.onStartCommand(intent, flags, startId);
	}
}
