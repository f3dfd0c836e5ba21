/*
 * Keeps the app's network settings in a fixed 1024-byte file on external storage, reading and
 * writing single fields by byte offset with RandomAccessFile. Offsets 0 to 3 are one-byte status
 * fields. Offset 4 holds the service host as a 4-byte big-endian length followed by the string
 * bytes. Every method opens and closes the file itself, so instances share no open handle and
 * several of them can use the same file.
 */
package carriage.setup;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class NetworkConfig
{
	private File network_config_file;
	/**
	 * These are byte offsets into the config file, not enum values. The first four are one-byte
	 * fields that go through SaveNetworkDataByte and ReadNetworkDataByte.
	 */
	public static final int NETWORK_SELECT_STATUS = 0;
	public static final int LOCAL_NETWORK_SELECT_STATUS = 1;
	public static final int SEND_POSITION_INTERVAL_TIMER_STATUS = 2;
	public static final int SEND_POSITION_SERVICE_STATUS = 3;
    
	public static final int ATTRIBUTE_USER_POSITION = 500;
	/**
	 * The host slot starts here: bytes 4 to 7 hold its length and the text begins at byte 8. A
	 * host longer than 492 bytes would therefore reach ATTRIBUTE_USER_POSITION at 500.
	 */
	public static final int SERVICE_HOST_POSITION = 4;
	
	private static final String default_web_url = "r.freight-portal.example";
	
    /**
     * Only a missing file is set up. It is filled with 1024 zero bytes, so every status byte reads
     * as 0, and then the default host is written at offset 4 through a second handle. An
     * IOException here is swallowed, and later calls then print their own stack traces and return
     * their defaults.
     */
    public NetworkConfig( Context in_context )
    {
    	network_config_file = Environment.getExternalStorageDirectory( );
    	network_config_file = new File( network_config_file + "/56Q/NetworkConfig/NetworkConfig.cfg" ); 
        // create a zero-filled config file holding the default service host
        if( false == network_config_file.exists( ) )
        {
        	try
        	{
        		network_config_file.getParentFile( ).mkdirs( );
        		network_config_file.createNewFile( );
        		
            	byte[] network_config_data = new byte[ 1024 ];
            	RandomAccessFile  config_file = new RandomAccessFile( network_config_file, "rw" );
            	config_file.write( network_config_data );
            	SaveNetworkDataString( SERVICE_HOST_POSITION, default_web_url );
            	config_file.close( ); 
        	}
        	catch( IOException exc )
        	{
        		
        	}
        }
    }
 
    
    public void SaveNetworkDataString( int write_position, String network_string )
    {	
    	// getBytes uses the platform default charset, the same one ReadNetworkDataString decodes
    	// with, so the stored length counts bytes, not characters. Example: "abc" writes 0,0,0,3
    	// at the offset and then three text bytes.
    	byte[] network_config_data = network_string.getBytes( );
    	
    	int network_config_len = network_config_data.length;
    	
    	try 
    	{
    		RandomAccessFile  config_file = new RandomAccessFile( network_config_file, "rw" );
    		
    		config_file.seek( write_position );
    		config_file.writeInt( network_config_len );
    		config_file.write( network_config_data );
    		
    		config_file.close( );
    	} 
    	catch (FileNotFoundException e) 
    	{
			e.printStackTrace( );
		}
    	catch( IOException e )
    	{
    		e.printStackTrace( );
    	}	
    }
    
    /**
     * Reads the length written by SaveNetworkDataString, then that many bytes. A zero-filled slot
     * gives length 0 and an empty string, and any IOException also returns the empty string.
     */
    public String ReadNetworkDataString( int read_position )
    {
    	String network_string = new String( );    	
    	
    	try 
    	{
    		RandomAccessFile config_file = new RandomAccessFile( network_config_file, "rw" );
    		
    		config_file.seek( read_position );
    		int network_config_len = config_file.readInt( );
    		
    		byte[] network_config_data = new byte[ network_config_len ];
    		
    		config_file.read( network_config_data );
    		
    		network_string = new String( network_config_data );			
    		
    		config_file.close( );
    	} 
    	catch( IOException e )
    	{
    		e.printStackTrace( );
    	}
    	
    	return network_string;    	
    }
    
    public void SaveNetworkDataByte( int write_position, byte write_network_byte )
    {	
    	try 
    	{
    		RandomAccessFile config_file = new RandomAccessFile( network_config_file, "rw" );
    		
    		config_file.seek( write_position );
    		config_file.writeByte( write_network_byte );
    		
    		config_file.close( );
    	} 
    	catch (FileNotFoundException e) 
    	{
			e.printStackTrace( );
		}
    	catch( IOException e )
    	{
    		e.printStackTrace( );
    	}	
    }
    
    /**
     * Reads the host slot at offset 4, which SetupNameView uses as the target of its request.
     */
    public String ReadServiceAddress( )
    {
    	return ReadNetworkDataString( SERVICE_HOST_POSITION );
    }
    
    /**
     * Returns 0 when the read fails, the same value a never-written status byte holds, so callers
     * can't tell the two apart.
     */
    public byte ReadNetworkDataByte( int read_position )
    {
    	byte write_network_byte = 0;
    	
    	try 
    	{
    		RandomAccessFile config_file = new RandomAccessFile( network_config_file, "rw" );
    		
    		config_file.seek( read_position );
    		write_network_byte = config_file.readByte( );    		
    		
    		config_file.close( );
    	} 
    	catch( IOException e )
    	{
    		e.printStackTrace( );
    	}	
    	
    	return write_network_byte;
    }
}
