/*
 * Callback reporting the end of an upload with an integer result code.
 */
package notify;

public interface UploadFinishNotify {	
	public void UploadFinish(int upload_pass_result);
}
