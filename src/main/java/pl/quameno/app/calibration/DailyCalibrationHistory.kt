/*
 * Stores ImuCalibration records in SQLite, each as JSON beside its timestamp and unreliable flag.
 * add inserts and prunes against the caller's clock in one transaction, while latest and
 * latestReliable share one newest-first query.
 */
package pl.quameno.app.calibration

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

// Historia dziennych kalibracji IMU. Wpisy starsze niż RETENTION_MS są usuwane
// przy każdym dodaniu; latestReliable() pomija kalibracje oznaczone jako
// `unreliable`.
class DailyCalibrationHistory(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION,
) {
    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(
            """
            CREATE TABLE $TABLE (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                calibrated_at_ms INTEGER NOT NULL,
                unreliable INTEGER NOT NULL,
                calibration_json TEXT NOT NULL
            )
            """.trimIndent(),
        )
        // The timestamp index serves both the retention delete in add and the newest-first
        // ordering in query.
        database.execSQL(
            "CREATE INDEX ${TABLE}_time ON $TABLE(calibrated_at_ms)",
        )
    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // No migration is done; check throws IllegalStateException for any target version other
        // than DATABASE_VERSION.
        check(newVersion == DATABASE_VERSION) {
            "Nieobsługiwana wersja bazy kalibracji: $newVersion"
        }
    }

    fun add(calibration: ImuCalibration, nowMs: Long = System.currentTimeMillis()) {
        val database = writableDatabase
        // Insert and prune commit together; if either throws, endTransaction without
        // setTransactionSuccessful rolls both back.
        database.beginTransaction()
        try {
            database.insertOrThrow(
                TABLE,
                null,
                ContentValues().apply {
                    put("calibrated_at_ms", calibration.calibratedAtMs)
                    put("unreliable", if (calibration.unreliable) 1 else 0)
                    put("calibration_json", calibration.toJson())
                },
            )
            // The cutoff comes from nowMs, so a calibration already older than RETENTION_MS is
            // inserted and deleted in the same transaction.
            database.delete(
                TABLE,
                "calibrated_at_ms < ?",
                arrayOf((nowMs - RETENTION_MS).toString()),
            )
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    fun latest(): ImuCalibration? = query(where = null)

    fun latestReliable(): ImuCalibration? = query(where = "unreliable = 0")

    /**
     * Ties on calibrated_at_ms go to the higher id, the later insert; it yields null when no row
     * matches.
     */
    private fun query(where: String?): ImuCalibration? =
        readableDatabase.rawQuery(
            "SELECT calibration_json FROM $TABLE " +
                (where?.let { "WHERE $it" } ?: "") +
                " ORDER BY calibrated_at_ms DESC, id DESC LIMIT 1",
            null,
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                ImuCalibration.fromJson(cursor.getString(0))
            } else {
                null
            }
        }

    companion object {
        private const val DATABASE_NAME = "imu_calibration.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE = "imu_daily_calibrations"
        /**
         * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000, beyond Int range, hence the Long literal.
         */
        const val RETENTION_MS = 30L * 24 * 60 * 60 * 1000
    }
}
