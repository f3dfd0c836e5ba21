/*
 * Computes MD5 digests through the native md5 library and extracts text between two markers.
 */
package count;

public class StringEncrypt {

	static {
		System.loadLibrary("md5");
	}

	private native String md5code(String original_text);
	
	public String GetMd5Code(String original_text, boolean caps){
		String ret_md5_code;
		
		// A null input gives null instead of reaching native code.
		if(original_text == null)
			ret_md5_code = null;
		else{
			ret_md5_code = this.md5code(original_text);
		
			// When caps is false the digest is lowercased, which is how the registration screen
			// sends passwords.
			if(!caps)
				ret_md5_code = ret_md5_code.toLowerCase();
		}
		
		return ret_md5_code;
	}
	
	public static String GetStringSub(String origin_text, String start_text, String end_text){
		String destination_text;
		int st_pos = origin_text.indexOf(start_text, 0);
		
		if(end_text != null){
			int en_pos = origin_text.indexOf(end_text, st_pos + start_text.length());
			
			// If end_text is not found, indexOf returns -1 and the rest of the string is taken;
			// e.g. "a<b>c" with "<" and ">" gives "b".
			if(en_pos > 0){
				destination_text = origin_text.substring(st_pos+start_text.length(), en_pos);
			}
			else{
				destination_text = origin_text.substring(st_pos+start_text.length());
			}
		}
		else{
			destination_text = origin_text.substring(st_pos+start_text.length());
		}
		
		return destination_text;
	}
}
