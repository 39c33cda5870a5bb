/*
 * Drives AdministratorSettings against the administrator_settings SharedPreferences file, and
 * reads and writes that file directly to check what is stored. New AdministratorSettings instances
 * read values back after a save, which shows they persist beyond the object that saved them. The
 * tests cover PIN changes, the encrypted production registration and how a stored sampling rate
 * changes the loaded config.
 */
package pl.quameno.app.settings

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.quameno.app.config.AppConfigLoader
import pl.quameno.app.host.AndroidKeyStoreStandIn

/** PIN rules, the encrypted registration and the sampling rate rules (AdministratorSettings). */
@RunWith(RobolectricTestRunner::class)
class AdministratorSettingsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val settings = AdministratorSettings(context)
    private val preferences = context.getSharedPreferences("administrator_settings", Context.MODE_PRIVATE)

    @Test
    fun pinChangesOnlyFromTheCurrentPinToFourToTwelveDigits() {
        // 0000 is refused as the current PIN, while 3289 is accepted below.
        assertFalse(settings.changePin("0000", "1234"))
        // Thirteen digits, a letter and the empty string are each refused; twelve digits is the
        // longest length accepted.
        for (bad in listOf("1234567890123", "12a4", "")) assertFalse(bad, settings.changePin("3289", bad))
        assertTrue(settings.changePin("3289", "123456789012"))
        assertTrue(AdministratorSettings(context).verifyPin("123456789012"))
    }

    @Test
    fun registrationIsStoredEncryptedAndReadBack() {
        AndroidKeyStoreStandIn.install()
        val registration = ProductionRegistration("ab12-cd34", "k".repeat(64))
        // A five-character token fails validation, and lastSaveFailureReason says why.
        assertFalse(settings.saveProductionRegistration(registration.copy(token = "short")))
        assertTrue(settings.lastSaveFailureReason!!.contains("walidacja"))
        assertTrue(settings.saveProductionRegistration(registration))
        val stored = preferences.getString("production_registration", null)!!
        // The token in clear text must not appear in the stored string.
        assertFalse(registration.token in stored)
        assertEquals(registration, AdministratorSettings(context).productionRegistration())
        // A value that no longer decrypts counts as no registration.
        val tampered = stored.replaceRange(stored.length - 3, stored.length - 2, if (stored[stored.length - 3] == 'A') "B" else "A")
        preferences.edit().putString("production_registration", tampered).commit()
        assertNull(AdministratorSettings(context).productionRegistration())
        assertTrue(settings.clearProductionRegistration())
        assertFalse(settings.hasProductionRegistration())
    }

    @Test
    fun samplingRateIsOneOfTheSupportedOrTheMeasuredMaximum() {
        val config = AppConfigLoader.load(context.assets)
        // 50 is not an accepted rate, so setSamplingHz throws.
        assertThrows(IllegalArgumentException::class.java) { settings.setSamplingHz(50) }
        settings.setSamplingHz(AdministratorSettings.MAXIMUM_SAMPLING_HZ)
        // With the maximum chosen, the measured 200 Hz becomes the gyroscope rate; without a
        // measurement, the config comes back unchanged.
        assertEquals(200, settings.applySensorSampling(config, 200).sensors.gyroscope.samplingHz)
        assertEquals(config, settings.applySensorSampling(config, null))
        // Writing 50 straight to the preferences skips the check; samplingHz then gives null, and
        // applySensorSampling leaves the config as loaded.
        preferences.edit().putInt("sensor_sampling_hz", 50).commit()
        assertNull(settings.samplingHz())
        assertEquals(config, settings.applySensorSampling(config, 200))
    }
}
