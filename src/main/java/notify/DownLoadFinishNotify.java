/*
 * Callback pair that a downloader calls when a download starts and when it finishes.
 */
package notify;

public interface DownLoadFinishNotify {
	public void DownLoadStart();
	public void DownLoadFinish();
}
