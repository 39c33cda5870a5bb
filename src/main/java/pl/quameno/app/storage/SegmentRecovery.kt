package pl.quameno.app.storage

import java.io.File

fun SegmentStore.recoverAfterCrash(segmentDirectory: File) {
    recoverInterruptedUploads()
    // Runs after recoverInterruptedUploads, so only rows still WRITING are deleted, together with
    // the temporary files that unfinished segments left in segmentDirectory.
    segmentDirectory.listFiles { file -> file.extension == "tmp" }?.forEach(File::delete)
    writableDatabase.delete("segments", "status = ?", arrayOf(SegmentStatus.WRITING.name))
}
