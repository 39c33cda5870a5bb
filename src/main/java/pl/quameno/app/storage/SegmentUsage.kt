/*
 * Adds up the stored byte sizes of all segments not yet acknowledged; with no such rows, COALESCE
 * returns 0.
 */
package pl.quameno.app.storage

internal fun SegmentStore.pendingSegmentBytes(): Long = readableDatabase
    .rawQuery(
        "SELECT COALESCE(SUM(size_bytes), 0) FROM segments WHERE status != ?",
        arrayOf(SegmentStatus.ACKNOWLEDGED.name),
    ).use { cursor ->
        cursor.moveToFirst()
        cursor.getLong(0)
    }
