/*
 * Downloads a URL over HttpURLConnection into a uniquely named temporary file in the target
 * folder, then moves it to a name taken from an override, the Content-Disposition header or the
 * URL path. The public overloads fill in defaults and enter one private method with a fresh
 * PartialDownloadStatus. That method calls itself to follow redirects and to retry, passing a
 * status on so that every attempt writes to the same temporary file and can resume with a Range
 * request. A static initializer installs a PbDelegatingCookieManager as the JVM-wide cookie
 * handler, and each call gives it a private accepting CookieManager for the call's duration.
 */
package ru.welvatec;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import ru.welvatec.exception.FileDownloadException;
import ru.welvatec.exception.FileDownloadHttpException;
import ru.welvatec.web.PbDelegatingCookieManager;

/**
 * Скачивание файлов по HTTP с поддержкой повторных попыток и докачки
 *
 */
public class PbDownloadUtils {

	/**
	 * Pause in milliseconds between a failed attempt and the next one.
	 */
	private static final long WAIT_INTERVAL = 5_000;
	
	static {
		
		// Runs once when the class loads; the cast at the start of every download depends on the
		// default still being a PbDelegatingCookieManager.
		if (!(CookieHandler.getDefault() instanceof PbDelegatingCookieManager))
			CookieHandler.setDefault(new PbDelegatingCookieManager());
	}
	
	public static File downloadFile(Logger logger, URL url, File folder) throws IOException {
		return downloadFile(logger, url, folder, null, null, null, null, null, 1, new PartialDownloadStatus());
	}
	
	public static File downloadFile(Logger logger, URL url, File folder, Map<String, String> headers) throws IOException {
		return downloadFile(logger, url, folder, headers, null, null, null, null, 1, new PartialDownloadStatus());
	}
	
	public static File downloadFile(Logger logger, URL url, File folder, Map<String, String> headers, Integer connectTimeout, Integer readTimeout) throws IOException {
		return downloadFile(logger, url, folder, headers, connectTimeout, readTimeout, null, null, 1, new PartialDownloadStatus());
	}
	
	public static File downloadFile(Logger logger, URL url, File folder, Map<String, String> headers, Integer connectTimeout, Integer readTimeout, String fileNameOverride) throws IOException {
		return downloadFile(logger, url, folder, headers, connectTimeout, readTimeout, fileNameOverride, null, 1, new PartialDownloadStatus());
	}
	
	/**
	 * maxTries counts all attempts, so 3 means the first try plus up to two resumptions.
	 */
	public static File downloadFile(Logger logger, URL url, File folder, Map<String, String> headers, Integer connectTimeout, Integer readTimeout, String fileNameOverride, int maxTries) throws IOException {
		return downloadFile(logger, url, folder, headers, connectTimeout, readTimeout, fileNameOverride, null, maxTries, new PartialDownloadStatus());
	}
	
	/**
	 * wasCancelCalled is polled before every buffer read, and returning true throws out of the
	 * current attempt.
	 */
	public static File downloadFile(Logger logger, URL url, File folder, Map<String, String> headers, Integer connectTimeout, Integer readTimeout, String fileNameOverride, Supplier<Boolean> wasCancelCalled, int maxTries) throws IOException {
		return downloadFile(logger, url, folder, headers, connectTimeout, readTimeout, fileNameOverride, wasCancelCalled, maxTries, new PartialDownloadStatus());
	}
	
	/**
	 * Performs one attempt described by downloadStatus: try 0 sends a plain request and writes
	 * from scratch, while later tries request the bytes after previouslyDownloaded and append when
	 * the server answers 206. Returns the renamed final file, or throws FileDownloadException once
	 * tries run out.
	 */
	private static File downloadFile(Logger logger, URL url, File folder, Map<String, String> headers, Integer connectTimeout, Integer readTimeout, String fileNameOverride, Supplier<Boolean> wasCancelCalled, int maxTries, PartialDownloadStatus downloadStatus) throws IOException {
		
		// Progress is logged at FINE at most once per this many minutes.
		int logIntervalInMinutes = 1;
		
		// Only the first attempt picks the name; redirects and retries receive a status that
		// already carries it.
		if (downloadStatus.getTempFileName() == null)
			downloadStatus.setTempFileName("pbdownload_" + UUID.randomUUID());

		// Fallback final name, the last URL path segment; a non-blank Content-Disposition header
		// replaces it below.
		String realFileName = FilenameUtils.getName(url.getPath());
		
		//скачивание идет во временный файл, который затем переименовывается
		File file = new File(folder, downloadStatus.getTempFileName());
		PbDelegatingCookieManager manager = (PbDelegatingCookieManager) CookieHandler.getDefault();
		
		try {
			manager.putDelegate(new CookieManager(null, CookiePolicy.ACCEPT_ALL)); //собственные cookie на время скачивания, в finally убираются
			
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			
			if (connectTimeout != null)
				connection.setConnectTimeout(connectTimeout);
			
			if (readTimeout != null)
				connection.setReadTimeout(readTimeout);
			
			//при повторной попытке запрашиваем только недостающую часть
			if (downloadStatus.getTryCount() > 0)
				connection.setRequestProperty("Range", "bytes=" + downloadStatus.getPreviouslyDownloaded() + "-");
			
			if (headers != null)
				for (Map.Entry<String, String> entry: headers.entrySet())
					connection.setRequestProperty(entry.getKey(), entry.getValue());
			
			boolean redirect = false;
			boolean supportPartial = false;
			
			// Starts at the byte count of the earlier attempt, so a failure before any read still
			// hands the same offset to the next retry.
			long downloaded = downloadStatus.getPreviouslyDownloaded(); //сколько байт уже скачано
			
			try {
				int status = connection.getResponseCode();

				// A 200 response goes straight on, and 301, 302 and 303 are followed. A 206 is
				// accepted only on a retry. Anything else, 206 on a first try included, throws and
				// reaches the catch below.
				if (status != HttpURLConnection.HTTP_OK)
					if ((status == HttpURLConnection.HTTP_MOVED_TEMP) || (status == HttpURLConnection.HTTP_MOVED_PERM) || (status == HttpURLConnection.HTTP_SEE_OTHER))
						redirect = true;
					else if ((status == HttpURLConnection.HTTP_PARTIAL) && (downloadStatus.getTryCount() > 0))  {
						
						if (logger.isLoggable(Level.FINE))
							logger.fine("Сервер поддерживает возможность возобновления скачивания с момента обрыва, пытаемся докачать.");
						
						supportPartial = true;
					} else
						throw new FileDownloadHttpException(status, "Ошибка при скачивании, сервер вернул ошибку: " + status + " " + connection.getResponseMessage());
				
				if (redirect) {
					String newUrl = connection.getHeaderField("Location");
					// Follows the Location header by recursion without limiting the number of
					// hops; the same status object is passed so the try count does not grow. The
					// call makes its own retries, so its failure is not retried here.
					return downloadFile(logger, URI.create(newUrl).toURL(), folder, headers, connectTimeout, readTimeout, fileNameOverride, wasCancelCalled, maxTries, downloadStatus);
				}
				
				// A retry answered with 200 carries the whole file again, so the count restarts at
				// zero and the output file below is truncated instead of appended to.
				if ((downloadStatus.getTryCount() > 0) && !supportPartial)
					downloaded = 0;
				
				if (logger.isLoggable(Level.FINE)) 
					if (downloaded > 0)
						logger.fine(String.format("Загрузка файла по ссылке '%s' в папку '%s' (ранее уже было скачано %,d байт)", url, folder, downloaded));
					else
						logger.fine(String.format("Загрузка файла по ссылке '%s' в папку '%s'", url, folder));
				
				try (InputStream inputStream = connection.getInputStream()) {
					
					String contentDisposition = connection.getHeaderField("Content-Disposition");
					
					if (!StringUtils.isBlank(contentDisposition))
						realFileName = extractFileNameFromContentDisposition(contentDisposition);
					
					// On a retry the Content-Length covers only the remaining range, so the bytes
					// already held are added: 1,000 held plus a 4,000-byte remainder gives 5,000.
					long totalContentLength = (downloadStatus.getTryCount() == 0) ? connection.getContentLengthLong() : (connection.getContentLengthLong() + downloaded);
					
					if (logger.isLoggable(Level.FINE))
						logger.fine(String.format("Размер файла '%s' - %,d байт", url, totalContentLength));
					
					byte[] buffer = new byte[64 * 1024];
					long nextLogTime = System.currentTimeMillis() + (logIntervalInMinutes * 60 * 1000);
					
					// Appends when bytes from an earlier attempt are kept and truncates otherwise.
					try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file, downloaded > 0))) {
						
						while (true) {
							if ((wasCancelCalled != null) && wasCancelCalled.get())
								throw new FileDownloadException(String.format("Загрузка файла '%s' прервана пользователем", url));
							
							int len = inputStream.read(buffer);
							
							// End of stream counts as success only once at least the expected
							// length has arrived; a shorter stream throws, and the outer catch
							// turns that into a resume while tries remain.
							if (len < 0) {
								if (downloaded >= totalContentLength) {
									if (logger.isLoggable(Level.FINE))
										logger.fine(String.format("Файл по ссылке '%s' полностью загружен", url));
									
									break;
								}
								
								logger.severe(String.format("При скачивании файла по ссылке '%s' что-то пошло не так, ожидаемый размер: '%s', скачано - '%s'.", url, totalContentLength, downloaded));
								throw new IOException("Скачивание файла было прервано");
							}
							
							downloaded += len;
							
							outputStream.write(buffer, 0, len);
							
							if (logger.isLoggable(Level.FINE))
								if (System.currentTimeMillis() > nextLogTime) {
									// Integer division, so 3,500,000 of 10,000,000 bytes logs 35.
									logger.fine(String.format("Загружено %s%% файла '%s'", (downloaded * 100) / totalContentLength, url));
									nextLogTime = System.currentTimeMillis() + (logIntervalInMinutes * 60 * 1000);
								}
							
						}	
					} catch (FileNotFoundException e) {
						// Failing to open the output file deletes the temporary file, and the
						// wrapping exception then reaches the outer catch like any other failure.
						file.delete();
						throw new FileDownloadException(e);
					}
				}
			} catch (Exception e) {
				// Every exception before a redirect, cancellation and HTTP errors too, is retried
				// while tries remain, maxTries attempts in all; the new status carries the bytes
				// written so far. With maxTries 1 the temporary file is deleted at once.
				if (!redirect && (downloadStatus.getTryCount() + 1 < maxTries)) {
					logger.warning("Скачивание было прервано, попытки не исчерпаны, пробуем возобновить.");
					waitBeforeRetry();
					return downloadFile(logger, url, folder, headers, connectTimeout, readTimeout, fileNameOverride, wasCancelCalled, maxTries, new PartialDownloadStatus(downloadStatus, downloaded));
				} else {
					file.delete();
					throw new FileDownloadException(e);
				}
			}
			
			// An explicit override wins; otherwise the Content-Disposition or URL name is used,
			// and a blank name keeps the temporary file as the result.
			if (fileNameOverride == null)
				fileNameOverride = realFileName;
			
			File realFile = !StringUtils.isBlank(fileNameOverride) ? new File(folder, fileNameOverride) : file;
			
			// An existing file with the final name is deleted first because Files.move without
			// options fails when the target exists.
			if (!realFile.getPath().equals(file.getPath())) {
				if (realFile.exists())
					realFile.delete();
				
				Files.move(file.toPath(), realFile.toPath());
			}
			
			return realFile;
		}
		finally {
			// Runs on every exit, so each attempt's cookie store lasts only for that attempt;
			// nested redirect or retry calls clear it on their own way out too.
			manager.clearDelegate();
		}
	}
	
	/**
	 * An interrupt during the pause throws FileDownloadException from inside the catch block, so
	 * it ends the download instead of counting as another failed try.
	 */
	private static void waitBeforeRetry() {
		try {
			Thread.sleep(WAIT_INTERVAL);
		} catch (InterruptedException e) {
			throw new FileDownloadException(e);
		}
	}

	private static String extractFileNameFromContentDisposition(String contentDisposition) {
		try {
			// Keeps the text after filename=, unquoted, up to a quote or semicolon,
			// percent-decodes it as UTF-8 and keeps the last path segment, so
			// filename="dir/a%20b.txt" yields "a b.txt". A header without filename= passes through
			// the regex whole.
			return FilenameUtils.getName(URLDecoder.decode(contentDisposition.replaceFirst("(?i)^.*filename=\"?([^\";]+)\"?.*$", "$1"), "UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("Удивительная ситуация: UTF-8 не поддерживается.", ex);
		}
	}

	/**
	 * State handed from one attempt to the next. Only the temporary file name can change after
	 * construction, and it is set by the first attempt. The copying constructor builds the next
	 * attempt's status with the try count raised by one and the offset to resume from.
	 */
	private static class PartialDownloadStatus {
		private String tempFileName = null;
		/**
		 * 0 on the first attempt; redirects keep it and retries raise it by one.
		 */
		private final int tryCount;
		private final long previouslyDownloaded;
		
		private PartialDownloadStatus() {
			tryCount = 0;
			previouslyDownloaded = 0;
		}
		
		private PartialDownloadStatus(PartialDownloadStatus previous, long currentlyDownloaded) {
			tempFileName = previous.tempFileName;
			tryCount = previous.tryCount + 1;
			previouslyDownloaded = currentlyDownloaded;
		}
		
		public String getTempFileName() {
			return tempFileName;
		}
		
		public void setTempFileName(String tempFileName) {
			this.tempFileName = tempFileName;
		}
		
		public int getTryCount() {
			return tryCount;
		}
		
		public long getPreviouslyDownloaded() {
			return previouslyDownloaded;
		}
	}
}
