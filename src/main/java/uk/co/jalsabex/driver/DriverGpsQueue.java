/*
 * Keeps location fixes for each device in a local SQLite database until they are handed out and
 * confirmed. add checks a fix and compares it with the device's last_fix row, so that duplicates
 * are dropped and a less precise fix is replaced. It then stores the JSON through
 * PhoneState.protectFix and trims old or excess rows. claim picks a batch, marks its rows offered
 * and returns the decoded JSON, and delivered later deletes the confirmed ids. All queues built
 * from one application context share one reference-counted Store, so each queue must be closed
 * once.
 */
package uk.co.jalsabex.driver;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DriverGpsQueue implements AutoCloseable {
	/**
	 * Keyed by the identity of the application context and guarded by synchronizing on this map,
	 * so every queue in the process reaches the same open helper.
	 */
	private static final Map<Context, Store> databases = new IdentityHashMap<>();
	static final int BATCH = 120;
	/**
	 * Ninety days in milliseconds (7,776,000,000). Fixes older than now minus this are rejected by
	 * valid and deleted on insert and select.
	 */
	static final long RETENTION = 90L * 24 * 3_600_000;
	private static final long CAPACITY = 1_944_001L;
	private final Context app;
	private final Store store;
	private boolean closed;

	DriverGpsQueue(Context context) {
		app = context.getApplicationContext();
		synchronized (databases) {
			// clients counts the live queues on this Store. close uses the count to decide when
			// the helper may really be closed.
			store = databases.computeIfAbsent(app, Store::new);
			store.clients++;
		}
	}

	SQLiteDatabase getReadableDatabase() {
		return store.getReadableDatabase();
	}

	private SQLiteDatabase getWritableDatabase() {
		return store.getWritableDatabase();
	}

	@Override
	public void close() {
		synchronized (databases) {
			// Makes close idempotent for each instance, so a second call cannot decrement the
			// shared count again.
			if (closed) return;
			closed = true;
			// Only the last open queue closes the helper and drops the map entry. A later
			// constructor then builds a fresh Store.
			if (--store.clients == 0) {
				store.close();
				databases.remove(app);
			}
		}
	}

	private static final class Store extends SQLiteOpenHelper {
		int clients;

		Store(Context context) {
			super(context, "driver-fixes.db", null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			createSchema(database);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			upgradeSchema(database, oldVersion, newVersion);
		}
	}

	private static void createSchema(SQLiteDatabase database) {
		// offered is 0 for a stored fix and becomes 1 once claim has handed the fix out.
		database.execSQL("CREATE TABLE fixes(device TEXT NOT NULL,id TEXT PRIMARY KEY,"
				+ "at INTEGER NOT NULL,point BLOB NOT NULL,offered INTEGER NOT NULL DEFAULT 0)");
		database.execSQL("CREATE INDEX fixes_device_at ON fixes(device,at,id)");
		createWatermark(database);
		upgradeWatermark(database);
	}

	private static void upgradeSchema(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Only a step from version 1 or 2 to version 3 is handled. Any other pair throws, so the
		// helper does not open a database of unknown shape.
		if (oldVersion < 1 || oldVersion > 2 || newVersion != 3) {
			throw new IllegalStateException("Unknown location storage version.");
		}
		if (oldVersion == 1) {
			// Version 1 had no watermark table. It is seeded from each device's newest time, with
			// elapsed 0 and boot -1 standing for an unknown boot.
			createWatermark(database);
			database.execSQL("INSERT INTO last_fix(device,at,elapsed,boot) "
					+ "SELECT device,MAX(at),0,-1 FROM fixes GROUP BY device");
		}
		// Rows from before this version get offered=1, while rows inserted by add set 0.
		database.execSQL("ALTER TABLE fixes ADD COLUMN offered INTEGER NOT NULL DEFAULT 1");
		upgradeWatermark(database);
		// Fills the new accuracy and id columns from the stored fixes at each watermark time.
		// Where several fixes share that time, the WHERE clause keeps the smallest accuracy. A row
		// is skipped if its decoded id differs, if its accuracy is not finite and non-negative, or
		// if it fails to decode, so one bad row does not abort the upgrade.
		try (Cursor current = database.rawQuery("SELECT f.device,f.id,f.point FROM fixes f "
				+ "JOIN last_fix w ON w.device=f.device AND w.at=f.at", null)) {
			while (current.moveToNext()) {
				try {
					JSONObject saved = new JSONObject(new String(PhoneState.readFix(current.getBlob(2)),
							StandardCharsets.UTF_8));
					double accuracy = saved.getDouble("accuracy");
					if (!current.getString(1).equals(saved.optString("id"))
							|| !Double.isFinite(accuracy) || accuracy < 0) continue;
					database.execSQL("UPDATE last_fix SET accuracy=?,id=? WHERE device=? "
							+ "AND (accuracy IS NULL OR accuracy>?)", new Object[]{accuracy,
							current.getString(1), current.getString(0), accuracy});
				} catch (Exception ignored) {
				}
			}
		}
	}

	private static void upgradeWatermark(SQLiteDatabase database) {
		database.execSQL("ALTER TABLE last_fix ADD COLUMN accuracy REAL");
		database.execSQL("ALTER TABLE last_fix ADD COLUMN id TEXT");
	}

	private static void createWatermark(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE last_fix(device TEXT PRIMARY KEY,"
				+ "at INTEGER NOT NULL,elapsed INTEGER NOT NULL,boot INTEGER NOT NULL)");
	}

	void removeDevice(String device) {
		// An empty device id returns at once and deletes nothing.
		if (device.isEmpty()) return;
		SQLiteDatabase database = getWritableDatabase();
		// Both tables are cleared in one transaction, so a device is never left with a watermark
		// but no fixes, or the reverse.
		database.beginTransaction();
		try {
			database.delete("fixes", "device=?", new String[]{device});
			database.delete("last_fix", "device=?", new String[]{device});
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Requires a finite, non-negative accuracy, coordinates in range, and a time no earlier than
	 * both since and the retention cutoff and at most five minutes after now.
	 */
	static boolean valid(Location location, long now, long since) {
		return location != null && location.hasAccuracy()
				&& Float.isFinite(location.getAccuracy()) && location.getAccuracy() >= 0
				&& location.getAccuracy() <= 40_075_016
				&& Double.isFinite(location.getLatitude())
				&& Math.abs(location.getLatitude()) <= 90
				&& Double.isFinite(location.getLongitude())
				&& Math.abs(location.getLongitude()) <= 180
				&& location.getTime() >= Math.max(since, now - RETENTION)
				&& location.getTime() <= now + 5 * 60_000;
	}

	boolean add(PhoneState.GpsGrant grant, Location location) throws Exception {
		long now = System.currentTimeMillis();
		if (!valid(location, now, grant.consentedAt())) return false;
		long elapsed = location.getElapsedRealtimeNanos();
		// -1 marks an unknown boot count, including when reading the setting throws
		// SecurityException.
		int boot = -1;
		try {
			boot = Settings.Global.getInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
		} catch (SecurityException ignored) {
		}
		String id = UUID.randomUUID().toString();
		JSONObject fix = DriverApi.json("id", id, "at", location.getTime(),
				"lat", location.getLatitude(), "lon", location.getLongitude(),
				"accuracy", (double) location.getAccuracy());
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("at", location.getTime());
		values.put("device", grant.device());
		values.put("offered", 0);
		values.put("point", PhoneState.protectFix(fix.toString().getBytes(StandardCharsets.UTF_8)));
		SQLiteDatabase database = getWritableDatabase();
		database.beginTransaction();
		try {
			// last_fix holds the newest accepted fix for each device. The incoming fix is stored
			// only if it improves on that fix or is newer than it.
			try (Cursor latest = database.rawQuery("SELECT at,elapsed,boot,accuracy,id FROM last_fix WHERE device=?",
					new String[]{grant.device()})) {
				if (latest.moveToFirst()) {
					long age = elapsed - latest.getLong(1);
					boolean sameTime = location.getTime() == latest.getLong(0);
					// Same boot means an equal boot count, an elapsed realtime from 0 to just
					// under 4 s (4,000,000,000 ns) later, and wall times less than 4,000 ms apart.
					boolean sameBoot = latest.getInt(2) == boot && age >= 0
							&& age < 4_000_000_000L
							&& Math.abs(location.getTime() - latest.getLong(0)) < 4_000;
					boolean improves = !latest.isNull(3) && (sameTime || sameBoot)
							&& DriverGpsSampling.morePrecise(latest.getDouble(3),
							location.getAccuracy(), sameTime);
					// A fix counts as newer if it is later on the same boot, or, across boots, not older in time
					boolean newer = !sameTime
							&& (boot < 0 || boot != latest.getInt(2) || elapsed > latest.getLong(1))
							&& (boot >= 0 || location.getTime() >= latest.getLong(0)
							|| elapsed > latest.getLong(1));
					// Returning here ends the transaction without marking it successful, so
					// nothing is written.
					if (!improves && !newer) return false;
					// A more precise fix replaces the previous best row only while that row is
					// still at offered=0. A row already offered is left in place.
					if (improves && !latest.isNull(4))
						database.delete("fixes", "device=? AND id=? AND offered=0",
								new String[]{grant.device(), latest.getString(4)});
				}
			}
			long row = database.insertOrThrow("fixes", null, values);
			// The watermark always moves to the fix just inserted, including when the fix only
			// improved precision.
			database.execSQL("INSERT OR REPLACE INTO last_fix(device,at,elapsed,boot,accuracy,id) VALUES(?,?,?,?,?,?)",
					new Object[]{grant.device(), location.getTime(), elapsed, boot,
							location.getAccuracy(), id});
			database.delete(
					"fixes", "device=? AND at<?",
					new String[]{grant.device(), Long.toString(now - RETENTION)});
			// Trimming runs only when the new rowid's low eight bits are zero, e.g. rowid 256 or
			// 512, so about once per 256 inserts. The OFFSET keeps the newest CAPACITY rows by at
			// and id and deletes the rest.
			if ((row & 0xff) == 0) {
				database.execSQL("DELETE FROM fixes WHERE rowid IN (SELECT rowid FROM fixes "
						+ "WHERE device=? ORDER BY at DESC,id DESC LIMIT -1 OFFSET ?)",
						new Object[]{grant.device(), CAPACITY});
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return true;
	}

	JSONArray batch(String device) throws Exception {
		return batch(device, 0);
	}

	JSONArray batch(String device, long since) throws Exception {
		return decode(select(device, since));
	}

	/**
	 * Writable because it first deletes rows older than both since and the retention cutoff. It
	 * returns up to BATCH rows: every row at the newest time (capped at BATCH), plus the oldest
	 * other rows to fill the rest, sorted by time and then rowid. For example, 200 rows with 3 at
	 * the newest time give those 3 plus the 117 oldest. Rows already offered are returned again.
	 */
	private List<SavedFix> select(String device, long since) {
		SQLiteDatabase database = getWritableDatabase();
		database.delete("fixes", "device=? AND at<?", new String[]{device,
				Long.toString(Math.max(since, System.currentTimeMillis() - RETENTION))});
		List<SavedFix> fixes = new ArrayList<>(BATCH);
		try (Cursor cursor = database.rawQuery(
				"WITH latest AS (SELECT rowid AS rid FROM fixes WHERE device=? "
						+ "AND at=(SELECT MAX(at) FROM fixes WHERE device=?) "
						+ "ORDER BY rowid LIMIT ?), oldest AS (SELECT rowid AS rid FROM fixes "
						+ "WHERE device=? AND rowid NOT IN (SELECT rid FROM latest) "
						+ "ORDER BY at,rowid LIMIT (SELECT ?-COUNT(*) FROM latest)) "
						+ "SELECT id,point FROM fixes WHERE rowid IN "
						+ "(SELECT rid FROM oldest UNION ALL SELECT rid FROM latest) "
						+ "ORDER BY at,rowid",
				new String[]{device, device, Integer.toString(BATCH), device, Integer.toString(BATCH)})) {
			while (cursor.moveToNext())
				fixes.add(new SavedFix(cursor.getString(0), cursor.getBlob(1)));
		}
		return fixes;
	}

	/**
	 * Each blob must decode to JSON whose id matches its row id. Otherwise an IOException fails
	 * the whole batch.
	 */
	private static JSONArray decode(List<SavedFix> fixes) throws Exception {
		JSONArray result = new JSONArray();
		for (SavedFix saved : fixes) {
			JSONObject fix = new JSONObject(new String(PhoneState.readFix(saved.protectedPoint()),
					StandardCharsets.UTF_8));
			if (!saved.id().equals(fix.getString("id")))
				throw new java.io.IOException("Invalid saved location.");
			result.put(fix);
		}
		return result;
	}

	/**
	 * Selecting and marking share one transaction. Decoding runs after commit, so a decode failure
	 * still leaves the selected rows marked offered.
	 */
	JSONArray claim(PhoneState.GpsGrant grant) throws Exception {
		SQLiteDatabase database = getWritableDatabase();
		database.beginTransaction();
		List<SavedFix> fixes;
		try {
			fixes = select(grant.device(), grant.consentedAt());
			try (SQLiteStatement mark = database.compileStatement(
					"UPDATE fixes SET offered=1 WHERE device=? AND id=? AND offered=0")) {
				mark.bindString(1, grant.device());
				for (SavedFix fix : fixes) {
					mark.bindString(2, fix.id());
					mark.executeUpdateDelete();
				}
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return decode(fixes);
	}

	/**
	 * Deletes each listed id for this device whatever its offered flag. An entry without an id
	 * throws before commit, so every delete in the call is rolled back.
	 */
	void delivered(String device, JSONArray fixes) throws JSONException {
		SQLiteDatabase database = getWritableDatabase();
		database.beginTransaction();
		try {
			for (int i = 0; i < fixes.length(); i++) {
				JSONObject fix = fixes.getJSONObject(i);
				database.delete("fixes", "device=? AND id=?",
						new String[]{device, fix.getString("id")});
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	private record SavedFix(String id, byte[] protectedPoint) {
	}
}
