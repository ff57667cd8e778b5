/*
 * Checks the app's two SQLite stores: the program database behind BooxDatabaseManager and the VOD
 * database behind VODDataSource. Tests either write rows directly with SQLiteDatabase and read
 * them back through the app's classes, or build older schema versions by hand with oldDatabase and
 * check what the upgrade leaves. Both classes hold a static instance. The upgrade tests therefore
 * clear it by reflection and delete the file before each round, so each round opens the file it
 * just wrote.
 */
package com.quavera.deltatv.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavera.deltatv.AppTestBase;
import com.quavera.deltatv.MainApplication;
import com.quavera.deltatv.data.Channel;
import com.quavera.deltatv.data.Program;
import com.quavera.deltatv.data.VodProgram;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class DatabaseTest extends AppTestBase {

    /**
     * The application supplies the database paths and, through databaseManager and getInjector,
     * the objects under test.
     */
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    /** A database file as an earlier version of the app left it. */
    private SQLiteDatabase oldDatabase(String name, int version, String... statements) {
        // The file is created at the path the app uses, so the app's next open finds this schema
        // and version.
        File file = app.getDatabasePath(name);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : statements) {
            db.execSQL(sql);
        }
        // The statements run before the version is set, and callers close the returned database
        // before the app opens the file.
        db.setVersion(version);
        return db;
    }

    private static Program recording(String uid, Program.StreamStatus status) {
        Program program = new Program();
        program.setUid(uid);
        program.setChannelId(12);
        program.setTitle("Rivers " + uid);
        program.setDescription("About rivers");
        program.setAirDate(new Date(1_700_000_000_000L));
        program.setDuration(3600);
        program.setThumbnailURL("https://img.tv.example/" + uid + ".jpg");
        program.setStatusHigh(status);
        return program;
    }

    /**
     * The first program table layout. Its stored_locally column decides, in the upgrade test,
     * which row survives.
     */
    private static final String V1_PROGRAMS = "CREATE TABLE program_tbl (_id TEXT PRIMARY KEY, uid TEXT, channel_id INTEGER,"
            + " title TEXT, description TEXT, air_date INTEGER, end_date INTEGER, duration INTEGER, status INTEGER,"
            + " thumb_url TEXT, rec_high_url TEXT, rec_low_url TEXT, rec_high_status TEXT, rec_low_status TEXT,"
            + " category TEXT, stored_locally INTEGER DEFAULT 0, continous INTEGER DEFAULT 0)";
    private static final String V1_CHANNELS = "CREATE TABLE channel_tbl (_id INTEGER PRIMARY KEY, title TEXT,"
            + " commercial_live INTEGER, commercial_rec INTEGER, thumb_url TEXT, live_low_url TEXT, live_high_url TEXT,"
            + " user_selected_channel INTEGER DEFAULT 1)";
    /**
     * Two recordings that differ in id, title and stored_locally: local-1 has 1 and cloud-2 has 0.
     */
    private static final String ROWS = "INSERT INTO program_tbl (_id, uid, channel_id, title, air_date, duration,"
            + " rec_high_status, stored_locally) VALUES ('local-1', 'rec-1', 12, 'Kept', 1700000000000, 1800, 'RECORDED', 1),"
            + " ('cloud-2', 'rec-2', 12, 'Dropped', 1700000000000, 1800, 'RECORDED', 0)";
    private static final String CHANNEL = "INSERT INTO channel_tbl (_id, title, thumb_url) VALUES (12, 'NPO 1', 'https://img.tv.example/ch12.png')";

    @Test
    public void channelsAndRecordingsAreReadBack() {
        // Rows go in through the writable database directly, with Program.getValues giving the
        // columns, so only reading back is under test.
        SQLiteDatabase db = app.databaseManager.getDB().getWritableDatabase();
        ContentValues channel = new ContentValues();
        channel.put("_id", 12);
        channel.put("title", "NPO 1");
        channel.put("thumb_url", "https://img.tv.example/ch12.png");
        db.insert("program_tbl", null, recording("rec-5", Program.StreamStatus.RECORDED).getValues());
        db.insert("program_tbl", null, recording("rec-6", Program.StreamStatus.SCHEDULED).getValues());
        db.insert("channel_tbl", null, channel);

        Channel npo = app.databaseManager.getChannel(12);
        assertEquals("NPO 1", npo.getName());
        assertEquals("https://img.tv.example/ch12.png", npo.getIconURL());
        // An id with no row, such as 99, gives null.
        assertNull(app.databaseManager.getChannel(99));

        Program recorded = app.databaseManager.getProgram("rec-5");
        assertEquals("Rivers rec-5", recorded.getTitle());
        assertEquals(3600, recorded.getDuration());
        assertTrue(recorded.isFullDetailLoaded());
        assertEquals("https://img.tv.example/rec-5.jpg", recorded.getThumbnailURL());
        // Looking up the uid in upper case returns the very same object, so matching ignores case
        // and the found Program is shared.
        assertSame(recorded, app.databaseManager.getProgram("REC-5"));

        Program scheduled = app.databaseManager.getProgram("rec-6");
        assertEquals(Program.StreamStatus.SCHEDULED, scheduled.getStatus());
        assertEquals(new Date(1_700_000_000_000L), scheduled.getAirDate());
        assertNull(app.databaseManager.getProgram("rec-404"));
    }

    @Test
    public void oldProgramDatabasesAreUpgradedKeepingStoredRecordings() {
        String[] v6 = {V1_PROGRAMS, V1_CHANNELS, "ALTER TABLE program_tbl ADD COLUMN playhead_position INTEGER DEFAULT 0",
                "ALTER TABLE program_tbl ADD COLUMN download_url_high TEXT", "ALTER TABLE program_tbl ADD COLUMN download_url_low TEXT",
                "ALTER TABLE program_tbl ADD COLUMN favorite INTEGER DEFAULT 0", "ALTER TABLE channel_tbl ADD COLUMN is_premium INTEGER",
                "ALTER TABLE channel_tbl ADD COLUMN is_user_authorized INTEGER", "ALTER TABLE channel_tbl ADD COLUMN is_event INTEGER",
                "CREATE TABLE category_tbl (_id TEXT PRIMARY KEY, source TEXT, epg_url TEXT)", ROWS, CHANNEL};
        String[] v1 = {V1_PROGRAMS, V1_CHANNELS, "CREATE TABLE category_tbl (_id TEXT PRIMARY KEY, source TEXT, epg_url TEXT)", ROWS, CHANNEL};
        // Runs the same checks for a version 1 file and a version 6 file. old == v1 compares array
        // identity to pick the version number.
        for (String[] old : new String[][]{v1, v6}) {
            // Clearing the static instance and deleting programs.db makes the new manager open the
            // file written just below, not the one left by the previous round.
            ReflectionHelpers.setStaticField(BooxDatabase.class, "instance", null);
            app.deleteDatabase("programs.db");
            oldDatabase("programs.db", old == v1 ? 1 : 6, old).close();
            BooxDatabaseManager manager = new BooxDatabaseManager();
            // injectMembers fills the manager's injected members from the app's injector.
            app.getInjector().injectMembers(manager);

            Program kept = manager.getProgram("rec-1");
            assertNotNull(kept);
            assertEquals("Kept", kept.getTitle());
            assertEquals("rec-1", kept.getId());
            // rec-2 had stored_locally 0 and is gone after the upgrade, while rec-1, which had 1,
            // is read back with id rec-1.
            assertNull(manager.getProgram("rec-2"));
            assertEquals("NPO 1", manager.getChannel(12).getName());
            SQLiteDatabase db = manager.getDB().getReadableDatabase();
            // Both old versions end at version 8 with auto_delete, favorite and playhead_position
            // present, one row left, and no old_program_tbl remaining.
            assertEquals(8, db.getVersion());
            try (Cursor c = db.rawQuery("SELECT auto_delete, favorite, playhead_position FROM program_tbl", null)) {
                assertEquals(1, c.getCount());
            }
            try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[]{"old_program_tbl"})) {
                assertEquals(0, c.getCount());
            }
            // Closing the database lets the next round delete the file.
            manager.getDB().close();
        }
    }

    @Test
    public void theVodDatabaseIsCreatedAndTheMoviePlayheadUpdated() {
        // updateProgram returns the number of rows changed, so it gives 0 before any vod_program
        // row exists.
        VODDataSource vod = VODDataSource.getInstance();
        VodProgram movie = new VodProgram("movie-1");
        movie.setPlayhead(300);
        assertEquals(0, vod.updateProgram(movie));

        // Flags 0 opens the file read-write, so the test can insert rows of its own.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("vod_movies.db").getPath(), null, 0);
        assertEquals(3, db.getVersion());
        for (String table : new String[]{"vod_product", "vod_program", "vod_program_product", "vod_channel",
                "vod_channel_product", "vod_channel_stream"}) {
            try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table})) {
                assertEquals(table, 1, c.getCount());
            }
        }
        db.execSQL("INSERT INTO vod_program (service_id, title, playhead) VALUES (?, ?, ?)", new Object[]{"movie-1", "Big Fish", 10});
        db.execSQL("INSERT INTO vod_program (service_id, title, playhead) VALUES (?, ?, ?)", new Object[]{"movie-2", "Heat", 20});

        // With movie-1 present, only that row changes: its playhead goes from 10 to 300 while
        // movie-2 keeps 20.
        assertEquals(1, vod.updateProgram(movie));
        try (Cursor c = db.rawQuery("SELECT service_id, playhead FROM vod_program ORDER BY service_id", null)) {
            c.moveToFirst();
            assertEquals(300, c.getInt(1));
            c.moveToNext();
            assertEquals(20, c.getInt(1));
        }
        db.close();
    }

    @Test
    public void oldVodDatabasesAreUpgraded() {
        // The old vod_program has no artist column, which the upgrade must add.
        String oldPrograms = "create table vod_program (_id integer primary key, service_id text unique, title text,"
                + " duration integer, playhead integer)";
        // Version 1 and version 2 files are each upgraded to 3. VODDataSource.getInstance(app)
        // reopens the store after its static instance is cleared.
        for (int version : new int[]{1, 2}) {
            ReflectionHelpers.setStaticField(VODDataSource.class, "instance", null);
            app.deleteDatabase("vod_movies.db");
            oldDatabase("vod_movies.db", version, oldPrograms,
                    "create table vod_channel (_id integer primary key, service_id integer unique, title text)",
                    "insert into vod_program (service_id, title, playhead) values ('movie-1', 'Big Fish', 10)",
                    "insert into vod_channel (service_id, title) values (12, 'NPO 1')").close();

            VodProgram movie = new VodProgram("movie-1");
            movie.setPlayhead(300);
            // No row is updated because the old movie-1 row does not survive the upgrade.
            assertEquals(0, VODDataSource.getInstance(app).updateProgram(movie));

            SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("vod_movies.db").getPath(), null, 0);
            assertEquals(3, db.getVersion());
            // The query succeeding shows the artist column exists, and finding no row shows
            // vod_program was emptied. Meanwhile vod_channel keeps NPO 1 and vod_program_product
            // is created.
            try (Cursor c = db.rawQuery("SELECT artist FROM vod_program", null)) {
                assertFalse(c.moveToFirst());
            }
            try (Cursor c = db.rawQuery("SELECT title FROM vod_channel", null)) {
                assertTrue(c.moveToFirst());
                assertEquals("NPO 1", c.getString(0));
            }
            try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[]{"vod_program_product"})) {
                assertEquals(1, c.getCount());
            }
            db.close();
        }
    }
}
