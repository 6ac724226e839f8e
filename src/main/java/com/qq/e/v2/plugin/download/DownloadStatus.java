/*
 * Possible outcomes of a download attempt; DownloadHandler installs only on SUCC.
 */
package com.qq.e.v2.plugin.download;

public enum DownloadStatus {
	SUCC, StorageStatusError, ConcurrentWritingError, NetworkError, SpaceNotEnough, UnKnownError
}
