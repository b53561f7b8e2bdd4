/*
 * Stores recorded bike rides in a local SQLite database with two tables: one row per ride in
 * rides, plus its GPS samples in points, linked by ride_id. saveRide writes a ride and all its
 * samples in one transaction. The listing, lookup and search queries all select RIDE_COLUMNS and
 * rebuild each row through readRide. onCreate builds the current schema at version 3, and
 * onUpgrade brings older files up to it step by step.
 */
package fr.bravetia.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class RideDatabase extends SQLiteOpenHelper {
    /**
     * The column order here is the index order that readRide depends on, so adding or moving a
     * column means changing both together.
     */
    private static final String RIDE_COLUMNS = "id, started_at, duration_ms, distance_m, max_speed, avg_speed, name, favorite, source_ride_id, start_lat, start_lon, end_lat, end_lon, start_place, end_place";
    public RideDatabase(Context context) { super(context, "bravetia.db", null, 3); }
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE rides (id INTEGER PRIMARY KEY AUTOINCREMENT, started_at INTEGER NOT NULL, duration_ms INTEGER NOT NULL, distance_m REAL NOT NULL, max_speed REAL NOT NULL, avg_speed REAL NOT NULL, name TEXT NOT NULL DEFAULT 'Sortie vélo', favorite INTEGER NOT NULL DEFAULT 0, source_ride_id INTEGER NOT NULL DEFAULT 0, start_lat REAL, start_lon REAL, end_lat REAL, end_lon REAL, start_place TEXT NOT NULL DEFAULT '', end_place TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE TABLE points (id INTEGER PRIMARY KEY AUTOINCREMENT, ride_id INTEGER NOT NULL, time_ms INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, altitude REAL, speed REAL, FOREIGN KEY(ride_id) REFERENCES rides(id) ON DELETE CASCADE)");
        db.execSQL("CREATE INDEX idx_rides_started_at ON rides(started_at)");
        db.execSQL("CREATE INDEX idx_rides_places ON rides(start_place, end_place)");
    }
    /**
     * The version blocks are cumulative. A version-1 file runs both blocks, so it gets the name,
     * favorite and source columns and then the coordinate and place columns.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE rides ADD COLUMN name TEXT NOT NULL DEFAULT 'Sortie vélo'");
            db.execSQL("ALTER TABLE rides ADD COLUMN favorite INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE rides ADD COLUMN source_ride_id INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE rides ADD COLUMN start_lat REAL");
            db.execSQL("ALTER TABLE rides ADD COLUMN start_lon REAL");
            db.execSQL("ALTER TABLE rides ADD COLUMN end_lat REAL");
            db.execSQL("ALTER TABLE rides ADD COLUMN end_lon REAL");
            db.execSQL("ALTER TABLE rides ADD COLUMN start_place TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE rides ADD COLUMN end_place TEXT NOT NULL DEFAULT ''");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_rides_started_at ON rides(started_at)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_rides_places ON rides(start_place, end_place)");
            // Only rows still carrying the generic or a blank name are renamed. started_at is in
            // milliseconds, so it is divided by 1000 for unixepoch, and the pattern gives the same
            // text as defaultRideName.
            db.execSQL("UPDATE rides SET name='Sortie du ' || strftime('%d/%m/%Y à %H:%M', started_at / 1000, 'unixepoch', 'localtime') WHERE name='Sortie vélo' OR trim(name)=''");
        }
    }
    public long saveRide(long start, long duration, double distance, float max, float avg, List<TrackPoint> track) {
        return saveRide(start, duration, distance, max, avg, track, "Sortie vélo", false, 0);
    }
    /**
     * Returns the new row id of the ride. If any insert throws, endTransaction runs without
     * setTransactionSuccessful, so the ride row and any points already inserted are rolled back
     * together.
     */
    public long saveRide(long start, long duration, double distance, float max, float avg, List<TrackPoint> track, String name, boolean favorite, long sourceId) {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); long id;
        try {
            // A null or blank name is replaced by the date-based default name; any other name is
            // stored trimmed.
            ContentValues ride = new ContentValues(); ride.put("started_at", start); ride.put("duration_ms", duration); ride.put("distance_m", distance); ride.put("max_speed", max); ride.put("avg_speed", avg); ride.put("name", name == null || name.trim().isEmpty() ? defaultRideName(start) : name.trim()); ride.put("favorite", favorite ? 1 : 0); ride.put("source_ride_id", sourceId);
            // With an empty track the four coordinate columns stay NULL, and readRide later turns
            // them into NaN.
            if (!track.isEmpty()) {
                TrackPoint first = track.get(0); TrackPoint last = track.get(track.size()-1); ride.put("start_lat", first.latitude); ride.put("start_lon", first.longitude); ride.put("end_lat", last.latitude); ride.put("end_lon", last.longitude);
            }
            // The ride row must be inserted first, because each point stores this id as its
            // ride_id.
            id = db.insertOrThrow("rides", null, ride);
            for (TrackPoint p : track) { ContentValues values = new ContentValues(); values.put("ride_id", id); values.put("time_ms", p.timeMs); values.put("lat", p.latitude); values.put("lon", p.longitude); values.put("altitude", p.altitude); values.put("speed", p.speedKmh); db.insertOrThrow("points", null, values); }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        return id;
    }
    public List<Ride> rides() {
        ArrayList<Ride> rides = new ArrayList<>();
        // Newest rides come first.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + RIDE_COLUMNS + " FROM rides ORDER BY started_at DESC", null)) {
            while (c.moveToNext()) rides.add(readRide(c));
        }
        return rides;
    }
    /**
     * Returns null when no row has this id.
     */
    public Ride ride(long id) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + RIDE_COLUMNS + " FROM rides WHERE id=?", new String[]{String.valueOf(id)})) {
            if (c.moveToFirst()) return readRide(c);
        }
        return null;
    }
    public List<Ride> favorites() {
        ArrayList<Ride> rides = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + RIDE_COLUMNS + " FROM rides WHERE favorite=1 ORDER BY started_at DESC", null)) {
            while (c.moveToNext()) rides.add(readRide(c));
        }
        return rides;
    }
    /**
     * Returns every ride with exactly this name, fastest first, because the rows are sorted by
     * ascending duration.
     */
    public List<Ride> attempts(String name) {
        ArrayList<Ride> rides = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + RIDE_COLUMNS + " FROM rides WHERE name=? ORDER BY duration_ms ASC", new String[]{name})) {
            while (c.moveToNext()) rides.add(readRide(c));
        }
        return rides;
    }
    public void rename(long id, String name) {
        // Unlike saveRide, the trimmed name is stored as given, with no default name substituted.
        ContentValues values = new ContentValues(); values.put("name", name.trim());
        getWritableDatabase().update("rides", values, "id=?", new String[]{String.valueOf(id)});
    }
    public void setFavorite(long id, boolean favorite) {
        ContentValues values = new ContentValues(); values.put("favorite", favorite ? 1 : 0);
        getWritableDatabase().update("rides", values, "id=?", new String[]{String.valueOf(id)});
    }
    public void updatePlaceNames(long id, String startPlace, String endPlace) {
        // A null place is stored as an empty string to respect the NOT NULL columns.
        ContentValues values = new ContentValues(); values.put("start_place", startPlace == null ? "" : startPlace.trim()); values.put("end_place", endPlace == null ? "" : endPlace.trim());
        getWritableDatabase().update("rides", values, "id=?", new String[]{String.valueOf(id)});
    }
    public List<Ride> search(String query) {
        // The trimmed query is wrapped in % so it matches anywhere in the name or either place. An
        // empty query therefore matches every ride.
        ArrayList<Ride> rides = new ArrayList<>(); String like = "%" + query.trim() + "%";
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + RIDE_COLUMNS + " FROM rides WHERE name LIKE ? OR start_place LIKE ? OR end_place LIKE ? ORDER BY started_at DESC", new String[]{like, like, like})) {
            while (c.moveToNext()) rides.add(readRide(c));
        }
        return rides;
    }
    public void deleteRide(long id) {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        // Both deletes share one transaction, so a ride and its points are removed together or not
        // at all.
        try { db.delete("points", "ride_id=?", new String[]{String.valueOf(id)}); db.delete("rides", "id=?", new String[]{String.valueOf(id)}); db.setTransactionSuccessful(); }
        finally { db.endTransaction(); }
    }
    /**
     * Indexes 0 to 14 follow RIDE_COLUMNS. favorite is true only for the value 1, and a NULL
     * coordinate becomes Double.NaN.
     */
    private static Ride readRide(Cursor c) { return new Ride(c.getLong(0), c.getLong(1), c.getLong(2), c.getDouble(3), c.getFloat(4), c.getFloat(5), c.getString(6), c.getInt(7) == 1, c.getLong(8), c.isNull(9) ? Double.NaN : c.getDouble(9), c.isNull(10) ? Double.NaN : c.getDouble(10), c.isNull(11) ? Double.NaN : c.getDouble(11), c.isNull(12) ? Double.NaN : c.getDouble(12), c.getString(13), c.getString(14)); }
    private static String defaultRideName(long startedAtMs) {
        // Formats in the device's default time zone with French conventions, for example "Sortie
        // du 05/03/2024 à 14:07".
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy 'à' HH:mm", Locale.FRANCE);
        return "Sortie du " + format.format(new Date(startedAtMs));
    }
    public List<TrackPoint> points(long rideId) {
        ArrayList<TrackPoint> points = new ArrayList<>();
        // Points come back in recording order, sorted by time_ms.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT time_ms, lat, lon, altitude, speed FROM points WHERE ride_id=? ORDER BY time_ms", new String[]{String.valueOf(rideId)})) {
            while (c.moveToNext()) points.add(new TrackPoint(c.getLong(0), c.getDouble(1), c.getDouble(2), c.getDouble(3), c.getFloat(4)));
        }
        return points;
    }
    public boolean containsRide(long startedAtMs) {
        // True as soon as any ride has exactly this start timestamp.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM rides WHERE started_at=? LIMIT 1", new String[]{String.valueOf(startedAtMs)})) { return c.moveToFirst(); }
    }
}
