/*
 * Downloads one APK over HTTP into per-part temporary files and joins them into the final APK
 * file. download() is the entry point: it claims the part in an in-process map and with a file
 * lock, then part 0 probes the server with a Range request. If the server answers with a parseable
 * Content-Range, part 0 starts one child downloader per remaining part on a thread pool, writes
 * its own slice, waits for the children and appends all part files in order. Otherwise it fetches
 * the whole body as a single part and renames it. Children report progress into the parent's
 * partProgress array, which part 0 sums for the external listener.
 */
package com.qq.e.v2.plugin.download;

import android.util.Pair;

import com.qq.e.v2.managers.GDTADManager;
import com.qq.e.v2.plugin.stat.StatReporter;
import com.qq.e.v2.plugin.storage.FilePaths;
import com.qq.e.v2.util.FileUtil;
import com.qq.e.v2.util.GDTLogger;
import com.qq.e.v2.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.channels.FileLock;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class ApkDownloader {

	/**
	 * Holds one key per part being downloaded in this process, so a second download() for the same
	 * package, task id and part index fails before touching the file; the value is unused.
	 */
	private final static ConcurrentHashMap<String, String> activeDownloads = new ConcurrentHashMap<String, String>();

	public interface ProgressListener {
		void onProgress(long downloaded, long total);
	}

	/**
	 * Number of parts used when the server supports ranges. It is read from configuration each
	 * time an instance is built and clamped to at least 1; only part 0 uses it.
	 */
	private final int maxParts = Math.max(
			1,
			GDTADManager.getInstance().getSM()
					.getInteger("downloaderCCTCount")); // 最大分片数
	private final DownloadTaskInfo task;
	private final File downloadDir;
	private final int partIndex;
	/**
	 * Starts at 1 for part 0 and is set in downloadFirstPart to maxParts or 1; children receive
	 * the final value from their parent.
	 */
	private int partCount;
	/**
	 * Full APK length in bytes. It is -1 until part 0 derives it from the first response, then
	 * passed to every child so all parts compute the same slice boundaries.
	 */
	private long totalLength;
	private File tmpFile;
	private RandomAccessFile tmpFileAccess;
	private FileLock fileLock;

	public ApkDownloader(DownloadTaskInfo task, File downloadDir) {
		this(task, downloadDir, 0, 1, -1);
	}

	private ApkDownloader(DownloadTaskInfo task, File downloadDir, int partIndex,
			int partCount, long totalLength) {
		this.task = task;
		this.downloadDir = downloadDir;
		this.partIndex = partIndex; // 下载任务序号；
		this.partCount = partCount; // 分片个数，不等同于下载任务个数
		this.totalLength = totalLength;
	}

	/**
	 * Request of the latest connection attempt, kept so downloadFirstPart can abort it on low
	 * space and in its finally block.
	 */
	private HttpGet currentRequest;

	/**
	 * Returns the response with true when the server honoured the range, with false when only a
	 * plain full-body GET succeeded, or null when both attempts failed. The Range start adds
	 * downloadedSize, the length already in this part's file, to the slice start. With totalLength
	 * 1000 and partCount 3, avg is 333, so part 1 with 10 bytes on disk asks for bytes=343-665,
	 * and part 2 with none asks for bytes=666-.
	 */
	private Pair<HttpResponse, Boolean> openRangeRequest(long downloadedSize) {
		BasicHttpParams params = new BasicHttpParams();
		HttpClientParams.setRedirecting(params, true);
		final DefaultHttpClient httpClient = new DefaultHttpClient(params);
		currentRequest = new HttpGet(task.getUrl());
		HttpParams httpRequestParams = currentRequest.getParams();
		if (httpRequestParams == null) {
			httpRequestParams = new BasicHttpParams();
		}
		HttpConnectionParams.setSoTimeout(httpRequestParams, 25000);
		HttpConnectionParams.setConnectionTimeout(httpRequestParams, 25000);
		currentRequest.setParams(httpRequestParams);
		// Part 0 asks for an open-ended range because the total length is not yet known;
		// writeStream later stops it at its slice end.
		if (partIndex == 0) {
			currentRequest.setHeader("Range", "bytes=" + downloadedSize + "-");
		} else {
			long avg = totalLength / partCount;
			if (partIndex == partCount - 1) {
				currentRequest.setHeader("Range", "bytes=" + (avg * partIndex + downloadedSize) + "-");
			} else {
				currentRequest.setHeader("Range", "bytes="
						+ (avg * partIndex + downloadedSize) + "-"
						+ (avg * (partIndex + 1) - 1));
			}
		}
		// 尝试可Range请求
		Pair<HttpResponse, Boolean> first = tryRangeRequest(currentRequest,
				httpClient);
		if (first != null) {
			return first;
		} else {
			// 尝试不可Range请求
			currentRequest.reset(); // tryRangeRequest 中止过的请求须先重置才能再次执行
			currentRequest.removeHeaders("Range");
			return tryPlainRequest(currentRequest, httpClient);
		}
	}

	/**
	 * Counts a response as resumable only when its status is 200 or 206 and its Content-Range
	 * header matches the whole pattern with both offsets parsed to non-negative values. In every
	 * other case it returns null, aborting the request when a response arrived, and the attempt is
	 * reported either way.
	 */
	private Pair<HttpResponse, Boolean> tryRangeRequest(HttpGet currentRequest,
			HttpClient httpClient) {
		Pair<HttpResponse, Boolean> result = null;
		long now = System.currentTimeMillis();
		try {
			HttpResponse response = httpClient.execute(currentRequest);
			if (isSuccessStatus(response)) {
				// 之后检查是否可以断点续传
				// HTTP/1.1 206 Partial Content
				// Content-Range: bytes 6502533-11067902/11067903
				Pattern p = Pattern.compile("bytes\\W+(\\d+)-(\\d+)/(\\d+)");
				Header contentRange = response.getLastHeader("Content-Range");
				Pair<Integer, Integer> range = null;
				Matcher matcher;
				if (contentRange != null
						&& (matcher = p.matcher(contentRange.getValue()))
						    .matches()) {
					int start = StringUtil.parseInteger(matcher.group(1), -1);
					int end = StringUtil.parseInteger(matcher.group(2), -1);
					if (start >= 0 && end >= 0) {
						range = new Pair<Integer, Integer>(start, end);
					}
				}
				if (range != null) {
					result = new Pair<HttpResponse, Boolean>(response, true);
					StatReporter
							.getInstance()
							.report(new StatReporter.StatEvent(
									"downloads.example",
									"down_connect_r_"
											+ partIndex, "-", 0,
									(int) (System.currentTimeMillis() - now), 0,
									0, 1), 1);
				} else { // 状态码成功，但无法续传
					try {
						currentRequest.abort();
					} catch (Throwable ignore) {
					}
					StatReporter.getInstance().report(
							new StatReporter.StatEvent(
									"downloads.example",
									"down_connect_r_"
											+ partIndex,
									"-",
									response.getStatusLine().getStatusCode(),
									(int) (System.currentTimeMillis() - now), 0,
									0, 2), 1);
				}
			} else {
				try {
					currentRequest.abort();
				} catch (Throwable ignore) {
				}
				StatReporter.getInstance().report(
						new StatReporter.StatEvent(
								"downloads.example",
								"down_connect_r_"
										+ partIndex,
								"-", response.getStatusLine().getStatusCode(),
								(int) (System.currentTimeMillis() - now), 0, 0,
								2), 1);
			}
		} catch (Throwable t) {
			StatReporter
					.getInstance()
					.report(new StatReporter.StatEvent("downloads.example",
							"down_connect_r_" + partIndex,
							"-", 1, (int) (System.currentTimeMillis() - now),
							0, 0, 2), 1);
		}
		return result;
	}

	/**
	 * Only 200 and 206 count as success; the client is set to follow redirects before this check.
	 */
	private static boolean isSuccessStatus(HttpResponse response) {
		boolean result = false;
		int status = response.getStatusLine().getStatusCode();
		if (status == HttpStatus.SC_OK
				|| status == HttpStatus.SC_PARTIAL_CONTENT) {
			result = true;
		}
		return result;
	}

	/**
	 * Offset in this part's file after the latest write, which equals the bytes this part holds;
	 * children report it as their progress.
	 */
	private long writtenBytes;

	/**
	 * Waits for each child future in index order and returns the first non-SUCC status; an
	 * ExecutionException or interruption from get() propagates to the caller. Only when all
	 * children succeed are part files 0 to partCount-1 appended to the APK file in order and
	 * deleted, so the byte order matches the slices. A null return means success.
	 */
	private DownloadStatus mergeParts(File tmpFile)
			throws InterruptedException, ExecutionException {
		DownloadStatus result = null;
		if (partCount != 1) {
			for (int i = 1; i < partCount; i++) {
				DownloadStatus status = partFutures[i].get();
				if (status != DownloadStatus.SUCC) {
					result = status;
					break;
				}
			}
			if (result == null) {
				for (int i = 0; i < partCount; i++) { // 尝试追加
					GDTLogger.d("BeforeDoAppend" + i + "@"
							+ System.currentTimeMillis());

					FilePaths.append(FilePaths.getApkFile(downloadDir, task),
							FilePaths.getPartFile(downloadDir, task, i));
					FilePaths.getPartFile(downloadDir, task, i).delete();
				}
			}
		} else {
			// 单分片直接重命名为目标文件
			FileUtil.renameTo(tmpFile, FilePaths.getApkFile(downloadDir, task));
		}
		return result;
	}

	/**
	 * Sends -1 for both values whenever the total is not positive, so a listener never receives a
	 * non-positive total.
	 */
	private void reportProgress(long downloadedBytes, long totalBytes) {
		if (progressListener != null) {
			if (totalBytes > 0) {
				progressListener.onProgress(downloadedBytes, totalBytes);
			} else {
				progressListener.onProgress(-1, -1);
			}
		}
	}

	/**
	 * Copies the body into this part's file from downloadedSize and stops at the part's length
	 * limit. Every part except the last gets avg bytes and the last gets the remainder: 1000 bytes
	 * over 3 parts gives 333, 333 and 334. With 300 bytes written and max 333, a 40-byte read
	 * writes only 33 bytes, and the loop ends because writeSize differs from readSize.
	 */
	private void writeStream(RandomAccessFile tmpFileRAF, long downloadedSize,
			InputStream input) throws IOException {
		byte[] buffer = new byte[40960];
		int readSize;
		int writeSize;
		tmpFileRAF.seek(downloadedSize);
		// Seeding writtenBytes with the resumed length makes both the progress figure and the
		// limit check count the bytes already on disk.
		writtenBytes = downloadedSize;
		final long avg = totalLength / partCount;
		long max;
		if (partCount > 0 && partIndex == partCount - 1) {
			max = totalLength - (avg * (partCount - 1));
		} else {
			max = avg;
		}
		while ((readSize = input.read(buffer)) > 0) {
			// 写入不超过本分片的长度
			writeSize = (int) Math.min(readSize, max - writtenBytes);
			tmpFileRAF.write(buffer, 0, writeSize); // seek由write函数自动完成
			writtenBytes = tmpFileRAF.getFilePointer();
			if (partIndex == 0) { // 第一个分片同时记录自身进度
				// Part 0 updates its own slot under the same lock the children's listener uses, so
				// the sum in getDownloadedBytes is taken over a stable array.
				synchronized (partProgress) {
					partProgress[0] = writtenBytes;
					reportProgress(getDownloadedBytes(), totalLength);
				}
			} else {
				reportProgress(getDownloadedBytes(), totalLength);
			}
			if (writeSize != readSize) { // 本分片已写满
				break;
			}
		}
	}

	/**
	 * A child returns only its own file length, which its listener forwards into the parent's
	 * array. Part 0 returns the sum of all slots, or 0 before partProgress exists.
	 */
	private long getDownloadedBytes() {
		long result = 0;
		if (partIndex != 0) {
			result = writtenBytes;
		} else {
			if (partProgress != null) {
				synchronized (partProgress) {
					for (long partBytes : partProgress) {
						result += partBytes;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Sends the request without a Range header and flags a 200 or 206 response false. That body
	 * starts at byte 0, which is why downloadFirstPart resets downloadedSize and resumePart
	 * rejects this result.
	 */
	private Pair<HttpResponse, Boolean> tryPlainRequest(HttpGet currentRequest,
			HttpClient httpClient) {
		Pair<HttpResponse, Boolean> result = null;
		long now = System.currentTimeMillis();
		try {
			HttpResponse response = httpClient.execute(currentRequest);
			if (isSuccessStatus(response)) {
				result = new Pair<HttpResponse, Boolean>(response, false);
				StatReporter.getInstance().report(
						new StatReporter.StatEvent(
								"downloads.example",
								"down_connect_nr_"
										+ partIndex, "-", 0,
								(int) (System.currentTimeMillis() - now), 0, 0,
								1), 1);
			} else {
				StatReporter.getInstance().report(
						new StatReporter.StatEvent(
								"downloads.example",
								"down_connect_nr_"
										+ partIndex,
								"-", response.getStatusLine().getStatusCode(),
								(int) (System.currentTimeMillis() - now), 0, 0,
								2), 1);
			}
		} catch (Throwable t) {
			StatReporter.getInstance().report(
					new StatReporter.StatEvent(
							"downloads.example",
							"down_connect_nr_" + partIndex,
							"-", 1, (int) (System.currentTimeMillis() - now),
							0, 0, 2), 1);
		}
		return result;
	}

	private ProgressListener progressListener;
	private long startTimeMillis;

	/**
	 * Returns null when the part file is open for read and write and this process holds an
	 * exclusive lock on it, otherwise an error status. The map key is added before the file work,
	 * so download() removes it whenever tmpFile was assigned. When the key was already present,
	 * tmpFile stays null and the other caller's key is left in place.
	 */
	private DownloadStatus checkAndOpenFile() {
		DownloadStatus status = null;
		if (downloadDir == null) {
			status = DownloadStatus.StorageStatusError;
		} else if (activeDownloads.containsKey(getLockKey())) {
			status = DownloadStatus.ConcurrentWritingError;
		} else {
			activeDownloads.put(getLockKey(), ""); // 这里在多进程情况下容易出问题，所以使用文件锁进一步保护
			tmpFile = FilePaths.getPartFile(downloadDir, task, partIndex);
			try {
				if (!tmpFile.exists() && !tmpFile.createNewFile()) {
					return DownloadStatus.StorageStatusError;
				}
				tmpFileAccess = new RandomAccessFile(tmpFile, "rw");
			} catch (IOException e) {
				DownloadLogger.log("FailToCreateTmpFileForAPK", e);
				return DownloadStatus.StorageStatusError;
			}
			try {
				fileLock = tmpFileAccess.getChannel().tryLock();
			} catch (IOException e) {
				DownloadLogger.log("FailToGetFileLock", e);
				return DownloadStatus.StorageStatusError;
			}
			if (fileLock == null) {
				status = DownloadStatus.ConcurrentWritingError;
			}
		}
		return status;
	}

	/**
	 * The length of an existing part 0 file is the resume point. A range response switches to
	 * maxParts parts; a plain response forces one part and a restart from byte 0. totalLength is
	 * the resume point plus the content length, which for part 0's open-ended range is the full
	 * file size. Children are created only after totalLength is known because their slice offsets
	 * depend on it.
	 */
	private DownloadStatus downloadFirstPart() {
		// 第一个分片特殊处理
		// 尝试Range请求，如果成功则按配置的分片数启动其它分片并发下载，否则按单任务下载
		DownloadStatus downloadStatus = null;
		long downloadedSize = 0;
		try {
			downloadedSize = tmpFileAccess.length();
		} catch (IOException e) {
			DownloadLogger.log("Exception While check Length of tmpFileRAF", e);
		}
		Pair<HttpResponse, Boolean> responseWithFlag = openRangeRequest(downloadedSize);
		if (responseWithFlag == null) {
			return DownloadStatus.NetworkError;
		} else {
			if (responseWithFlag.second) {
				partCount = maxParts;
			} else {
				partCount = 1;
				downloadedSize = 0;
			}
		}
		// Allocated before any child starts, since the children's listeners write into it.
		partProgress = new long[partCount];
		HttpResponse response = responseWithFlag.first;
		totalLength = downloadedSize
				+ response.getEntity().getContentLength();
		// Compares against the bytes still to come; the check is skipped when free space could not
		// be read (-1) or is 0.
		long freeSpace = getFreeSpace(); // 开始下载前要检查空间是否够用
		if (freeSpace > 0 && freeSpace < response.getEntity().getContentLength()) {
			currentRequest.abort();
			return DownloadStatus.SpaceNotEnough;
		}
		if (partCount > 1) {
			partFutures = new Future[partCount];
			ExecutorService executor = Executors.newFixedThreadPool(partCount - 1);
			for (int i = 1; i < partCount; i++) {
				// Each child gets its own index, so it opens its own part file and lock key and
				// requests its own slice.
				final ApkDownloader nextDownloader = new ApkDownloader(task, downloadDir, i, partCount, totalLength); // invoke resumePart() later
				nextDownloader.setProgressListener(new PartProgressListener(i));
				Callable<DownloadStatus> nextTask = new Callable<DownloadStatus>() {
					@Override
					public DownloadStatus call() {
						return nextDownloader.download();
					}
				};
				partFutures[i] = executor.submit(nextTask);
			}
			executor.shutdown(); // 已提交的分片照常完成，之后线程退出
		}
		long now = System.currentTimeMillis();
		InputStream input = null;
		try {
			input = response.getEntity().getContent();
			// Part 0 writes its slice while the children run; with one part it writes the whole
			// body.
			writeStream(tmpFileAccess, downloadedSize, input);
			StatReporter.getInstance().report(
					new StatReporter.StatEvent("downloads.example",
							"down_apk_rw_"
									+ partIndex, "-", 0,
							(int) (System.currentTimeMillis() - now), 0,
							(int) (writtenBytes - downloadedSize), 1), 1);
			downloadStatus = DownloadStatus.SUCC;
		} catch (IOException e) {
			StatReporter.getInstance().report(
					new StatReporter.StatEvent("downloads.example",
							"down_apk_rw_"
									+ partIndex, "-", 1,
							(int) (System.currentTimeMillis() - now), 0, 0, 2),
					1);
			return DownloadStatus.NetworkError;
		} finally {
			if (currentRequest != null) {
				try {
					currentRequest.abort();
				} catch (Throwable t) {
				}
			}
			// Closing the file closes its channel and releases part 0's lock before mergeParts
			// appends or renames the file.
			if (tmpFileAccess != null) {
				try {
					tmpFileAccess.close();
				} catch (Throwable t) {
				}
			}
		}
		try {
			DownloadStatus mergeStatus = mergeParts(tmpFile);
			StatReporter.getInstance().report(
					new StatReporter.StatEvent("downloads.example",
							"down_connect_merge", "-", 0,
							(int) (System.currentTimeMillis() - now), 0, 0, 1),
					1);
			if (mergeStatus != null) { // 为空表示合并成功
				downloadStatus = mergeStatus;
			}
		} catch (InterruptedException e) {
			downloadStatus = DownloadStatus.UnKnownError;
			StatReporter.getInstance().report(
					new StatReporter.StatEvent("downloads.example",
							"down_connect_merge", "-", 1,
							(int) (System.currentTimeMillis() - now), 0, 0, 2),
					1);
		} catch (ExecutionException e) {
			downloadStatus = DownloadStatus.UnKnownError;
			StatReporter.getInstance().report(
					new StatReporter.StatEvent("downloads.example",
							"down_connect_merge", "-", 2,
							(int) (System.currentTimeMillis() - now), 0, 0, 2),
					1);
		}
		if (downloadStatus == null) {
			downloadStatus = DownloadStatus.SUCC;
		}
		return downloadStatus;

	}

	/**
	 * Index 0 stays unused; slots 1 to partCount-1 hold the child results that mergeParts waits
	 * on.
	 */
	private Future<DownloadStatus>[] partFutures;

	/**
	 * Run by each child on the parent's pool. A part file already at its full slice length counts
	 * as done without any request: with 1000 bytes over 3 parts, part 1 is complete at 333 bytes
	 * and the last part at 334. Otherwise a ranged response is required, because a plain body
	 * starts at byte 0 and cannot fill a slice in the middle of the file.
	 */
	private DownloadStatus resumePart() {
		long downloadedSize = 0;
		long now = System.currentTimeMillis();
		try {
			downloadedSize = tmpFileAccess.length();
		} catch (IOException e) {
			DownloadLogger.log("Exception While check Length of tmpFileRAF", e);
		}
		// && binds tighter than ||, so this reads as a middle part holding avg bytes, or the last
		// part holding the remainder.
		if (partIndex < partCount - 1
				&& downloadedSize == totalLength / partCount || partIndex == partCount - 1
				&& downloadedSize == (totalLength - (totalLength / partCount)
						* (partCount - 1))) {
			// 该分片已下载完整
			return DownloadStatus.SUCC;
		}

		Pair<HttpResponse, Boolean> responseWithFlag = openRangeRequest(downloadedSize);
		if (responseWithFlag == null || !responseWithFlag.second) {
			return DownloadStatus.NetworkError;
		}
		HttpResponse response = responseWithFlag.first;
		InputStream input = null;
		try {
			input = response.getEntity().getContent();
			writeStream(tmpFileAccess, downloadedSize, input);

			StatReporter.getInstance().report(
					new StatReporter.StatEvent("downloads.example",
							"down_apk_rw_"
									+ partIndex, "-", 0,
							(int) (System.currentTimeMillis() - now), 0,
							(int) (writtenBytes - downloadedSize), 1), 1);

			return DownloadStatus.SUCC;
		} catch (IOException e) {
			StatReporter.getInstance().report(
					new StatReporter.StatEvent("downloads.example",
							"down_apk_rw_"
									+ partIndex, "-", 1,
							(int) (System.currentTimeMillis() - now), 0,
							(int) (writtenBytes - downloadedSize), 2), 1);
			DownloadLogger.log("FailtoDownloadPart" + partIndex, e);
		} finally {
			// Here the file is closed only when a body stream was obtained; download() closes it
			// again in every case.
			if (input != null) {
				try {
					input.close();
				} catch (Throwable t) {
					GDTLogger.e("Fail to Close downAPK NetInputStream", t);
				}
				try {
					tmpFileAccess.close();
				} catch (Throwable t) {
					GDTLogger.e(
							"Fail to Close downAPK RandomAccessFile", t);
				}
			}
		}
		return DownloadStatus.NetworkError;
	}

	/**
	 * Key for activeDownloads; it includes the part index so the parts of one task do not block
	 * each other.
	 */
	private String getLockKey() {
		return task.getPackageName() + "." + task.getTaskId() + "." + partIndex;
	}

	/**
	 * One slot per part holding the bytes that part has written. The array is shared by part 0 and
	 * every child's listener and is guarded by its own monitor.
	 */
	private volatile long[] partProgress;

	/**
	 * Public entry point and also what each child runs on the pool. Any Throwable from the part's
	 * work becomes UnKnownError. The finally block always removes the in-process key and closes
	 * the part file, which also drops the file lock.
	 */
	public final DownloadStatus download() {
		startTimeMillis = System.currentTimeMillis();
		DownloadStatus result = checkAndOpenFile(); // 返回null表示已打开临时文件并持有文件锁
		if (result == null) {
			try {
				if (partIndex == 0) {
					result = downloadFirstPart();
				} else if (partIndex > 0) {
					result = resumePart();
				} else {
					DownloadLogger.log("Part<0,error");
					result = DownloadStatus.UnKnownError;
				}
			} catch (Throwable e) {
				DownloadLogger.log("do download APK fail,task=" + task, e);
				StatReporter
						.getInstance()
						.report(new StatReporter.StatEvent(
										"downloads.example",
										"down_apk",
										"-",
										500,
										(int) (System.currentTimeMillis() - startTimeMillis),
										1, 1, 2));
				result = DownloadStatus.UnKnownError;
			} finally {
				activeDownloads.remove(getLockKey());
				if (tmpFileAccess != null) {
					try {
						tmpFileAccess.close();
					} catch (Throwable t) {
					}
				}
			}
		} else if (tmpFile != null) { // 已放入标记却未能打开或锁定临时文件
			activeDownloads.remove(getLockKey());
			if (tmpFileAccess != null) {
				try {
					tmpFileAccess.close();
				} catch (Throwable t) {
				}
			}
		}
		return result;
	}

	public final void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	/**
	 * Calls File.getFreeSpace on downloadDir through reflection and returns -1 if the call fails,
	 * which disables the space check.
	 */
	private long getFreeSpace() {
		long freeSpace = -1;
		try {
			Method getFreeSpaceMethod = File.class.getMethod("getFreeSpace",
					new Class<?>[0]);
			if (getFreeSpaceMethod != null) {
				freeSpace = ((Long) getFreeSpaceMethod
						.invoke(downloadDir, new Object[0])).longValue();
			}
		} catch (Throwable t) {
		}
		return freeSpace;
	}

	/**
	 * Set by the parent on each child. As an inner class it writes into the parent's partProgress
	 * and passes the parent's sum and totalLength to the parent's own listener.
	 */
	final class PartProgressListener implements ProgressListener {

		private int partIndex;

		public PartProgressListener(int partIndex) {
			this.partIndex = partIndex;
		}

		@Override
		public final void onProgress(long downloadedBytes, long totalBytes) {
			synchronized (partProgress) {
				partProgress[partIndex] = downloadedBytes;
				reportProgress(getDownloadedBytes(), totalLength);
			}
		}

	}

}
