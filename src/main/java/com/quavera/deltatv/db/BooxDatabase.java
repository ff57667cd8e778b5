/*
 * Keeps a local SQLite store of programs, channels and categories behind one shared helper. The
 * helper is created by init and then fetched with getInstance. onCreate builds the current schema
 * directly. onUpgrade walks a fall-through switch from the stored version, adding columns and
 * rebuilding the program table once. Reads go through getChannels, which maps every channel row,
 * and getProgram. getProgram first scans cachedAllRecords, a list of recorded-program summaries
 * filled by getRecordedRecordsSummary, and loads the extra detail columns on demand. When the id
 * is not cached it reads the full row, caching it if recorded. The cache and every query share the
 * lock on this instance.
 */
package com.quavera.deltatv.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.webkit.CookieManager;

import com.quavera.deltatv.data.Channel;
import com.quavera.deltatv.data.Program;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import roboguice.util.Ln;

/**
 * SQLiteOpenHelper opens the database file lazily, so onCreate or onUpgrade runs on the first
 * getReadableDatabase call, not in the constructor.
 */
public class BooxDatabase extends SQLiteOpenHelper {

    /**
     * Column names for the category table, whose _id is TEXT rather than the INTEGER key the
     * channel table uses.
     */
    public static class CategoryColumns {

        public static final String ID = "_id";
        public static final String SOURCE = "source";
        public static final String URL = "epg_url";

    }

    /**
     * Column names for the channel table; populateChannel reads back only ID, TITLE and THUMB_URL.
     */
    public static class ChannelColumns {

        public static final String ID = "_id";
        public static final String TITLE = "title";
        public static final String COMMERCIAL_LIVE = "commercial_live";
        public static final String COMMERCIAL_RECORD = "commercial_rec";
        public static final String THUMB_URL = "thumb_url";
        public static final String LIVE_URL_LOW = "live_low_url";
        public static final String LIVE_URL_HIGH = "live_high_url";
        public static final String USER_SELECTED_CHANNEL = "user_selected_channel";
        public static final String IS_PREMIUM = "is_premium";
        public static final String IS_USER_AUTHORIZED = "is_user_authorized";
        public static final String IS_EVENT = "is_event";

    }

    /**
     * Column names for the program table, used in CREATE, ALTER, copy and query SQL alike;
     * changing a value renames the column only for newly created databases, since onUpgrade only
     * adds columns.
     */
    public static class ProgramColumns {

        public static final String ID = "_id";
        public static final String UID = "uid";
        public static final String CHANNEL_ID = "channel_id";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String AIR_DATE = "air_date";
        public static final String END_DATE = "end_date";
        public static final String DURATION = "duration";
        public static final String STATUS = "status";
        public static final String THUMB_URL = "thumb_url";
        public static final String RECORD_LOW_URL = "rec_low_url";
        public static final String RECORD_HIGH_URL = "rec_high_url";
        public static final String FAVORITE = "favorite";
        public static final String RECORD_LOW_STATUS = "rec_low_status";
        public static final String RECORD_HIGH_STATUS = "rec_high_status";
        public static final String STORED_LOCALLY = "stored_locally";
        public static final String CATEGORY = "category";
        public static final String CONTINOUS = "continous";
        public static final String AUTO_DELETE = "auto_delete";

        public static final String DOWNLOAD_URL_HIGH = "download_url_high";
        public static final String DOWNLOAD_URL_LOW = "download_url_low";

        public static final String PLAYHEADPOSITION = "playhead_position";

    }

    /**
     * Passed to SQLiteOpenHelper; raising it makes onUpgrade run with the stored version, so the
     * switch there needs a case for the old value. For example, moving to 9 with no case 8 would
     * fall to default and change no schema.
     */
    private static final int VERSION = 8;

    private static final String DB_NAME = "programs.db";

    private static final String PROGRAM_TABLE_NAME = "program_tbl";

    private static final String CHANNEL_TABLE_NAME = "channel_tbl";

    private static final String CATEGORY_TABLE_NAME = "category_tbl";

    /**
     * Summary Program objects shared between getProgram and getRecordedRecordsSummary; an empty
     * list is read as "not loaded", so with no recorded rows every getProgram call queries again.
     */
    private List<Program> cachedAllRecords = Collections.synchronizedList(new ArrayList<Program>());

    /**
     * Static counter that only feeds the log line counting how many times the recorded-records
     * query runs.
     */
    private static int recrecCount = 0;

    /**
     * Set once by init and returned by getInstance.
     */
    private static BooxDatabase instance;

    /**
     * Private so the only path to an instance is init.
     */
    private BooxDatabase(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    /**
     * Program Columns for selecting records in summaryform
     */
    private String[] programSummarySelection() {
        // Projection for summary reads; it must contain every name getProgramSummaryColumnIndexes
        // looks up, because a missing one yields index -1 from getColumnIndex.
        return new String[]{ProgramColumns.ID,
                ProgramColumns.UID,
                ProgramColumns.CHANNEL_ID,
                ProgramColumns.TITLE,
                ProgramColumns.AIR_DATE,
                ProgramColumns.DURATION,
                ProgramColumns.PLAYHEADPOSITION,
                ProgramColumns.CONTINOUS,
                ProgramColumns.AUTO_DELETE,
                ProgramColumns.STORED_LOCALLY,
                ProgramColumns.FAVORITE,
                ProgramColumns.RECORD_HIGH_STATUS,
                ProgramColumns.RECORD_LOW_STATUS,
                ProgramColumns.DESCRIPTION};
    }

    /**
     * Extra detail fields
     */
    private String[] extraDetailSelection() {
        // Order matters here: getExtraDetails reads these by position, so index 3
        // (RECORD_HIGH_URL) feeds setRecordURLbig and index 6 (DOWNLOAD_URL_LOW) feeds
        // setDownloadUrlLow.
        return new String[]{ProgramColumns.DESCRIPTION,
                ProgramColumns.CATEGORY,
                ProgramColumns.THUMB_URL,
                ProgramColumns.RECORD_HIGH_URL,
                ProgramColumns.RECORD_LOW_URL,
                ProgramColumns.DOWNLOAD_URL_HIGH,
                ProgramColumns.DOWNLOAD_URL_LOW
        };
    }

    /**
     * The first call wins; a later call with another Context keeps the existing instance and only
     * logs a warning.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new BooxDatabase(context);
        } else {
            Ln.w("BooxDatabase is already initialized");
        }
    }

    /**
     * Throws IllegalStateException when init has not run yet.
     */
    public static BooxDatabase getInstance() {
        if (instance != null) {
            return instance;
        }

        throw new IllegalStateException("BooxDatabase has not been initialized!");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database gets the latest schema here, so onUpgrade does not run for it.
        createProgramsTable(db);

        // user_selected_channel defaults to 1 when an insert leaves it out.
        String sql = "CREATE TABLE " + CHANNEL_TABLE_NAME + " (" + ChannelColumns.ID + " INTEGER PRIMARY KEY,"
                + ChannelColumns.TITLE + " TEXT,"
                + ChannelColumns.COMMERCIAL_LIVE + " INTEGER,"
                + ChannelColumns.COMMERCIAL_RECORD + " INTEGER,"
                + ChannelColumns.THUMB_URL + " TEXT,"
                + ChannelColumns.LIVE_URL_LOW + " TEXT,"
                + ChannelColumns.LIVE_URL_HIGH + " TEXT,"
                + ChannelColumns.USER_SELECTED_CHANNEL + " INTEGER DEFAULT 1,"
                + ChannelColumns.IS_PREMIUM + " INTEGER,"
                + ChannelColumns.IS_USER_AUTHORIZED + " INTEGER,"
                + ChannelColumns.IS_EVENT + " INTEGER"
                + ")";

        db.execSQL(sql);

        // category table
        sql = "CREATE TABLE " + CATEGORY_TABLE_NAME + " (" + CategoryColumns.ID + " TEXT PRIMARY KEY,"
                + CategoryColumns.SOURCE + " TEXT,"
                + CategoryColumns.URL + " TEXT"
                + ")";

        db.execSQL(sql);

    }

    /**
     * Shared by onCreate and the rebuild step in onUpgrade, so both produce the same current
     * schema. It has no IF NOT EXISTS, which is why the rebuild renames the old table before
     * calling it.
     */
    private void createProgramsTable(SQLiteDatabase db) {
        // _id is the TEXT primary key. The boolean flags are INTEGER 0/1, defaulting to 0. The two
        // record status columns hold StreamStatus names as TEXT, which the read methods turn back
        // with valueOf.
        String sql = "CREATE TABLE " + PROGRAM_TABLE_NAME + " (" + ProgramColumns.ID + " TEXT PRIMARY KEY,"
                + ProgramColumns.UID + " TEXT,"
                + ProgramColumns.CHANNEL_ID + " INTEGER,"
                + ProgramColumns.TITLE + " TEXT,"
                + ProgramColumns.DESCRIPTION + " TEXT,"
                + ProgramColumns.AIR_DATE + " INTEGER,"
                + ProgramColumns.END_DATE + " INTEGER,"
                + ProgramColumns.DURATION + " INTEGER,"
                + ProgramColumns.PLAYHEADPOSITION + " INTEGER DEFAULT 0,"
                + ProgramColumns.STATUS + " INTEGER,"
                + ProgramColumns.THUMB_URL + " TEXT,"
                + ProgramColumns.RECORD_HIGH_URL + " TEXT,"
                + ProgramColumns.RECORD_LOW_URL + " TEXT,"
                + ProgramColumns.RECORD_HIGH_STATUS + " TEXT,"
                + ProgramColumns.RECORD_LOW_STATUS + " TEXT,"
                + ProgramColumns.CATEGORY + " TEXT,"
                + ProgramColumns.STORED_LOCALLY + " INTEGER DEFAULT 0,"
                + ProgramColumns.CONTINOUS + " INTEGER DEFAULT 0, "
                + ProgramColumns.DOWNLOAD_URL_HIGH + " TEXT,"
                + ProgramColumns.DOWNLOAD_URL_LOW + " TEXT,"
                + ProgramColumns.FAVORITE + " INTEGER DEFAULT 0, "
                + ProgramColumns.AUTO_DELETE + " INTEGER DEFAULT 0"
                + ")";

        db.execSQL(sql);

        // Supports the ORDER BY air_date used by getRecordedRecordsSummary and getExtraDetails.
        sql = "CREATE INDEX IF NOT EXISTS airdateindex ON " + PROGRAM_TABLE_NAME + " (" + ProgramColumns.AIR_DATE + ")";
        db.execSQL(sql);

        sql = "CREATE INDEX IF NOT EXISTS titleindex ON " + PROGRAM_TABLE_NAME + " (" + ProgramColumns.TITLE + ")";
        db.execSQL(sql);
    }

    /**
     * Cases have no break until case 7, so every step from oldVersion through 7 runs in order; for
     * example, oldVersion 5 adds the channel columns, rebuilds the program table and then tries
     * the auto_delete column. Each step catches and logs its own SQLException, so one failing
     * statement skips only the rest of that step's try block and the upgrade still finishes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Ln.i("booxdb upgrade, old: " + oldVersion + " new: " + newVersion);

        String sql;

        // Runs before any schema step and for every old version, including ones the switch does
        // not match.
        CookieManager.getInstance().removeAllCookie();

        switch (oldVersion) {
            // If the first ALTER here throws, the download columns are skipped in this step, but
            // case 2 runs next through fall-through and adds them.
            case 1:
                try {
                    sql = "ALTER TABLE " + PROGRAM_TABLE_NAME + " ADD COLUMN " + ProgramColumns.PLAYHEADPOSITION + " INTEGER DEFAULT 0;";
                    db.execSQL(sql);
                    sql = "ALTER TABLE " + PROGRAM_TABLE_NAME + " ADD COLUMN " + ProgramColumns.DOWNLOAD_URL_HIGH + " TEXT;";
                    db.execSQL(sql);
                    sql = "ALTER TABLE " + PROGRAM_TABLE_NAME + " ADD COLUMN " + ProgramColumns.DOWNLOAD_URL_LOW + " TEXT;";
                    db.execSQL(sql);
                } catch (SQLException e) {
                    Ln.e(e, "Error upgrading program table!!");
                }
            case 2:
                try {
                    sql = "ALTER TABLE " + PROGRAM_TABLE_NAME + " ADD COLUMN " + ProgramColumns.DOWNLOAD_URL_HIGH + " TEXT;";
                    db.execSQL(sql);
                    sql = "ALTER TABLE " + PROGRAM_TABLE_NAME + " ADD COLUMN " + ProgramColumns.DOWNLOAD_URL_LOW + " TEXT;";
                    db.execSQL(sql);
                } catch (SQLException e) {
                    Ln.e(e, "Error upgrading program table!!");
                }
            // Versions 3 and 4 share the same single step.
            case 3:
            case 4:
                try {
                    sql = "ALTER TABLE " + PROGRAM_TABLE_NAME + " ADD COLUMN " + ProgramColumns.FAVORITE + " INTEGER DEFAULT 0;";
                    db.execSQL(sql);
                } catch (SQLException e) {
                    Ln.e(e, "Error upgrading program table!!");
                }

            // Adds the three channel flags that populateChannel does not read yet.
            case 5:

                try {
                    sql = "ALTER TABLE " + CHANNEL_TABLE_NAME + " ADD COLUMN " + ChannelColumns.IS_PREMIUM + " INTEGER;";
                    db.execSQL(sql);

                    sql = "ALTER TABLE " + CHANNEL_TABLE_NAME + " ADD COLUMN " + ChannelColumns.IS_USER_AUTHORIZED + " INTEGER;";
                    db.execSQL(sql);

                    sql = "ALTER TABLE " + CHANNEL_TABLE_NAME + " ADD COLUMN " + ChannelColumns.IS_EVENT + " INTEGER;";
                    db.execSQL(sql);

                } catch (SQLException e) {
                    Ln.e(e, "Error upgrading channel table!!");
                }

            case 6:

                // Tables older than version 7 have no auto_delete column, which the copy below
                // selects.
                try {
                    sql = "ALTER TABLE " + PROGRAM_TABLE_NAME + " ADD COLUMN " + ProgramColumns.AUTO_DELETE + " INTEGER DEFAULT 0;";
                    db.execSQL(sql);
                } catch (SQLException e) {
                    Ln.e(e, "Error upgrading program table!!");
                }

                // Rebuild sequence: rename, prune, recreate, copy, drop. Renaming first frees the
                // name for createProgramsTable, and the later steps read from old_program_tbl.
                try {

                    sql = "ALTER TABLE " + PROGRAM_TABLE_NAME + " RENAME TO old_" + PROGRAM_TABLE_NAME;
                    db.execSQL(sql);

                    // IS NOT 1 also removes rows whose stored_locally is NULL, which a plain != 1
                    // test would keep.
                    sql = "DELETE FROM old_" + PROGRAM_TABLE_NAME + " WHERE " + ProgramColumns.STORED_LOCALLY + " IS NOT 1";
                    db.execSQL(sql);

                    createProgramsTable(db);

                    // The new _id takes the old uid value, since UID is selected twice. Columns
                    // left out of the list, such as end_date and status, come out NULL in the
                    // copied rows.
                    sql = "INSERT INTO " + PROGRAM_TABLE_NAME + " ( "
                            + ProgramColumns.ID + ","
                            + ProgramColumns.UID + ","
                            + ProgramColumns.CHANNEL_ID + ","
                            + ProgramColumns.TITLE + ","
                            + ProgramColumns.AIR_DATE + ","
                            + ProgramColumns.DURATION + ","
                            + ProgramColumns.PLAYHEADPOSITION + ","
                            + ProgramColumns.DESCRIPTION + ","
                            + ProgramColumns.CATEGORY + ","
                            + ProgramColumns.CONTINOUS + ","
                            + ProgramColumns.AUTO_DELETE + ","
                            + ProgramColumns.STORED_LOCALLY + ","
                            + ProgramColumns.THUMB_URL + ","
                            + ProgramColumns.FAVORITE + ","
                            + ProgramColumns.RECORD_HIGH_URL + ","
                            + ProgramColumns.RECORD_LOW_URL + ","
                            + ProgramColumns.RECORD_HIGH_STATUS + ","
                            + ProgramColumns.RECORD_LOW_STATUS + ","
                            + ProgramColumns.DOWNLOAD_URL_HIGH + ","
                            + ProgramColumns.DOWNLOAD_URL_LOW + " ) SELECT  "
                            + ProgramColumns.UID + ","
                            + ProgramColumns.UID + ","
                            + ProgramColumns.CHANNEL_ID + ","
                            + ProgramColumns.TITLE + ","
                            + ProgramColumns.AIR_DATE + ","
                            + ProgramColumns.DURATION + ","
                            + ProgramColumns.PLAYHEADPOSITION + ","
                            + ProgramColumns.DESCRIPTION + ","
                            + ProgramColumns.CATEGORY + ","
                            + ProgramColumns.CONTINOUS + ","
                            + ProgramColumns.AUTO_DELETE + ","
                            + ProgramColumns.STORED_LOCALLY + ","
                            + ProgramColumns.THUMB_URL + ","
                            + ProgramColumns.FAVORITE + ","
                            + ProgramColumns.RECORD_HIGH_URL + ","
                            + ProgramColumns.RECORD_LOW_URL + ","
                            + ProgramColumns.RECORD_HIGH_STATUS + ","
                            + ProgramColumns.RECORD_LOW_STATUS + ","
                            + ProgramColumns.DOWNLOAD_URL_HIGH + ","
                            + ProgramColumns.DOWNLOAD_URL_LOW +
                            " FROM old_" + PROGRAM_TABLE_NAME;

                    db.execSQL(sql);
                    // Dropped only after the copy succeeds, because any SQLException jumps to the
                    // catch below first.
                    sql = "DROP TABLE IF EXISTS old_" + PROGRAM_TABLE_NAME;
                    db.execSQL(sql);


                } catch (SQLException e) {
                    Ln.e(e, "Error upgrading program table!!");
                }

            // Reached directly from version 7, or by fall-through after case 6 has already added
            // auto_delete; in that second case the ALTER throws and the catch logs it.
            case 7:
                try {
                    sql = "ALTER TABLE " + PROGRAM_TABLE_NAME + " ADD COLUMN " + ProgramColumns.AUTO_DELETE + " INTEGER DEFAULT 0;";
                    db.execSQL(sql);
                } catch (SQLException e) {
                    Ln.e(e, "Error upgrading program table!!");
                }
                // Ends the fall-through; versions outside 1 to 7 reach default and get only the
                // cookie clearing above.
                break;
            default:
        }

    }

    /**
     * Every channel row with all columns, ordered by _id; its lock is the same one getChannels
     * already holds.
     */
    private synchronized Cursor getChannelsAllCursor() {
        return getReadableDatabase().query(CHANNEL_TABLE_NAME, null, null, null, null, null, ChannelColumns.ID);
    }

    /**
     * Builds a new map keyed by channel id on each call; the _id primary key means no key
     * collides.
     */
    public Map<Integer, Channel> getChannels() {
        synchronized (this) {
            Map<Integer, Channel> map = new HashMap<Integer, Channel>();
            Cursor c = getChannelsAllCursor();
            // An empty table returns an empty map after closing the cursor.
            if (c.getCount() == 0) {
                c.close();
                return map;
            }

            c.moveToFirst();
            Channel channel;
            while (!c.isAfterLast()) {
                channel = populateChannel(c);
                map.put(channel.getId(), channel);
                c.moveToNext();
            }

            c.close();
            return map;
        }
    }

    /**
     * Cache lookup matches ids case-insensitively, but the SQL fallback uses =, which on TEXT is
     * case-sensitive by default. So "ABC" finds a cached "abc" but not an uncached one. Returns
     * null when neither finds a row.
     */
    public Program getProgram(String id) {
        synchronized (this) {
            Program program;
            // check if in cache
            if (cachedAllRecords.size() == 0) {
                // Loads summaries only when the cache is empty; the returned list is ignored
                // because the cache itself is scanned next.
                getRecordedRecordsSummary(); // fill cache
            }

            for (Iterator<Program> it = cachedAllRecords.iterator(); it.hasNext(); ) {
                program = it.next();
                if (program.getId().equalsIgnoreCase(id)) {
                    Ln.d("Found Program in cache");
                    // Cached entries start as summaries without category, thumbnail, record or
                    // download URLs; they are filled once and then flagged full.
                    if (!program.isFullDetailLoaded()) {
                        getExtraDetails(program, id);
                    }
                    // Returns the cached object itself, so later callers see any changes made to
                    // it.
                    return program;
                }
            }

            String selection = ProgramColumns.ID + " = ?";
            final String[] selectionArgs = {id};

            // A null projection selects every column, as populateProgram needs.
            Cursor c = getReadableDatabase().query(PROGRAM_TABLE_NAME, null, selection, selectionArgs, null, null, null);
            if (c.getCount() == 0) {
                c.close();
                return null;
            }

            c.moveToFirst();
            program = populateProgram(c);
            // Only programs whose status is RECORDED join the cache; other lookups hit the
            // database each time.
            if (program.getStatus() == Program.StreamStatus.RECORDED) {
                cachedAllRecords.add(program);
            }

            c.close();
            return program;
        }
    }

    /**
     * Reads the columns by position, matching extraDetailSelection, and marks the program fully
     * loaded so getProgram skips this next time.
     */
    private synchronized void getExtraDetails(Program program, String programId) {
        if (program == null) {
            return;
        }

        String selection = ProgramColumns.ID + " = ?";
        final String[] selectionArgs = {programId};

        Cursor c = getReadableDatabase().query(PROGRAM_TABLE_NAME, extraDetailSelection(), selection,
                selectionArgs, null, null, ProgramColumns.AIR_DATE);
        if (c != null) {
            c.moveToFirst();
            program.setDescription(c.getString(0));
            program.setCategory(c.getString(1));
            program.setThumbnailURL(c.getString(2));
            program.setRecordURLbig(c.getString(3));
            program.setRecordURLsmall(c.getString(4));
            program.setDownloadUrlHigh(c.getString(5));
            program.setDownloadUrlLow(c.getString(6));
            program.setFullDetailLoaded();
            c.close();
        }

    }

    /**
     * Only id, name and icon URL are copied; the other channel columns stay in the table.
     */
    private Channel populateChannel(Cursor c) {
        Channel ch;

        int columnId = c.getColumnIndex(ChannelColumns.ID);
        int columnTitle = c.getColumnIndex(ChannelColumns.TITLE);
        int columnThumb = c.getColumnIndex(ChannelColumns.THUMB_URL);

        ch = new Channel(c.getInt(columnId));
        ch.setName(c.getString(columnTitle));
        ch.setIconURL(c.getString(columnThumb));
        return ch;
    }

    /**
     * The list order is the contract with programSummaryFromCursor: position 0 is ID and 13 is
     * DESCRIPTION, so both methods must be reordered together.
     */
    private static List<Integer> getProgramSummaryColumnIndexes(Cursor c) {
        List<Integer> list = new ArrayList<Integer>();
        list.add(c.getColumnIndex(ProgramColumns.ID));
        list.add(c.getColumnIndex(ProgramColumns.UID));
        list.add(c.getColumnIndex(ProgramColumns.CHANNEL_ID));
        list.add(c.getColumnIndex(ProgramColumns.TITLE));
        list.add(c.getColumnIndex(ProgramColumns.AIR_DATE));
        list.add(c.getColumnIndex(ProgramColumns.DURATION));
        list.add(c.getColumnIndex(ProgramColumns.PLAYHEADPOSITION));
        list.add(c.getColumnIndex(ProgramColumns.CONTINOUS));
        list.add(c.getColumnIndex(ProgramColumns.AUTO_DELETE));
        list.add(c.getColumnIndex(ProgramColumns.STORED_LOCALLY));
        list.add(c.getColumnIndex(ProgramColumns.FAVORITE));
        list.add(c.getColumnIndex(ProgramColumns.RECORD_HIGH_STATUS));
        list.add(c.getColumnIndex(ProgramColumns.RECORD_LOW_STATUS));
        list.add(c.getColumnIndex(ProgramColumns.DESCRIPTION));
        return list;
    }

    /**
     * Program constructor works with the columns retrieved by programSummarySelection()
     */
    private static Program programSummaryFromCursor(Cursor c) {

        // Returns null for an empty result; otherwise the cursor must already sit on a row.
        if (c.getCount() <= 0) {
            return null;
        }

        List<Integer> indexes = getProgramSummaryColumnIndexes(c);

        Program p = new Program();

        p.setId(c.getString(indexes.get(0)));
        p.setOnlyUid(c.getString(indexes.get(1)));
        p.setChannelId(c.getInt(indexes.get(2)));
        p.setTitle(c.getString(indexes.get(3)));
        // The stored value is taken as milliseconds since the epoch, the unit Date(long) expects.
        p.setAirDate(new Date(c.getLong(indexes.get(4))));
        p.setDuration(c.getInt(indexes.get(5)));
        p.setPlayheadPosition(c.getInt(indexes.get(6)));
        // Any nonzero integer counts as true for these flags.
        p.setContinuousRecord(c.getInt(indexes.get(7)) != 0);
        p.setAutoDeleteRecord(c.getInt(indexes.get(8)) != 0);

        p.setStoredLocally(c.getInt(indexes.get(9)) != 0);

        p.setFavorite(c.getInt(indexes.get(10)) != 0);

        // Null or empty leaves the high status unset; any other text must be an exact StreamStatus
        // name or valueOf throws IllegalArgumentException.
        String tempStatus = c.getString(indexes.get(11));
        if (tempStatus != null && !tempStatus.equals("")) {
            p.setStatusHigh(Program.StreamStatus.valueOf(tempStatus));
        }
        tempStatus = c.getString(indexes.get(12));
        if (tempStatus != null && !tempStatus.equals("")) {
            p.setStatusLow(Program.StreamStatus.valueOf(tempStatus));
        }

        p.setDescription(c.getString(indexes.get(13)));

        return p;
    }

    /**
     * Looks each column up by name, so it needs a cursor over every program column. It fills the
     * detail fields too and marks the program fully loaded.
     */
    private static Program populateProgram(Cursor c) {

        if (c.getCount() <= 0) {
            return null;
        }

        Program p = new Program();

        p.setId(c.getString(c.getColumnIndex(ProgramColumns.ID)));
        p.setUid(c.getString(c.getColumnIndex(ProgramColumns.UID)));
        p.setChannelId(c.getInt(c.getColumnIndex(ProgramColumns.CHANNEL_ID)));
        p.setTitle(c.getString(c.getColumnIndex(ProgramColumns.TITLE)));
        p.setAirDate(new Date(c.getLong(c.getColumnIndex(ProgramColumns.AIR_DATE))));
        p.setDuration(c.getInt(c.getColumnIndex(ProgramColumns.DURATION)));
        p.setPlayheadPosition(c.getInt(c.getColumnIndex(ProgramColumns.PLAYHEADPOSITION)));
        p.setDescription(c.getString(c.getColumnIndex(ProgramColumns.DESCRIPTION)));
        p.setCategory(c.getString(c.getColumnIndex(ProgramColumns.CATEGORY)));
        p.setContinuousRecord(c.getInt(c.getColumnIndex(ProgramColumns.CONTINOUS)) != 0);
        p.setAutoDeleteRecord(c.getInt(c.getColumnIndex(ProgramColumns.AUTO_DELETE)) != 0);

        p.setStoredLocally(c.getInt(c.getColumnIndex(ProgramColumns.STORED_LOCALLY)) != 0);

        p.setThumbnailURL(c.getString(c.getColumnIndex(ProgramColumns.THUMB_URL)));

        p.setFavorite(c.getInt(c.getColumnIndex(ProgramColumns.FAVORITE)) != 0);

        // Null URL columns are skipped, leaving whatever value Program holds by default.
        String temp = c.getString(c.getColumnIndex(ProgramColumns.RECORD_HIGH_URL));
        if (temp != null) {
            p.setRecordURLbig(temp);
        }
        temp = c.getString(c.getColumnIndex(ProgramColumns.RECORD_LOW_URL));
        if (temp != null) {
            p.setRecordURLsmall(temp);
        }

        String tempStatus = c.getString(c.getColumnIndex(ProgramColumns.RECORD_HIGH_STATUS));
        if (tempStatus != null && !tempStatus.equals("")) {
            p.setStatusHigh(Program.StreamStatus.valueOf(tempStatus));
        }
        tempStatus = c.getString(c.getColumnIndex(ProgramColumns.RECORD_LOW_STATUS));
        if (tempStatus != null && !tempStatus.equals("")) {
            p.setStatusLow(Program.StreamStatus.valueOf(tempStatus));
        }

        temp = c.getString(c.getColumnIndex(ProgramColumns.DOWNLOAD_URL_HIGH));
        if (temp != null) {
            p.setDownloadUrlHigh(temp);
        }

        temp = c.getString(c.getColumnIndex(ProgramColumns.DOWNLOAD_URL_LOW));
        if (temp != null) {
            p.setDownloadUrlLow(temp);
        }

        p.setFullDetailLoaded();

        return p;
    }

    /**
     * Selects summary columns for rows whose high-quality status is RECORDED, ordered by air date,
     * and appends them to the cache. The fill call returns a new list holding the same objects,
     * while later calls return the cache list itself.
     */
    private List<Program> getRecordedRecordsSummary() {
        synchronized (this) {
            if (cachedAllRecords.size() <= 0) {
                Ln.i("db.getRecordedRecords select count " + (++recrecCount));
                final String selection = ProgramColumns.RECORD_HIGH_STATUS + " = ?";
                // The enum is compared as text against the stored status column.
                String[] selectionArgs = {String.valueOf(Program.StreamStatus.RECORDED)};
                Cursor c = getReadableDatabase().query(PROGRAM_TABLE_NAME, programSummarySelection(), selection,
                        selectionArgs, null, null, ProgramColumns.AIR_DATE);
                List<Program> recordsList = new ArrayList<Program>();
                if (c != null) {
                    // On an empty cursor moveToFirst leaves isAfterLast true, so the loop adds
                    // nothing and the cache stays empty.
                    c.moveToFirst();

                    while (!c.isAfterLast()) {
                        Program p = programSummaryFromCursor(c);
                        if (p != null) {
                            recordsList.add(p);
                            cachedAllRecords.add(p);
                        }
                        c.moveToNext();
                    }
                    c.close();
                }

                return recordsList;
            }

            return cachedAllRecords;
        }
    }
}
