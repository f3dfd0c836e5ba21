/*
 * Callbacks for a TCP operation, passed as an Object: returned data, download progress and its
 * maximum, upload progress, or an error code.
 */
package notify;

public interface InternetTCPReturn {
	public abstract void InternetTCPReturnNotify(Object tcp_operation, Object internet_return_data);
	public abstract void InternetTCPDownloadProgress(Object tcp_operation, int download_progress);
	public abstract void InternetTCPDownloadMaxProgress(Object tcp_operation, int download_progress_max);
	public abstract void InternetTCPUploadProgress(Object tcp_operation, int upload_progress);
	public abstract void ReturnTCPErrorNotify(Object tcp_operation, int err_on);
}
