/*
 * Creates and migrates the SQLite schema for video-on-demand data: six tables for programs,
 * products, channels, channel streams and the two program-product and channel-product link tables.
 * Each nested static class holds its table name, its column-name constants and the create
 * statement that onCreate and onUpgrade call. Callers are expected to open the database with
 * getWritableDatabase(boolean) and later call closeDb on the same thread, because that pair takes
 * and releases one static lock shared by every helper instance. onUpgrade rebuilds only the two
 * program tables, so an upgrade leaves the product, channel and stream tables unchanged.
 */
package com.quavera.deltatv.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import roboguice.util.Ln;

public class VODDatabaseHelper extends SQLiteOpenHelper {
		
	/**
	 * Static, so one lock guards every helper instance; as a ReentrantLock it lets one thread take
	 * it several times, and each lock() then needs its own unlock() through closeDb.
	 */
	private static Lock databaseLock = new ReentrantLock();
	
	VODDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
    /**
     * SQLiteOpenHelper calls this when the database is first created; none of the create
     * statements declare references to other tables, so the order of the six calls does not matter
     * to SQLite.
     */
    @Override
	public void onCreate(SQLiteDatabase db) {
		VodProductTable.createVodProductTable(db);
		VodProgramTable.createVodProgramTable(db); 
		VodProgramProductTable.createVodProgramProductTable(db);
		VodChannelTable.createVodChannelTable(db);
		VodChannelProductTable.createVodChannelProductTable(db);
		VodChannelStreamTable.createVodChannelStreamTable(db);
	}

	/**
	 * Only oldVersion picks the path; currentVersion is used just for the final log line. Example:
	 * from 1, the artist column is added and then both program tables are dropped and recreated;
	 * from 2, only the drop and recreate run; from 3 or any other value, nothing changes and an
	 * error is logged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
		switch (oldVersion) {
		case 1:
			// If the artist column already exists, the alter throws SQLException, which is
			// printed, and control still falls through into the rebuild.
			try {
				db.execSQL("alter table " + VodProgramTable.TABLE_NAME + " add column " +
						VodProgramTable.VodProgramColumns.ARTIST + " text default '';");
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// fall through: the program tables are recreated as well
		case 2:
			// Dropping the tables deletes every stored program and program-product row, so they
			// must be filled again afterwards. The recreated program table already has the artist
			// column, so the column added in case 1 is replaced here.
			try {
				db.execSQL("DROP TABLE IF EXISTS " + VODDatabaseHelper.VodProgramTable.TABLE_NAME);
				VODDatabaseHelper.VodProgramTable.createVodProgramTable(db);
				db.execSQL("DROP TABLE IF EXISTS " + VODDatabaseHelper.VodProgramProductTable.TABLE_NAME);
				VODDatabaseHelper.VodProgramProductTable.createVodProgramProductTable(db);
			} catch (SQLException e) {
				Ln.e(e, "Error upgrading program table!!");
			}
			break;
		// Reached for any oldVersion other than 1 or 2; the schema stays as it was, yet the
		// version line below is still logged.
		default:
			Log.e("VOD", "Database schema upgrade failed");
			break;
		}
		Log.v("VOD", "DB schema updated, old version " + oldVersion + ", new version " + currentVersion);
	}
	
	/**
	 * Blocks until the shared lock is free, then returns the helper's writable database; the lock
	 * stays held until this thread calls closeDb. The boolean only separates this overload from
	 * the inherited no-argument method.
	 */
	SQLiteDatabase getWritableDatabase(boolean ignored) {
		databaseLock.lock();
		return super.getWritableDatabase();
	}
	
	/**
	 * Releases the shared lock taken in getWritableDatabase. Called from a thread that does not
	 * hold the lock, unlock() throws IllegalMonitorStateException, which is printed rather than
	 * passed on.
	 */
	void closeDb(SQLiteDatabase db) {
		try {
			databaseLock.unlock();
		} catch (IllegalMonitorStateException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Holds the name, columns and create statement of the program table, which onCreate builds and
	 * onUpgrade rebuilds.
	 */
	public static class VodProgramTable {		
		// Database table
		public static final String TABLE_NAME = "vod_program";

		// Table columns
		public static class VodProgramColumns {
			public static final String _id = "_id"; 
			public static final String SERVICE_ID = "service_id";
			public static final String TITLE = "title"; 
			public static final String DURATION = "duration"; 
			public static final String USER_AUTHORIZED = "user_authorized"; 		
			public static final String THUMBNAIL_URL = "thumbnail_url";
			public static final String DETAIL_URL = "detail_url"; 	
			public static final String TRAILER_URL = "trailer_url";	
			public static final String IMDB_URL = "imdb_url";		
			public static final String DESCRIPTION = "description"; 		
			public static final String DEFAULT_PRODUCT_ID = "default_product_id"; 
			public static final String FAVORITE = "favorite";
			public static final String PLAYHEAD = "playhead";
			public static final String AGE_LIMIT = "age_limit";
			public static final String PRODUCTION_YEAR = "production_year";
			public static final String RATING = "rating";
			public static final String USER_RATING = "user_rating";
			public static final String ORIGINAL_TITLE = "original_title";
			public static final String VIEW_COUNT = "view_count";
			public static final String BUY_COUNT = "buy_count";
            public static final String ARTIST = "artist";
		}
		
		// Database creation sql statement
		public static void createVodProgramTable(SQLiteDatabase database) {
			// service_id is unique, so a second insert with the same value fails under SQLite's
			// default conflict rule. In this statement artist has no default, while the alter in
			// onUpgrade gives it an empty string.
			String sql = "create table "
					+ TABLE_NAME + " ( "
					+ VodProgramColumns._id + " integer primary key,"
					+ VodProgramColumns.SERVICE_ID + " text unique, "
					+ VodProgramColumns.TITLE + " text, "
					+ VodProgramColumns.DURATION + " integer, "
					+ VodProgramColumns.USER_AUTHORIZED + " integer, "	
					+ VodProgramColumns.THUMBNAIL_URL + " text, "
					+ VodProgramColumns.DETAIL_URL + " text, "		
					+ VodProgramColumns.TRAILER_URL + " text,"
					+ VodProgramColumns.IMDB_URL + " text, "	
					+ VodProgramColumns.DESCRIPTION + " text, "
					+ VodProgramColumns.DEFAULT_PRODUCT_ID + " integer, "
					+ VodProgramColumns.FAVORITE + " integer, "
					+ VodProgramColumns.PLAYHEAD + " integer, "
					+ VodProgramColumns.AGE_LIMIT  + " integer, "
					+ VodProgramColumns.PRODUCTION_YEAR  + " integer, "
					+ VodProgramColumns.RATING + " real, "
					+ VodProgramColumns.USER_RATING + " real, "
					+ VodProgramColumns.ORIGINAL_TITLE  + " text, "
					+ VodProgramColumns.VIEW_COUNT + " integer, "
					+ VodProgramColumns.BUY_COUNT + " integer, "
                    + VodProgramColumns.ARTIST + " text); "
					;
			Log.i("VOD", sql);
			database.execSQL(sql);
		}	
	}
	
	/**
	 * Holds the product table's name, columns and create statement; onUpgrade never touches this
	 * table.
	 */
	public static class VodProductTable {		
		// Database table
		public static final String TABLE_NAME = "vod_product";
		
		// Table columns
		public static class VodProductColumns {
			public static final String _id = "_id";
			public static final String SERVICE_ID = "service_id";
			public static final String TITLE = "title"; 
			public static final String THUMBNAIL_URL = "thumbnail_url";
			public static final String DETAIL_URL = "detail_url";
			public static final String PRODUCT_TYPE = "product_type";
			public static final String PREMIUM = "premium";
			public static final String VISIBLE = "visible";
			public static final String RECURRING = "recurring";
			public static final String PRICE = "price";
			public static final String CURRENCY = "currency"; 
			public static final String DURATION = "duration";
			public static final String PROMO = "promo";
			public static final String USER_AUTHORIZED = "user_authorized";
		}
		
		// Database creation sql statement
		public static void createVodProductTable(SQLiteDatabase database) {
			// The declared type "number" matches none of SQLite's INT, TEXT, BLOB or REAL
			// keywords, so price gets NUMERIC affinity.
			String sql = "create table "
					+ TABLE_NAME + " (" 
					+ VodProductColumns._id + " integer primary key,"
					+ VodProductColumns.SERVICE_ID + " integer unique, "
					+ VodProductColumns.TITLE + " text, "
					+ VodProductColumns.THUMBNAIL_URL + " text, "
					+ VodProductColumns.DETAIL_URL + " text, "
					+ VodProductColumns.PRODUCT_TYPE + " text, "
					+ VodProductColumns.PREMIUM + " integer, "
					+ VodProductColumns.VISIBLE + " integer, "
					+ VodProductColumns.RECURRING + " integer, "
					+ VodProductColumns.PRICE + " number, "
					+ VodProductColumns.CURRENCY + " text, "
					+ VodProductColumns.DURATION + " integer, "
					+ VodProductColumns.PROMO + " integer, "
					+ VodProductColumns.USER_AUTHORIZED + " integer);";
			Log.i("VOD", sql);
			database.execSQL(sql);
		}
	}
	
	/**
	 * Link table between programs and products, visible only inside this package.
	 */
	static class VodProgramProductTable {		
		
		// Database table
		public static final String TABLE_NAME = "vod_program_product";

		// Table columns
		public static final class VodProgramProductColumns {
			public static final String PROGRAM_ID = "program_id";
			public static final String PRODUCT_ID = "product_id";
		}
		
		// Database creation sql statement
		public static void createVodProgramProductTable(SQLiteDatabase database) {
			// The composite primary key allows each (program_id, product_id) pair only once;
			// program_id is stored as text and product_id as an integer.
			String sql = "create table "
					+ TABLE_NAME + " ("
					+ VodProgramProductColumns.PROGRAM_ID 	+ " text, "
					+ VodProgramProductColumns.PRODUCT_ID 	+ " integer, "
					+ "primary key (" + VodProgramProductColumns.PROGRAM_ID + ", " 
					+ VodProgramProductColumns.PRODUCT_ID + "));"; 
			Log.i("VOD", sql);
			database.execSQL(sql);
		}
	}
	
	/**
	 * Private, so within this class it is reached only through onCreate; onUpgrade never recreates
	 * it.
	 */
	private static class VodChannelProductTable {
		// Database table
		public static final String TABLE_NAME = "vod_channel_product";

		// Table columns
		public static final class VodChannelProductColumns {
			public static final String CHANNEL_ID = "channel_id";
			public static final String PRODUCT_ID = "product_id";
		}
		
		// Database creation sql statement
		public static void createVodChannelProductTable(SQLiteDatabase database) {
			// The composite key stores each (channel_id, product_id) pair only once.
			String sql = "create table "
					+ TABLE_NAME + " ("
					+ VodChannelProductColumns.CHANNEL_ID   + " integer, "
					+ VodChannelProductColumns.PRODUCT_ID 	+ " integer, "
					+ "primary key (" + VodChannelProductColumns.CHANNEL_ID + ", " 
					+ VodChannelProductColumns.PRODUCT_ID + "));"; 
			Log.i("VOD", sql);
			database.execSQL(sql);
		}
	}
	
	/**
	 * Holds the channel table's name, columns and create statement.
	 */
	public static class VodChannelTable {		
		// Database table
		public static final String TABLE_NAME = "vod_channel";
		
		// Table columns stored in the database
		public static class VodChannelColumns {
			public static final String _id = "_id";
			public static final String SERVICE_ID = "service_id";
			public static final String TITLE = "title"; 
			public static final String USER_AUTHORIZED = "user_authorized";
			public static final String THUMBNAIL_URL = "thumbnail_url";
			public static final String DETAIL_URL = "detail_url";			
			public static final String EVENT = "event";		
			public static final String DESCRIPTION = "description";
			public static final String DEFAULT_PRODUCT_ID = "default_product_id";
			public static final String START_DATE = "start_date";
			public static final String END_DATE = "end_date";
			public static final String FAVORITE = "favorite";
		}
		
		// Database creation sql statement
		public static void createVodChannelTable(SQLiteDatabase database) {
			String sql = "create table "
					+ TABLE_NAME + " (" 
					+ VodChannelColumns._id + " integer primary key,"
					+ VodChannelColumns.SERVICE_ID + " integer unique, "
					+ VodChannelColumns.TITLE + " text, "
					+ VodChannelColumns.USER_AUTHORIZED + " integer, "
					+ VodChannelColumns.THUMBNAIL_URL + " text, "
					+ VodChannelColumns.DETAIL_URL + " text, "
					+ VodChannelColumns.EVENT + " integer, "
					+ VodChannelColumns.DESCRIPTION + " text, "
					+ VodChannelColumns.DEFAULT_PRODUCT_ID + " integer, "
					+ VodChannelColumns.START_DATE + " integer, "
					+ VodChannelColumns.END_DATE + " integer, "
					+ VodChannelColumns.FAVORITE + " integer);";
			Log.i("VOD", sql);
			database.execSQL(sql);
		}
	}

	/**
	 * Holds the stream table's name, columns and create statement; each row carries its own
	 * channel_id.
	 */
	public static class VodChannelStreamTable {

		public static final String TABLE_NAME = "vod_channel_stream";

		// Table columns
		public static class VodChannelStreamColumns {
			public static final String _id = "_id";
			public static final String SERVICE_ID = "service_id";
			public static final String BITRATE = "bitrate";
			public static final String STREAM_TYPE = "stream_type";
			public static final String PROTOCOL = "protocol";
			public static final String STREAM_URL = "stream_url";
			public static final String CHANNEL_ID = "channel_id";
		}

		// Database creation sql statement
		public static void createVodChannelStreamTable(SQLiteDatabase database) {
			// Every column after service_id is not null, so an insert that leaves out the bitrate,
			// type, protocol, url or channel id is rejected.
			String sql = "create table "
					+ TABLE_NAME + " (" 
					+ VodChannelStreamColumns._id + " integer primary key,"
					+ VodChannelStreamColumns.SERVICE_ID + " integer unique, "
					+ VodChannelStreamColumns.BITRATE + " integer not null,"
					+ VodChannelStreamColumns.STREAM_TYPE + " text not null,"
					+ VodChannelStreamColumns.PROTOCOL + " text not null,"
					+ VodChannelStreamColumns.STREAM_URL + " text not null,"
					+ VodChannelStreamColumns.CHANNEL_ID + " integer not null);";
			Log.i("VOD", sql);
			database.execSQL(sql);
		}
	}	
}
