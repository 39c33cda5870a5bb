package pl.quameno.app.network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import pl.quameno.app.AppTestKit
import pl.quameno.app.host.AppHost

/** J12: the backlog goes out through WorkManager's PendingSegmentUploadWorker. */
@RunWith(RobolectricTestRunner::class)
class PendingSegmentUploadWorkerTest {
    @Test
    fun enqueuedWorkSendsPendingSegments() {
        val app = AppTestKit.app
        // What a device has and Robolectric leaves out: WorkManager schedules only in the app's
        // default process, and network work waits for a validated network.
        app.applicationInfo.processName = app.packageName
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        AppHost.start()
        app.administratorSettings.setUseProductionEndpoint(false)
        val files = List(2) { app.segmentStore.readySegment(app) }
        val bodies = files.map { it.readBytes() }
        app.workEventIn(files[1])

        PendingSegmentUploadScheduler.enqueue(app)
        val work = WorkManager.getInstance(app)
        waitFor(30_000) {
            shadowOf(Looper.getMainLooper()).idle()
            work.getWorkInfosForUniqueWork("mnow-pending-segment-upload").get().singleOrNull()?.state == WorkInfo.State.SUCCEEDED
        }
        files.forEachIndexed { index, file ->
            assertEquals("ACKNOWLEDGED", app.segmentStore.status(file.batchId))
            assertEquals(false, file.exists())
            assertArrayEquals(bodies[index], standInUploads.resolve(file.batchId).readBytes())
        }
        assertEquals(0, app.sessionStore.clearUnsentWorkEvents()) // the event was marked synced
    }
}
