/*
 * Lists the ways an ImuCapture run can end.
 */
package pl.quameno.app.recording

enum class ImuCaptureOutcome {
    FINISHED,
    TIMED_OUT,
    SENSOR_MISSING,
    REGISTRATION_FAILED,
}
