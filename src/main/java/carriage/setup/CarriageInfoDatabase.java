/*
 * An SQLite store with three tables: area records, user profiles and settings, and a user's search
 * history with an autoincrement ID and a count that defaults to 1. The constructor opens one
 * writable connection that all the helper methods share. Rows go in and out as string maps: Insert
 * maps keys to columns, Query turns each row back into a map, and Delete builds an equality filter
 * from a map. Update takes raw SQL, and the where and order-by arguments are raw SQL text appended
 * as given.
 */
package carriage.setup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CarriageInfoDatabase extends SQLiteOpenHelper
{
	private SQLiteDatabase sql_w;
	public final static String AREA_INFO_LIST = "AreaInfo";
	public final static String USER_LIST = "User";
	public final static String USER_SEARCH_LIST = "UserSerach";
	public final static String DATABASE_FILE_NAME = "info_database.db";
	public CarriageInfoDatabase(Context context, String name,SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
		// Opening here runs onCreate when the file is new, so the tables exist once the
		// constructor returns. onUpgrade is empty, so a higher version leaves the existing tables
		// unchanged.
		sql_w = this.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String create_table;

		create_table = "create table " + AREA_INFO_LIST + "(ID INTEGER, " +
				"Title nvarchar(50), ParentID INTEGER, AreaCode nvarchar(10))";
		db.execSQL(create_table);
		
		create_table = "create table " + USER_LIST + "(UserID INTEGER, UserName nvarchar(50), " +
				"Password nvarchar(50), ParentID INTEGER, " +
				"SavePassword nvarchar(1), LoginTime DATE, " +
				"LogoutTime DATE, " +
				"Prefix nvarchar(50), TrueName nvarchar(50), " +
				"CompanyName nvarchar(50), UserGroupID INTEGER, " +
				"PublishType INTEGER, SearchType INTEGER, " +
				"SiteName nvarchar(50), QQ nvarchar(50), " +
				"Msn nvarchar(50), MobilePhone nvarchar(50), " +
				"HomePhone nvarchar(50), Email nvarchar(50), " +
				"VehicleNotify nvarchar(1), GoodsInfoNotify nvarchar(1), " +
				"GoodsStatusNotify nvarchar(1), AutoUpdate nvarchar(1), " +
				"Gender INTEGER, Address nvarchar(100), " +
				"UserLogin nvarchar(1))";
				
		db.execSQL(create_table);
		
		create_table = "create table " + USER_SEARCH_LIST + "(ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"UserID INTEGER, Original nvarchar(50), " +
				"Destination nvarchar(50), Keyword nvarchar(50), " +
				"SerachTime DATE, SerachCount INTEGER DEFAULT 1)";
		db.execSQL(create_table);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}
	/**
	 * Each map becomes one row, with keys as column names and values stored as text; the result is
	 * the number of maps passed in.
	 */
	public int Insert(String table,List<Map<String,String>> insert_list)
	{
		for(int wi = 0;wi < insert_list.size();wi++)
		{
			ContentValues insert_values = new ContentValues();
			Map<String,String> insert_map = insert_list.get(wi);
			Iterator<String> iterator = insert_map.keySet().iterator();
			while(iterator.hasNext())
			{
				String key_name = iterator.next();
				insert_values.put(key_name, insert_map.get(key_name));
			}
			sql_w.insert(table, null, insert_values);
		}
		return insert_list.size();
	}
	/**
	 * Returns the number of columns set, not a row id; for example, a map holding UserID and
	 * UserName returns 2.
	 */
	public int Insert(String table, Map<String,String> insert_item)
	{
		ContentValues insert_values = new ContentValues();
		Iterator<String> iterator = insert_item.keySet().iterator();
		while(iterator.hasNext())
		{
			String key_name = iterator.next();
			insert_values.put(key_name, insert_item.get(key_name));
		}
		sql_w.insert(table, null, insert_values);
		return insert_values.size();
	}
	/**
	 * A null where counts every row; count(*) always yields exactly one row, so moveToFirst is
	 * sure to find it.
	 */
	public int GetTableRecordCount(String table,String where)
	{
		String sql_count = "SELECT count(*) FROM " + table;
		if(where != null)
			sql_count = sql_count + " where " + where;
		Cursor cur_count = sql_w.rawQuery(sql_count, null); 
		cur_count.moveToFirst();
		int count = cur_count.getInt(0);
		cur_count.close();
		return count;
	}
	// Reads string, integer and float columns as strings
	public int Query(String from,String where,List<Map<String,String>> import_list,String order_by)
	{
		//查询获得游标   
		String query = "select * from " + from;
		// Rows are appended to import_list, and the result is its whole size. A list that already
		// holds 2 maps plus 3 matching rows returns 5, while no matching rows returns 0 even if
		// the list is non-empty.
		if(where != null)
			query = query + " where " + where;
		if(order_by != null)
			query = query + " Order By " + order_by;
		Cursor cursor = sql_w.rawQuery(query, null);  
		
		if(cursor.moveToFirst() == true)
		{
			do
			{
				Map<String,String> item = new HashMap<String, String>();
				
				for(int ri = 0;ri < cursor.getColumnCount();ri++)
				{
					
					// NULL and BLOB columns are skipped, so a NULL column has no key in the map
					// rather than a null value.
					if(cursor.getType(ri) == Cursor.FIELD_TYPE_STRING)
					{
						item.put(cursor.getColumnName(ri), cursor.getString(ri));
					}
					else if(cursor.getType(ri) == Cursor.FIELD_TYPE_INTEGER)
					{
						item.put(cursor.getColumnName(ri), String.valueOf(cursor.getInt(ri)));
					}
					else if(cursor.getType(ri) == Cursor.FIELD_TYPE_FLOAT)
					{
						item.put(cursor.getColumnName(ri), String.valueOf(cursor.getFloat(ri)));
					}
				}
				import_list.add(item);
			} while (cursor.moveToNext());     
			
			cursor.close();  
			
			return import_list.size();
		}
		else
		{
			cursor.close();
			return 0;
		}
	}
	/**
	 * Runs the statement text as given and always returns 0.
	 */
	public int Update(String sql_update_command)
	{
		sql_w.execSQL(sql_update_command);
		return 0;
	}
	/**
	 * For the map {UserID=5, Keyword=x}, this builds "UserID = ? and Keyword = ?" with the
	 * arguments [5, x]. Keys and arguments come from the same key list, so each placeholder stays
	 * paired with its value.
	 */
	public int Delete(String table,Map<String, String> del_item_where)
	{
		StringBuffer where = new StringBuffer();
		List<String> keys = GetMapKeys(del_item_where);
		String[] where_args = new String[del_item_where.size()];
		for(int di = 0;di < del_item_where.size();di++)
		{
			where.append(keys.get(di) + " = ?");
			// String.valueOf turns a null map value into the text "null", so such a condition
			// compares against that text, never against SQL NULL.
			where_args[di] = String.valueOf(del_item_where.get(keys.get(di)));
			if(di < del_item_where.size() - 1)
			{
				where.append(" and ");
			}
		}
		
		sql_w.delete(table, where.toString(), where_args);
		
		// Always returns 0, not the number of rows deleted.
		return 0;
	}
	/**
	 * Copies the keys in the map's iteration order; Delete relies on one list for both
	 * placeholders and values.
	 */
	private List<String> GetMapKeys(Map<String, String> keys_map)
	{
		List<String> keys_list = new ArrayList<String>();
		Iterator<String> iterator = keys_map.keySet().iterator();
		while(iterator.hasNext())
		{
			String key_name = iterator.next();
			keys_list.add(key_name);
		}
		return keys_list;
	}

}
