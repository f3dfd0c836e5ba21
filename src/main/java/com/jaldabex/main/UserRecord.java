/*
 * Stores the user's settings and account details in one fixed-size binary file, where each value
 * sits at a fixed byte offset. Every Save and Read helper maps to SaveUserData and ReadUserData
 * with its own offset and size. Each call opens the file, seeks, and closes it again. The
 * constructor must create and zero-fill the file before anything is read, and GetSessionID builds
 * a session token from the stored id and password.
 */
package com.jaldabex.main;

import android.content.Context;

import count.StringEncrypt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class UserRecord {
	private File user_record_file;
	/**
	 * Each slot holds a 4-byte length followed by up to data_size bytes. For example, the user
	 * name at 0 with size 60 spans bytes 0 to 63, and the password starts at 80.
	 */
	private int user_name_position = 0;
	private int password_position = 80;
	private int vehicle_notify_position = 200;
	private int goods_info_notify_position = 210;
	private int goods_status_notify_position = 220;
	private int auto_update_notify_position = 230;
	private int user_login_position = 240;
	private int show_password_position = 250;
	private int user_id_position = 260;
	private int parent_id_position = 290;
	private int personage_name_position = 400;
	/**
	 * These offsets are public so that other classes can call SaveUserData and ReadUserData for
	 * these fields directly.
	 */
	public final static int TRUE_NAME_POSITION = 480;
	public final static int SITE_NAME_POSITION = 530;
	public final static int PRE_FIX_POSITION = 560;
	public final static int COMPANY_NAME_POSITION = 600;
	public final static int SEARCH_TYPE_POSITION = 650; //查询类型
	public final static int PUBLISH_TYPE_POSITION = 660; //发布类型
	public final static int USER_GROUP_POSITION = 670;

	public UserRecord(Context in_context) {
		user_record_file = new File(in_context.getFilesDir() + "/user_record");
		if(user_record_file.exists() == false)
		{
			try {
				// If createNewFile returns false, the file is left as it is and no defaults are
				// written.
				if(user_record_file.createNewFile())
				{
					// Zero-filling 2048 bytes means every slot that has never been written reads
					// as length 0. That gives an empty string, and false for the boolean fields.
					byte[] zero_data = new byte[2048];
					RandomAccessFile user_record_file_access = new RandomAccessFile(user_record_file,"rw");
					user_record_file_access.write(zero_data);
					user_record_file_access.close();
					// The search type and publish type default to "2", written only when the file
					// is first created.
					SaveUserData("2", SEARCH_TYPE_POSITION, 5);
					SaveUserData("2", PUBLISH_TYPE_POSITION, 5);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void SaveUserID(String user_id_str)
	{
		SaveUserData(user_id_str, user_id_position, 26);
	}
	
	public void SaveParentID(String parent_id_str)
	{
		SaveUserData(parent_id_str, parent_id_position, 26);
	}
	
	public void SaveUserName(String name_str)
	{
		SaveUserData(name_str, user_name_position, 60);
	}
	
	public void SavePassWord(String new_password)
	{
		SaveUserData(new_password, password_position, 60);
	}
	
	public String ReadUserID()
	{
		return ReadUserData(user_id_position, 26);
	}
	
	public String ReadName()
	{
		return ReadUserData(user_name_position, 60);
	}
	
	public String ReadPassWord()
	{
		return ReadUserData(password_position, 60);
	}
	
	public void SaveShowPassword(boolean show_password)
	{
		// "true" and "false" are at most 5 bytes, so they fit the 6-byte limit.
		SaveUserData(String.valueOf(show_password), show_password_position, 6);
	}
	
	public void SaveVehicleNotify(boolean vehicle_notify)
	{
		SaveUserData(String.valueOf(vehicle_notify), vehicle_notify_position, 6);
	}
	
	public boolean LoadVehicleNotify()
	{
		return Boolean.valueOf(ReadUserData(vehicle_notify_position, 6));
	}

	public void SaveGoodsInfoNotify(boolean vehicle_notify)
	{
		SaveUserData(String.valueOf(vehicle_notify), goods_info_notify_position, 6);
	}
	
	public boolean LoadGoodsInfoNotify()
	{
		return Boolean.valueOf(ReadUserData(goods_info_notify_position, 6));
	}

	public void SaveGoodsStatusNotify(boolean vehicle_notify)
	{
		SaveUserData(String.valueOf(vehicle_notify), goods_status_notify_position, 6);
	}
	
	public boolean LoadGoodsStatusNotify()
	{
		return Boolean.valueOf(ReadUserData(goods_status_notify_position, 6));
	}
	
	public boolean IsShowPassword()
	{
		return Boolean.valueOf(ReadUserData(show_password_position, 6));
	}

	public String ReadParentID()
	{
		return ReadUserData(parent_id_position, 26);
	}
	
	//是否自动更新
	public void SaveAutoUpdateNotify(boolean vehicle_notify)
	{
		SaveUserData(String.valueOf(vehicle_notify), auto_update_notify_position, 6);
	}
	
	public boolean LoadAutoUpdateNotify()
	{
		return Boolean.valueOf(ReadUserData(auto_update_notify_position, 6));
	}
	
	public void SaveUserLoginRecord(boolean login)
	{
		SaveUserData(String.valueOf(login), user_login_position, 6);
	}
	
	public boolean IsUserlogin()
	{
		return Boolean.valueOf(ReadUserData(user_login_position, 6));
	}

	/**
	 * Writes a 4-byte big-endian length at the offset, followed by the string's bytes in the
	 * platform default charset, cut to data_size. Errors are only printed.
	 */
	public void SaveUserData(String save_data, int user_data_no, int data_size)
	{
		try {
			RandomAccessFile user_record_file_access = new RandomAccessFile(user_record_file,"rw");
			user_record_file_access.seek(user_data_no);
			byte[] name_byte = save_data.getBytes();
			// Truncation counts bytes, not characters. For example, "abcdefg" with size 5 stores
			// length 5 and then "abcde".
			byte[] save_byte = new byte[Math.min(name_byte.length, data_size)];
			int name_size = save_byte.length;
			for(int si = 0; si < save_byte.length;si++)
			{
				save_byte[si] = name_byte[si];
			}
			user_record_file_access.writeInt(name_size);
			user_record_file_access.write(save_byte);
			user_record_file_access.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String GetSessionID()
	{
		StringEncrypt encrypt = new StringEncrypt();
		String user_id = ReadUserID();
		String password = encrypt.GetMd5Code(ReadPassWord(), false);
		// The result is user_id + "-" + MD5(user_id + MD5(password)), using the id and password
		// stored at login.
		return user_id + "-" + encrypt.GetMd5Code((user_id + password), false);
	}

	/**
	 * Reads the 4-byte length at the offset and then that many bytes. The length read from the
	 * file sets the result, not data_size.
	 */
	public String ReadUserData(int user_data_no, int data_size)
	{
		String ret_data = new String();
		try {
			RandomAccessFile user_record_file_access = new RandomAccessFile(user_record_file,"rw");
			user_record_file_access.seek(user_data_no);
			int name_size = user_record_file_access.readInt();
			// A zero length, such as a slot never written in the zero-filled file, returns an
			// empty string.
			if(name_size <= 0)
			{
				user_record_file_access.close();
				return ret_data;
			}
			byte[] name_byte = new byte[name_size];
			user_record_file_access.read(name_byte);
			// Decoding uses the same default charset that SaveUserData used for encoding.
			ret_data = new String(name_byte);
			user_record_file_access.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return	(ret_data);
	}

	public void SavePersonageName(String personage_name)
	{
		SaveUserData(personage_name, personage_name_position, 60);
	}
	
	public String ReadPersonageName()
	{
		return ReadUserData(personage_name_position, 60);
	}
	
	public void SaveTrueName(String true_name)
	{
		SaveUserData(true_name, TRUE_NAME_POSITION, 50);
	}
	
	public void SaveSiteName(String site_name)
	{
		SaveUserData(site_name, SITE_NAME_POSITION, 30);
	}
	
	public void SavePrefix(String pre_fix)
	{
		SaveUserData(pre_fix, PRE_FIX_POSITION, 30);
	}
	
	public void SaveCompanyName(String company_name)
	{
		SaveUserData(company_name, COMPANY_NAME_POSITION, 30);
	}
}
