package pl.quameno.app.settings

import org.junit.Assert.*
import org.junit.Test

/** The strict registration link and the reason kept for a rejected one (DeviceRegistrationQr). */
class DeviceRegistrationQrTest {
    /**
     * 43 characters mixing letters, digits, underscore and hyphen; dropping one gives the
     * 42-character length named in the failure cases.
     */
    private val token = "aZ09_-".repeat(7) + "x"
    private val query = "v=1&deviceId=ab12-cd34&token=$token"

    @Test
    fun acceptsTheStrictLinkAndClearsTheLastReason() {
        assertNull(DeviceRegistrationQr.parse("quameno://register?v=1"))
        assertNotNull(DeviceRegistrationQr.lastFailureReason)
        // After the failed parse above, a valid link returns the registration and also clears the
        // kept reason.
        assertEquals(ProductionRegistration("ab12-cd34", token), DeviceRegistrationQr.parse("quameno://register?$query"))
        assertNull(DeviceRegistrationQr.lastFailureReason)
        // Any order, percent-encoded keys, and tokens up to 128 characters.
        val longest = "T".repeat(128)
        // Keys may come in any order and may be percent-encoded, as %64 is d; a token of 128
        // characters is still accepted.
        assertEquals(ProductionRegistration("0000-zzzz", longest),
            DeviceRegistrationQr.parse("quameno://register?token=$longest&%64eviceId=0000-zzzz&v=1"))
    }

    @Test
    fun rejectsEveryDeviationWithItsReason() {
        val link = "quameno://register?"
        // Each link differs from the valid one in a single way and maps to a fragment of the
        // expected reason; %76 decodes to v, so that case repeats the parameter.
        val cases = mapOf(
            "https://register?$query" to "scheme",
            "quameno://registry?$query" to "host",
            "quameno://admin@register?$query" to "rawAuthority",
            "quameno://register/?$query" to "rawPath",
            "$link$query#x" to "rawFragment",
            "quameno://register" to "brak query",
            link to "puste query",
            "${link}v=1&&deviceId=ab12-cd34&token=$token" to "brak '='",
            "$link=1&$query" to "brak '='",
            "$link$query&%76=1" to "powtórzony parametr: \"v\"",
            "$link$query&extra=1" to "nieoczekiwany zestaw",
            "${link}v=01&deviceId=ab12-cd34&token=$token" to "v != \"1\"",
            "${link}v=1&deviceId=AB12-cd34&token=$token" to "deviceId nie pasuje",
            "${link}v=1&deviceId=ab12-cd34&token=${token.drop(1)}" to "długość 42",
            "${link}v=1&deviceId=ab12-cd34&token=${token.dropLast(1)}+" to "token nie pasuje",
            "$link$query x" to "Illegal character",
        )
        for ((raw, reason) in cases) {
            assertNull(raw, DeviceRegistrationQr.parse(raw))
            val actual = DeviceRegistrationQr.lastFailureReason
            // orEmpty makes a missing reason fail the contains check instead of throwing.
            assertTrue("$raw: expected '$reason' in '$actual'", actual.orEmpty().contains(reason))
        }
    }
}
