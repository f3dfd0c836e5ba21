/*
 * Static helpers for byte-pattern search, naming images by file extension, timestamp formatting
 * and whole-file byte input and output.
 */
package count;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringOperate {

	/**
	 * A plain holder for a width and height pair.
	 */
	public static class Volume
	{
		public int volume_width;
		public int volume_height;
		
		
	}
	
	/**
	 * The CRLF CRLF sequence, the usual end marker of an HTTP header block, for use with
	 * SearchBytePos.
	 */
	public static final byte[] end_sym = {'\r', '\n', '\r', '\n'};
	
	/**
	 * Returns the first index where search_byte occurs in full, or -1; e.g. {1,2,3,4} searched for
	 * {3,4} gives 2, and an empty pattern gives -1.
	 */
	public static int SearchBytePos(byte[] original_bytes, byte[] search_byte){
		
		int search_count = 0, ret_pos = -1;
		
		// only start positions where the whole pattern still fits are tried
		for(int sei = 0; sei + search_byte.length <= original_bytes.length; sei++){
			search_count = 0;
			int seii;
			for(seii = 0; seii < search_byte.length; seii++){			
				
				// The count only reaches the pattern length when every byte matches in sequence,
				// because any mismatch resets it to zero.
				if(search_byte[seii] == original_bytes[sei+seii])
					search_count++;
				else
					search_count = 0;
				
				if(search_count >= search_byte.length){
					ret_pos = sei;
					return ret_pos;
				}
			}
			
			if((seii+sei) >= original_bytes.length)
				break;
		}
		
		return ret_pos;
	}
	
	public static String GetFileType(String file_name){
		
		File is_file = new File(file_name);
		String extend_name = new String();
		String name = is_file.getName();
		String ret_type = new String();
		
		// Scans from the end so only the last dot counts; "a.tar.png" yields ".png", and a name
		// with no dot leaves the extension empty.
		int ri = name.length() - 1;
		
		while(ri >= 0){
			if(name.charAt(ri) == '.'){
				extend_name = name.substring(ri);
				break;
			}
			ri--;
		}
		
		
		// Matching is case-sensitive, so ".JPG" returns "Unknown".
		if((extend_name.equals(".jpg")) || (extend_name.equals(".jpeg"))
				|| (extend_name.equals(".png")) || (extend_name.equals(".gif"))
				|| (extend_name.equals(".bmp")) ){
			ret_type = "Image";
		}
		else{
			ret_type = "Unknown";
		}
		
		return ret_type;
	}
	
	public static String GetNowDate(){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");     
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间       
        String date_str = formatter.format(curDate);	
        
        return date_str;
	}
	
	public static long BytesSaveToFile(File path, String file_name, byte[] save_data){
		
		long file_length = -1;
		
		try {
			File save_file = new File(path+"/"+file_name);
			
			FileOutputStream save_file_stream = new FileOutputStream(save_file);
			
			save_file_stream.write(save_data);
			save_file_stream.close();
			
			// Returns the size reported on disk after writing, or -1 if opening or writing failed.
			file_length = save_file.length();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		return file_length;
	}

	public static byte[] ReadFileToBytes(File path, String file_name){
		
		byte[] read_data = null;
		
		try {		
			File save_file = new File(path+"/"+file_name);
			
			FileInputStream read_file_stream = new FileInputStream(save_file);
			
			// available() is taken as the whole file size and a single read fills the buffer; null
			// is returned if the file cannot be opened.
			int file_length = read_file_stream.available();
			read_data = new byte[file_length];
			
			read_file_stream.read(read_data);
			read_file_stream.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		return read_data;		
	}
}
