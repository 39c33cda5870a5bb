package pl.quameno.app.settings

import java.net.URI
import java.net.URLDecoder
import java.util.LinkedHashMap

/**
 * Parsuje ścisły link rejestracyjny `quameno://register?v=1&deviceId=...&token=...`.
 *
 * Każde odchylenie (inny schemat lub host, niepusta ścieżka, fragment, brak `=` w parametrze,
 * brakujący, dodatkowy lub powtórzony parametr, nieobsługiwana wersja, niepoprawny deviceId
 * lub token) jest odrzucane ("fail closed"), a powód trafia do [lastFailureReason].
 */
object DeviceRegistrationQr {

    var lastFailureReason: String? = null
        private set


    fun parse(raw: String): ProductionRegistration? {
        val parsed = runCatching {
            val uri = URI(raw)
            require(uri.scheme == "quameno") { "scheme != \"quameno\" (było: ${uri.scheme})" }
            require(uri.host == "register") { "host != \"register\" (było: ${uri.host})" }
            require(uri.rawAuthority == "register") { "rawAuthority != \"register\" (było: ${uri.rawAuthority})" }
            require(uri.rawPath.isNullOrEmpty()) { "rawPath niepuste (było: \"${uri.rawPath}\")" }
            require(uri.rawFragment == null) { "rawFragment niepuste (było: \"${uri.rawFragment}\")" }

            val params = LinkedHashMap<String, String>()
            val query = uri.rawQuery ?: throw IllegalArgumentException("brak query")
            require(query.isNotEmpty()) { "puste query" }
            query.split("&").forEach { pair ->
                val sep = pair.indexOf('=')
                // `sep > 0` rejects both a pair with no '=' and one with an empty key such as
                // "=x". An empty value such as "token=" passes here and is left to requireValid.
                require(sep > 0) { "brak '=' w parametrze: \"$pair\"" }
                // Pairs are decoded only after splitting, so an encoded `%26` or `%3D` inside a
                // value cannot create extra pairs.
                val key = URLDecoder.decode(pair.substring(0, sep), Charsets.UTF_8.name())
                val value = URLDecoder.decode(pair.substring(sep + 1), Charsets.UTF_8.name())
                // put returns the earlier value for a repeated decoded key, so "v=1&v=1" fails
                // here.
                require(params.put(key, value) == null) { "powtórzony parametr: \"$key\"" }
            }
            // With duplicates already rejected, set equality means exactly these three keys, in
            // any order.
            require(params.keys == setOf("v", "deviceId", "token")) {
                "nieoczekiwany zestaw parametrów: ${params.keys}"
            }
            require(params["v"] == "1") { "v != \"1\" (było: \"${params["v"]}\")" }
            val registration = ProductionRegistration(
                deviceId = params.getValue("deviceId"),
                token = params.getValue("token"),
            )
            requireValid(registration)
            registration
        }
        lastFailureReason = parsed.exceptionOrNull()?.message
        return parsed.getOrNull()
    }

    /** Te same zasady poprawności deviceId i tokenu co w [parse], bez parsowania linku. */
    fun isValid(registration: ProductionRegistration): Boolean = runCatching {
        requireValid(registration)
    }.isSuccess

    private fun requireValid(registration: ProductionRegistration) {
        // `ab12-cd34` matches; `AB12-cd34` and `ab12cd34` do not.
        require(DEVICE_ID_REGEX.matches(registration.deviceId)) {
            "deviceId nie pasuje do $DEVICE_ID_PATTERN: \"${registration.deviceId}\""
        }
        require(AdministratorSettings.PRODUCTION_TOKEN_REGEX.matches(registration.token)) {
            "token nie pasuje do wzorca (długość ${registration.token.length}): \"${registration.token}\""
        }
    }

    private const val DEVICE_ID_PATTERN = "^[a-z0-9]{4}-[a-z0-9]{4}$"
    private val DEVICE_ID_REGEX = Regex(DEVICE_ID_PATTERN)
}
