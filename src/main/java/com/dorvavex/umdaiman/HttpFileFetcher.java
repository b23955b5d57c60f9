/*
 * Downloads one URL into a file. The HTTP status and the MIME type are checked before any byte is
 * written. The body is then copied in 8 KB reads, and the ProgressCallback is told the total
 * length, is called whenever at least one interval of bytes has arrived, and is called once more
 * at the end. On any of these failures the partial file is deleted.
 */
package com.dorvavex.umdaiman;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches one URL into a file over HttpURLConnection, reporting progress to a callback that can
 * stop the transfer.
 */
final class HttpFileFetcher {
	interface ProgressCallback {
		/**
		 * Bytes between two onProgress calls.
		 */
		int getProgressInterval();

		/**
		 * Returns true to stop the transfer.
		 */
		boolean onProgress(long downloadedBytes);

		/**
		 * Called once the response length is known, -1 when the server gives none.
		 */
		void setTotalBytes(long totalBytes);
	}

	private HttpFileFetcher(){
	}

	/**
	 * A refused MIME type or an HTTP error status is an IOException and leaves no file. A transfer
	 * stopped by the callback leaves no file either.
	 */
	static void fetch(final String uri, final File file, final String acceptHeader,
		final Collection<String> unacceptableMimeTypes, final ProgressCallback callback) throws IOException{
		final HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
		try{
			if(acceptHeader != null){
				connection.setRequestProperty("Accept", acceptHeader);
			}
			final int status = connection.getResponseCode();
			// Any status outside 2xx fails, including redirects that HttpURLConnection did not
			// follow.
			if(status < 200 || status >= 300){
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + uri);
			}
			final String contentType = connection.getContentType();
			if(contentType != null && unacceptableMimeTypes != null){
				// Parameters are cut off before the comparison: "audio/mpeg; charset=x" is
				// compared as "audio/mpeg", ignoring case.
				final String mimeType = contentType.split(";")[0].trim();
				for(final String refused : unacceptableMimeTypes){
					if(mimeType.equalsIgnoreCase(refused)){
						throw new IOException("Unacceptable MIME type " + mimeType + ": " + uri);
					}
				}
			}
			// getContentLength is an int, so this is -1 when the length is unknown.
			final long totalBytes = connection.getContentLength();
			callback.setTotalBytes(totalBytes);
			// A zero or negative interval becomes 1, which reports after every read.
			final int interval = Math.max(callback.getProgressInterval(), 1);
			boolean stopped = false;
			long downloadedBytes = 0;
			long nextReport = interval;
			final byte[] buffer = new byte[8192];
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)){
				int count;
				while(!stopped && (count = in.read(buffer)) != -1){
					out.write(buffer, 0, count);
					downloadedBytes += count;
					// With interval 4096 and 8192-byte reads: the report at 8192 sets nextReport
					// to 12288, and the report at 16384 sets it to 20480. A report can therefore
					// cover more than one interval.
					if(downloadedBytes >= nextReport){
						nextReport = downloadedBytes + interval;
						stopped = callback.onProgress(downloadedBytes);
					}
				}
				// A final report always carries the full byte count, even if the last read was
				// just reported. Its answer can still stop the transfer and discard the file.
				if(!stopped){
					stopped = callback.onProgress(downloadedBytes);
				}
			} catch(final IOException exception){
				// Deletes the partial file before rethrowing. The streams are already closed at
				// this point by try-with-resources.
				file.delete();
				throw exception;
			}
			if(stopped){
				file.delete();
			}
		} finally{
			connection.disconnect();
		}
	}
}
