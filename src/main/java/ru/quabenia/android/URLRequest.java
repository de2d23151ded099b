/*
 * Abstract AsyncTask that downloads a URL either into a file, when a path is given as the second
 * argument, or into memory. Progress goes through publishProgress to onProgress. The outcome is
 * routed on the UI thread to onError if an exception was caught, else to onComplete. Subclasses
 * supply only the three abstract callbacks, and onPostExecute and onProgressUpdate are final.
 */
package ru.quabenia.android;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public abstract class URLRequest extends AsyncTask<Object, Integer, Object> {
	/**
	 * A non-null value makes onPostExecute call onError instead of onComplete.
	 */
	private Exception occuredException;
	
	/* Использование:
	 * request.execute(url, filePath) - скачивает данные в файл,
	 * результат - число скачанных байт;
	 * 
	 * request.execute(url) - результат - ByteArrayBuffer с данными.
	 * 
	 * Результат обрабатывается в onComplete, ошибка - в onError.
	 */
	protected abstract void onProgress(int done, int total);
	
	protected abstract void onComplete(Object result);
	
	protected abstract void onError(Exception e);
		
	protected Object doInBackground(Object... args) {
		Object result = null;
		try {
			// Concatenating with an empty string lets args[0] be any object whose text is the URL.
			URL url = new URL("" + args[0]);		
			URLConnection connection = url.openConnection();
									
			// Passed unchanged as the total in every progress report.
			int lengthOfFile = connection.getContentLength();
			int progressStep = 256 * 1024;
			int lastPublishedProgress = 0;
			int downloadedBytes = 0;
						
			Log.d("quabenia", "" + url.toString() + ": downloading " + lengthOfFile + " bytes");
					
			InputStream input = connection.getInputStream();
			ByteArrayBuffer baf = null;
			
			// Any argument count other than one selects file mode, with args[1] as the path.
			if (args.length != 1) {
				OutputStream output = new FileOutputStream((String) args[1]);
				try {
					byte data[] = new byte[32 * 1024];
					int count;
					while ((count = input.read(data)) != -1) {
					    if (isCancelled()) {
							return null;
						}
				    				    
					    output.write(data, 0, count);
						downloadedBytes += count;
					
						// Publishes when the count crosses a 256 KiB multiple. For example, last
						// 240 KiB gives 0 steps and now 272 KiB gives 1, so 100 > 0 and progress
						// is published.
						if (((downloadedBytes / progressStep) * 100) > ((lastPublishedProgress / progressStep) * 100)) {					
							publishProgress(downloadedBytes, lengthOfFile);
							lastPublishedProgress = downloadedBytes;						
						}
					}
					
					output.flush();
				} finally {
					// Closed on a cancel or an error too, not only after a full download.
					output.close();
					input.close();
				}
				
				// In file mode the result is the Integer byte count, and it is left null if the
				// task was cancelled.
				if (!isCancelled()) {
					result = downloadedBytes;
				}
			} else {
				BufferedInputStream stream = new BufferedInputStream(input);
				
				try {		
					baf = new ByteArrayBuffer(1024);
					result = baf;
					
					byte[] bytes = new byte[1024];
																																				
					while (true) {
						int s = stream.read(bytes);
						if (s == -1) {
							break;
						}
						if (isCancelled()) {
							result = null;
							break;
						}
						baf.append(bytes, 0, s);
						
						downloadedBytes += s;					
						// In memory mode progress is published after every read.
						publishProgress(downloadedBytes, lengthOfFile);
					}
				} finally {
					stream.close();	
				}	
				
				if (isCancelled()) {
					result = null;
				}
			}
	
		} catch (Exception ex) {
			occuredException = ex;
		}
					
		return result;
	}
	
	final protected void onPostExecute(Object result) {
		if (occuredException != null) {
			onError(occuredException);
		} else {
			onComplete(result);
		}
	}
	
	@Override
	final protected void onProgressUpdate(Integer... values) {
		// values[0] is the bytes downloaded and values[1] the content length.
		onProgress(values[0], values[1]);
	}

}
