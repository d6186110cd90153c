/*
 * Singleton SQLite store for browsing history, bookmarks and typed link entries. openDatabase must
 * run before any query method, because they all use the database field, which stays null until
 * openDatabase or onCreate/onUpgrade sets it. The link table is keyed by linktype: discovery
 * links, the first cip value, the start-warning flag and others share it. Its url column is UNIQUE
 * across all types, so the same string cannot be stored under two types.
 */
package coco.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocalStoreDb extends SQLiteOpenHelper
{
	private static final String TAG = "LocalStoreDB";
	
	private static final String DATABASE_NAME = "LOCALSTORE";
	/**
	 * Raising this runs onUpgrade, which drops every table and loses all stored data.
	 */
	private static final int DATABASE_VERSION = 3;
	
	private static final String TABLE_NAME_HISTORY = "history";
	private static final String TABLE_NAME_BOOKMARK = "bookmark";
	private static final String TABLE_NAME_LINK = "link";

	private static final String COLUMN_NAME_ID = "_id";
	private static final String COLUMN_NAME_TITLE = "title";
	private static final String COLUMN_NAME_LINKTYPE = "linktype";
	private static final String COLUMN_NAME_URL = "url";
	private static final String COLUMN_NAME_DATE = "date";

	/**
	 * readHistoryItem reads columns by position, so this column order (_id, title, url, date) must
	 * be kept.
	 */
	private static final String TABLE_CREATE_HISTORY = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_HISTORY + " ("
			+ COLUMN_NAME_ID + " INTEGER primary key autoincrement, " 
			+ COLUMN_NAME_TITLE + " TEXT, " 
			+ COLUMN_NAME_URL + " TEXT NOT NULL UNIQUE, " 
			+ COLUMN_NAME_DATE + " INTEGER);";

	/**
	 * readBookmarkItem depends on this order: _id, title, url.
	 */
	private static final String TABLE_CREATE_BOOKMARK = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_BOOKMARK + " ("
			+ COLUMN_NAME_ID + " INTEGER primary key autoincrement, " 
			+ COLUMN_NAME_TITLE + " TEXT, " 
			+ COLUMN_NAME_URL + " TEXT NOT NULL UNIQUE);";

	private static final String TABLE_CREATE_LINK = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_LINK + " ("
			+ COLUMN_NAME_ID + " INTEGER primary key autoincrement, " 
			+ COLUMN_NAME_LINKTYPE + " INTEGER, " 
			+ COLUMN_NAME_URL + " TEXT NOT NULL UNIQUE);";
	
	// link type
	public static final int LINKTYPE_HOMEPAGE = 0;

	public static final int LINKTYPE_DISC_DOMAIN = 1;
	public static final int LINKTYPE_DISC_IP = 2;
	public static final int LINKTYPE_PROMO_LINK = 3;
	public static final int LINKTYPE_FIRST_CIP = 4;
	public static final int LINKTYPE_START_WARNING = 5;
	public static final int LINKTYPE_LATEST_VER = 6;

	/**
	 * Created lazily by getInstance with the first context passed in; later contexts are ignored.
	 */
	private static LocalStoreDb instance = null;
	private SQLiteDatabase database = null;

	/**
	 * Returns null when getInstance has not yet been called, and never creates the store.
	 */
	public static LocalStoreDb peekInstance()
	{
		return instance;
	}
	
	public static LocalStoreDb getInstance(Context context)
	{
		if (instance == null)
			instance = new LocalStoreDb(context);
		return instance;
	}

	private LocalStoreDb(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public void openDatabase()
	{
		try
		{
			// Reopening closes the previous handle first, so calling this twice leaves one open
			// handle.
			if (database != null)
				database.close();
			database = getWritableDatabase();
		}
		catch (SQLiteException sqle)
		{
			AppLogger.logDebug(TAG, "cannot get writabledatabase:" + sqle.toString());
			// After a failure the field may still hold the old handle, closed here; later queries
			// on it will fail.
			if (database != null && database.isOpen())
				database.close();
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// The helper's own database handle is kept so that schema creation and later queries share
		// it.
		this.database = db;
		database.execSQL(TABLE_CREATE_HISTORY);
		database.execSQL(TABLE_CREATE_BOOKMARK);
		database.execSQL(TABLE_CREATE_LINK);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		this.database = db;
		AppLogger.logDebug(TAG, "Upgrading database. Existing contents will be lost. ["
				+ oldVersion + "]->[" + newVersion + "]");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_HISTORY);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_BOOKMARK);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_LINK);
		onCreate(db);
	}

	private TimestampedUrlEntry readHistoryItem(Cursor cursor)
	{
		TimestampedUrlEntry entry = new TimestampedUrlEntry();
		entry.setId(cursor.getLong(0));
		entry.setTitle(cursor.getString(1));
		entry.setUrl(cursor.getString(2));
		entry.setTimestamp(cursor.getLong(3));
		AppLogger.logDebug(TAG, entry.getId() + " " + entry.getTitle()
				+ " " + entry.getUrl() + " " + new Date(entry.getTimestamp()).toString());
		return entry;
	}

	private BookmarkEntry readBookmarkItem(Cursor cursor)
	{
		BookmarkEntry entry = new BookmarkEntry();
		entry.setId(cursor.getLong(0));
		entry.setTitle(cursor.getString(1));
		entry.setUrl(cursor.getString(2));
		AppLogger.logDebug(TAG, entry.getId() + " " + entry.getTitle()
				+ " " + entry.getUrl());
		return entry;
	}

	@Override
	public void close()
	{
		if (database != null)
			database.close();
		super.close();
	}
	
	public boolean shouldShowStartWarning()
	{
		// HashSet order is arbitrary, so with several stored values any one of them may be tested.
		Set<String> st = getLinkUrls(LINKTYPE_START_WARNING);
		if (st.size() > 0)
		{
			String res = st.iterator().next();
			// Only a stored "0" turns the warning off; no entry or any other value keeps it on.
			if (res.equals("0")) return false;
		}
		return true;
	}

	public Set<String> getLinkUrls(int linkType)
	{
		Set<String> potentials = new HashSet<String>();
		Cursor csr = database.rawQuery("select url from " + TABLE_NAME_LINK + " where "
				+ COLUMN_NAME_LINKTYPE + "=?", new String[] { Integer.toString(linkType) });

		csr.moveToFirst();
		while (!csr.isAfterLast())
		{
			potentials.add(csr.getString(0));
			csr.moveToNext();
		}
		csr.close();
		return potentials;
	}
	
	// start warning table
	public void resetStartWarning()
	{
		database.delete(TABLE_NAME_LINK, COLUMN_NAME_LINKTYPE + "=" + LINKTYPE_START_WARNING, null);
		insertLink("0", LINKTYPE_START_WARNING);
	}
	
	// first cip table
	public String getFirstCipAddress()
	{
		Set<String> st = getLinkUrls(LINKTYPE_FIRST_CIP);
		if (st.size() > 0)
		{
			return st.iterator().next();
		}
		return "";
	}
	

	
	/**
	 * Removes only domain, IP and promo links; the homepage, first cip, start warning and latest
	 * version entries are kept.
	 */
	public void clearDiscoveryLinks()
	{
		AppLogger.logDebug(TAG, "delete links");
		database.delete(TABLE_NAME_LINK, COLUMN_NAME_LINKTYPE + " in (" + LINKTYPE_DISC_DOMAIN +
				"," + LINKTYPE_DISC_IP + "," + LINKTYPE_PROMO_LINK + ")", null);
	}

	/**
	 * Blank or null URLs are rejected. A URL already present under any link type makes insert
	 * return -1, so this returns false without changing the existing row.
	 */
	public boolean insertLink(String url, int linkType)
	{
		// check params
		if (url == null || url.trim().length() == 0)
			return false;
		boolean res = true;
		
		AppLogger.logDebug(TAG, "insert link: url=" + url + " type=" + linkType);
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_NAME_LINKTYPE, linkType);
		cv.put(COLUMN_NAME_URL, url);

		if (database.insert(TABLE_NAME_LINK, null, cv) == -1)
		{
			// insert failed, just log
			res = false;
			AppLogger.logDebug(TAG, "insert failed: type=" + linkType + " url=" + url);
		}
		return res;
	}
	
	
	// history
	public boolean saveHistory(String title, String url)
	{
		// check params
		if (url == null || url.trim().length() == 0 || title == null)
			return false;
		
		try
		{
			@SuppressWarnings("unused")
			URL test = new URL(url);
		}
		catch (Exception ex)
		{
			AppLogger.logDebug(TAG, "bad url: " + url);
			return false;
		}
		
		ContentValues cv = new ContentValues();
		long date = System.currentTimeMillis();
		AppLogger.logDebug(TAG, "update history: title=" + title + " url=" + url
				+ " date=" + new Date(date).toString());
		cv.put(COLUMN_NAME_DATE, date);
		cv.put(COLUMN_NAME_TITLE, title);
		boolean res = true;

		String[] whereArgs = new String[1];
		whereArgs[0] = url;

		// Zero updated rows means the url is not stored yet; url is added to the values only for
		// that insert.
		if (database.update(TABLE_NAME_HISTORY, cv, COLUMN_NAME_URL + "=?", whereArgs) == 0)
		{
			// not in db, insert it
			cv.put(COLUMN_NAME_URL, url);
			if (database.insert(TABLE_NAME_HISTORY, null, cv) == -1)
				res = false;
		}
		
		return res;
	}

	/**
	 * Removes the history row with exactly this url; no match deletes nothing.
	 */
	public void deleteHistoryUrl(String url)
	{
		String[] whereArgs = new String[1];
		whereArgs[0] = url;
		database.delete(TABLE_NAME_HISTORY, COLUMN_NAME_URL + "=?", whereArgs);
	}

	/**
	 * Deletes by row id, so the entry must come from getBookmarks or otherwise carry its stored
	 * id.
	 */
	public void deleteBookmark(BookmarkEntry ir)
	{
		long id = ir.getId();
		AppLogger.logDebug(TAG, "Bookmark deleted with id: " + id);
		database.delete(TABLE_NAME_BOOKMARK, COLUMN_NAME_ID + "=?", new String[] { Long.toString(id) });
	}

	/**
	 * Newest first by date. An empty table yields an empty list, because moveToFirst leaves the
	 * cursor after the last row.
	 */
	public List<TimestampedUrlEntry> getHistory()
	{
		List<TimestampedUrlEntry> data = new ArrayList<TimestampedUrlEntry>();
		Cursor cursor = database.rawQuery("select * from " + TABLE_NAME_HISTORY
				+ " order by " + COLUMN_NAME_DATE + " desc", null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			TimestampedUrlEntry entry = readHistoryItem(cursor);
			data.add(entry);
			cursor.moveToNext();
		}
		cursor.close();
		return data;
	}
	
	public void clearHistory()
	{
		database.delete(TABLE_NAME_HISTORY, null, null);
	}
	
	/**
	 * Keeps the 60 rows with the latest dates and deletes the rest; rows outside that limit are
	 * removed even when several share a date.
	 */
	public void trimHistory()
	{
		// trim history table
		database.execSQL("DELETE FROM " + TABLE_NAME_HISTORY + " where " + COLUMN_NAME_ID
				+ " NOT IN (SELECT " + COLUMN_NAME_ID + " from " + TABLE_NAME_HISTORY 
				+ " ORDER BY " + COLUMN_NAME_DATE + " DESC LIMIT 60)");
	}

	// bookmark
	public boolean updateBookmark(String newTitle, String url)
	{
		boolean res = true;
		// check params
		if (url == null || url.trim().length() == 0) return false;
		try
		{
			@SuppressWarnings("unused")
			URL test = new URL(url);
		}
		catch (Exception ex)
		{
			AppLogger.logDebug(TAG, "bad url: " + url);
			return false;
		}
		
		ContentValues cv = new ContentValues();
		AppLogger.logDebug(TAG, "update bookmark: title=" + newTitle + " url=" + url);
		cv.put(COLUMN_NAME_TITLE, newTitle);
		String[] whereArgs = new String[1];
		whereArgs[0] = url;

		if (database.update(TABLE_NAME_BOOKMARK, cv, COLUMN_NAME_URL + "=?", whereArgs) == 0)
		{
			// not in db, insert it
			AppLogger.logDebug(TAG, "update bookmark 0 rows,start to insert: title=" + newTitle + " url=" + url);
			cv.put(COLUMN_NAME_URL, url);
			if (database.insert(TABLE_NAME_BOOKMARK, null, cv) == -1)
			{
				res = false;
				AppLogger.logDebug(TAG, "insert bookmark failed: title=" + newTitle + " url=" + url);
			}
		}
		
		return res;
	}

	public void deleteBookmarkUrl(String url)
	{
		String[] whereArgs = new String[1];
		whereArgs[0] = url;
		database.delete(TABLE_NAME_BOOKMARK, COLUMN_NAME_URL + "=?", whereArgs);
	}

	/**
	 * Sorted by title using SQLite's default text ordering.
	 */
	public List<BookmarkEntry> getBookmarks()
	{
		List<BookmarkEntry> data = new ArrayList<BookmarkEntry>();
		Cursor cursor = database.rawQuery("select * from " + TABLE_NAME_BOOKMARK
				+ " order by " + COLUMN_NAME_TITLE, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			BookmarkEntry entry = readBookmarkItem(cursor);
			data.add(entry);
			cursor.moveToNext();
		}
		cursor.close();
		return data;
	}
	
	public void clearBookmarks()
	{
		database.delete(TABLE_NAME_BOOKMARK, null, null);
	}

}
