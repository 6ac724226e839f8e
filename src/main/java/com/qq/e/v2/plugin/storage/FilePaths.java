/*
 * Decides where downloaded APKs and their parts are stored and joins files: getDownloadDir picks
 * the directory, getApkFile and getPartFile name files inside it from the task, and append adds
 * one file's bytes to the end of another. recordTraceUrl writes a single value into the app's
 * internal files directory.
 */
package com.qq.e.v2.plugin.storage;

import android.content.Context;
import android.os.Environment;

import com.qq.e.v2.managers.GDTADManager;
import com.qq.e.v2.plugin.download.DownloadTaskInfo;
import com.qq.e.v2.util.GDTLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FilePaths {

	// 安装包下载目录，安装器须能读取
	public static File getDownloadDir() {
		Context context = GDTADManager.getInstance().getAppContext();
		// Null when shared storage is unavailable, in which case the app's internal files
		// directory is used.
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		return dir != null ? dir : context.getFilesDir();
	}

	public static File getApkFile(File dir, DownloadTaskInfo task) {
		return new File(dir, task.getPackageName() + ".apk");
	}

	public static File getPartFile(File dir, DownloadTaskInfo task, int part) {
		// E.g. package com.a.b, task id 1f and part 2 give com.a.b_1f.part2; the task id keeps
		// parts from different URLs for the same package apart.
		return new File(dir, task.getPackageName() + "_" + task.getTaskId() + ".part" + part);
	}

	public static boolean append(File to, File from) {
		try {
			InputStream in = new FileInputStream(from);
			// Append mode, so repeated calls concatenate in call order; the target file is created
			// when missing.
			OutputStream out = new FileOutputStream(to, true);
			try {
				byte[] buffer = new byte[40960];
				// read returns -1 at end of file, which ends the loop.
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			return true;
		} catch (IOException e) {
			GDTLogger.e("FailToAppend " + from + " to " + to, e);
			// Returns false on any I/O error; bytes already written to the target stay there.
			return false;
		}
	}

	// 记下最近一次安装的跟踪地址
	public static void recordTraceUrl(String traceUrl) {
		try {
			// Overwrites the file on each call, keeping only the latest value; a null traceUrl is
			// written as the text "null".
			OutputStream out = new FileOutputStream(new File(GDTADManager
					.getInstance().getAppContext().getFilesDir(), "gdt_trace_url"));
			try {
				out.write(String.valueOf(traceUrl).getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			GDTLogger.e("FailToRecordTraceUrl", e);
		}
	}
}
