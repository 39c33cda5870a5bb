package pl.quameno.app.storage

import java.io.File

fun SegmentStore.recoverAfterCrash(segmentDirectory: File) {
    recoverInterruptedWrites()
    // Runs after recoverInterruptedWrites, so only rows still WRITING are deleted.
    writableDatabase.delete("segments", "status = ?", arrayOf(SegmentStatus.WRITING.name))
}
