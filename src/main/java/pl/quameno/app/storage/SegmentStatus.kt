/*
 * Segment states; crash recovery finds database rows by constant name, so renaming a constant
 * breaks that match.
 */
package pl.quameno.app.storage

enum class SegmentStatus {
    WRITING,
    READY,
    UPLOADING,
    ACKNOWLEDGED,
    FAILED_RETRYABLE,
    PROBLEM_RETRYING,
    FAILED_PERMANENT
}
