/*
 * Loads the native AmrEncipheror library when the class loads and forwards PCM sample arrays to
 * its AMR encoder, passing along the code_id given at construction.
 */
package count;

public class AmrEncipheror {
	
	private int code_id;
	
	static {
		System.loadLibrary("AmrEncipheror");
	}
	
	private native byte[] AmrEncrypt(int code_id, short[] pcm_datas);
	
	private native int InitAmrEncrypt();
	
	private native void ReleaseAmrEncrypt();
	
	private native short[] AmrDecompression(byte[] amr_data);
	
	private native int InitAmrDecompression();
	
	private native void ReleaseAmrDecompression();
	
	/**
	 * Initializes the native encoder, so ReleaseAmrEncoding belongs after the last AmrEncoding
	 * call.
	 */
	public AmrEncipheror(int in_code_id) {
		
		code_id = in_code_id;
		
		InitAmrEncrypt();
		
	}

	public byte[] AmrEncoding(short[] pcm_datas){
		
		return AmrEncrypt(code_id, pcm_datas);
	}
	
	
	public void ReleaseAmrEncoding(){
		ReleaseAmrEncrypt();
	}

}
