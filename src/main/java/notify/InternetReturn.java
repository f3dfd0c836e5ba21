/*
 * Callbacks for an HttpConnectedCommand. Each passes the command that fired, so one listener can
 * tell several requests apart, along with the returned data, download or upload progress and their
 * maxima, or an error code and message.
 */
package notify;

import InternetAccess.HttpConnectedCommand;

public interface InternetReturn {
	public abstract void InternetReturnNotify(HttpConnectedCommand http_connected_command, Object internet_return_data);
	public abstract void InternetDownloadProgress(HttpConnectedCommand http_connected_command, int download_progress);
	public abstract void InternetDownloadProgressMax(HttpConnectedCommand http_connected_command, int download_progress_max);
	public abstract void InternetUploadProgress(HttpConnectedCommand http_connected_command, int upload_progress);
	public abstract void InternetUploadProgressMax(HttpConnectedCommand http_connected_command, int upload_progress_max);
	public abstract void ReturnErrorNotify(HttpConnectedCommand http_connected_command, int err_on, String message);
}
