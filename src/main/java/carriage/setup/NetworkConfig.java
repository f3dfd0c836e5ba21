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
	public static final int NETWORK_SELECT_STATUS = 0;
	public static final int LOCAL_NETWORK_SELECT_STATUS = 1;
	public static final int SEND_POSITION_INTERVAL_TIMER_STATUS = 2;
	public static final int SEND_POSITION_SERVICE_STATUS = 3;
    
	public static final int ATTRIBUTE_USER_POSTITON = 500;
	public static final int SERIVCE_HOST_POSTITON = 4;
	
	private static final String default_web_url = "r.freight-portal.example";
	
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
        		
            	byte[] network_config_date = new byte[ 1024 ];
            	RandomAccessFile  config_file = new RandomAccessFile( network_config_file, "rw" );
            	config_file.write( network_config_date );
            	SaveNetworkDataString( SERIVCE_HOST_POSTITON, default_web_url );
            	config_file.close( ); 
        	}
        	catch( IOException exc )
        	{
        		
        	}
        }
    }
 
    
    public void SaveNetworkDataString( int write_postiton, String network_string )
    {	
    	byte[] network_config_date = network_string.getBytes( );
    	
    	int network_config_len = network_config_date.length;
    	
    	try 
    	{
    		RandomAccessFile  config_file = new RandomAccessFile( network_config_file, "rw" );
    		
    		config_file.seek( write_postiton );
    		config_file.writeInt( network_config_len );
    		config_file.write( network_config_date );
    		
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
    
    public String ReadNetworkDataString( int read_postiton )
    {
    	String network_string = new String( );    	
    	
    	try 
    	{
    		RandomAccessFile config_file = new RandomAccessFile( network_config_file, "rw" );
    		
    		config_file.seek( read_postiton );
    		int network_config_len = config_file.readInt( );
    		
    		byte[] network_config_date = new byte[ network_config_len ];
    		
    		config_file.read( network_config_date );
    		
    		network_string = new String( network_config_date );			
    		
    		config_file.close( );
    	} 
    	catch( IOException e )
    	{
    		e.printStackTrace( );
    	}
    	
    	return network_string;    	
    }
    
    public void SaveNetworkDataByte( int write_postiton, byte write_network_byte )
    {	
    	try 
    	{
    		RandomAccessFile config_file = new RandomAccessFile( network_config_file, "rw" );
    		
    		config_file.seek( write_postiton );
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
    
    public String ReadSerivceAddress( )
    {
    	String ret_str = new String( );
    	
    	ret_str = ReadNetworkDataString( SERIVCE_HOST_POSTITON );
    	
    	return ret_str;
    }
    
    public byte ReadNetworkDataByte( int read_postiton )
    {
    	byte write_network_byte = 0;
    	
    	try 
    	{
    		RandomAccessFile config_file = new RandomAccessFile( network_config_file, "rw" );
    		
    		config_file.seek( read_postiton );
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
