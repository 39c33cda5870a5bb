/*
 * Keeps administrator settings in private SharedPreferences: a salted PBKDF2 PIN hash, the sensor
 * sampling rate, feature flags and a production registration encrypted with an AES-GCM key held in
 * the Android Keystore. The apply methods each take an AppConfig and return a copy adjusted from
 * these settings, or the same config when their setting does not apply. The decrypted registration
 * is cached in a volatile field, and saves and clears change that cache only after their commit
 * succeeds. The PIN salt and hash are created on first verification, and the hash is seeded from
 * DEFAULT_PIN.
 */
package pl.quameno.app.settings

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import pl.quameno.app.config.AppConfig
import pl.quameno.app.config.Deployment
import pl.quameno.app.config.EndpointConfig
import pl.quameno.app.config.ServerConfig

class AdministratorSettings(context: Context) {

    private val preferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Volatile so that other threads see the latest value. Null means either not yet loaded or
     * nothing valid stored, so productionRegistration() reads and decrypts the preferences again
     * on every call until a valid registration exists.
     */
    @Volatile
    private var cachedProductionRegistration: ProductionRegistration? = null
    /**
     * Holds a Polish description of the last failed save. The shown code never resets it on
     * success, so it may describe an earlier failure.
     */
    var lastSaveFailureReason: String? = null
        private set

    /**
     * The salt is read first because the stored hash may have to be created from it. With empty
     * preferences, both values are created here, so verifyPin(DEFAULT_PIN) returns true.
     */
    fun verifyPin(pin: String): Boolean {
        val salt = storedSalt()
        val expectedHash = storedPinHash(salt)
        val candidateHash = hashPin(pin, salt)
        return MessageDigest.isEqual(expectedHash, candidateHash)
    }

    /**
     * Accepts only a new PIN of 4–12 digits: "123" and "12a4" both fail. A fresh salt is drawn on
     * every change and is written in the same commit as its hash, so the two values stay paired.
     * Returns the result of that commit.
     */
    fun changePin(currentPin: String, newPin: String): Boolean {
        if (!isValidPin(newPin) || !verifyPin(currentPin)) return false
        val salt = ByteArray(SALT_SIZE_BYTES).also(secureRandom::nextBytes)
        return preferences.edit()
            .putString(PIN_SALT_KEY, encode(salt))
            .putString(PIN_HASH_KEY, encode(hashPin(newPin, salt)))
            .commit()
    }

    /**
     * Returns 10 when nothing is stored. A stored value outside 120, 60, 30, 10 and 0 gives null.
     */
    fun samplingHz(): Int? {
        val value = preferences.getInt(SAMPLING_HZ_KEY, DEFAULT_SAMPLING_HZ)
        return value.takeIf { it in ALLOWED_SAMPLING_HZ || it == MAXIMUM_SAMPLING_HZ }
    }

    /**
     * Any other rate throws IllegalArgumentException. apply() writes in the background, so no
     * success flag is returned.
     */
    fun setSamplingHz(samplingHz: Int) {
        require(samplingHz in ALLOWED_SAMPLING_HZ || samplingHz == MAXIMUM_SAMPLING_HZ) {
            "Unsupported sensor sampling rate"
        }
        preferences.edit()
            .putInt(SAMPLING_HZ_KEY, samplingHz)
            .apply()
    }

    /**
     * A fixed rate wins. If 30 is stored, the result is 30 whatever the limit. If 0 is stored, a
     * limit of 200 gives 200, and a null, zero or negative limit gives null.
     */
    fun resolvedSamplingHz(stableLimitHz: Int?): Int? {
        val configured = samplingHz() ?: return null
        if (configured != MAXIMUM_SAMPLING_HZ) return configured
        return stableLimitHz?.takeIf { it > 0 }
    }

    /**
     * Defaults to true when the flag has never been written.
     */
    fun useProductionEndpoint(): Boolean =
        preferences.getBoolean(USE_PRODUCTION_ENDPOINT_KEY, true)

    fun setUseProductionEndpoint(enabled: Boolean) {
        preferences.edit()
            .putBoolean(USE_PRODUCTION_ENDPOINT_KEY, enabled)
            .apply()
    }

    fun hasProductionRegistration(): Boolean = productionRegistration() != null

    /**
     * Returns null when the key is missing, when decryption fails, when the text is malformed, or
     * when DeviceRegistrationQr.isValid rejects the result.
     */
    fun productionRegistration(): ProductionRegistration? {
        cachedProductionRegistration?.let { return it }
        val registration = preferences.getString(PRODUCTION_REGISTRATION_KEY, null)
            ?.let(::decrypt)
            ?.let(::decodeRegistration)
            ?.takeIf(DeviceRegistrationQr::isValid)
        cachedProductionRegistration = registration
        return registration
    }

    fun productionToken(): String? = productionRegistration()?.token

    /**
     * Validates before encrypting, so invalid input never reaches the Keystore. Returns false on
     * failure and records the reason.
     */
    fun saveProductionRegistration(registration: ProductionRegistration): Boolean {
        if (!DeviceRegistrationQr.isValid(registration)) {
            lastSaveFailureReason =
                "walidacja rejestracji nie przeszła (deviceId=\"${registration.deviceId}\", " +
                    "token o długości ${registration.token.length})"
            return false
        }
        // Catches Keystore and cipher exceptions, so encryption failures return false instead of
        // propagating.
        val encrypted = runCatching {
            encrypt(encodeRegistration(registration))
        }.onFailure {
            lastSaveFailureReason = "encrypt() rzucił: ${it::class.simpleName}: ${it.message}"
        }.getOrNull() ?: return false
        // The encrypted value is written and the legacy token key is removed in a single
        // synchronous commit.
        val saved = preferences.edit()
            .putString(PRODUCTION_REGISTRATION_KEY, encrypted)
            .remove(LEGACY_PRODUCTION_TOKEN_KEY)
            .commit()
        if (!saved) {
            lastSaveFailureReason = "SharedPreferences.commit() zwrócił false"
        }
        if (saved) cachedProductionRegistration = registration
        return saved
    }

    /**
     * Removes the stored production registration, so hasProductionRegistration() reads false until
     * a new one is saved. The cache is dropped only after the removal is committed.
     */
    fun clearProductionRegistration(): Boolean {
        val cleared = preferences.edit()
            .remove(PRODUCTION_REGISTRATION_KEY)
            .commit()
        if (cleared) cachedProductionRegistration = null
        return cleared
    }

    fun dailyCalibrationEnabled(): Boolean =
        preferences.getBoolean(DAILY_CALIBRATION_KEY, true)

    fun setDailyCalibrationEnabled(enabled: Boolean) {
        preferences.edit()
            .putBoolean(DAILY_CALIBRATION_KEY, enabled)
            .apply()
    }

    fun alwaysSendLocation(): Boolean =
        preferences.getBoolean(ALWAYS_SEND_LOCATION_KEY, false)

    fun setAlwaysSendLocation(enabled: Boolean) {
        preferences.edit()
            .putBoolean(ALWAYS_SEND_LOCATION_KEY, enabled)
            .apply()
    }

    /**
     * With the production flag on, this keeps only the three timing values from the input. It
     * forces the production deployment, clears the local endpoint and disables preferLocal.
     */
    fun applyUploadTarget(config: AppConfig): AppConfig {
        val useProduction = useProductionEndpoint()
        if (!useProduction) return config
        return config.copy(
            server = ServerConfig(
                deployment = Deployment.PRODUCTION,
                preferLocal = false,
                connectionTimeoutMs = config.server.connectionTimeoutMs,
                readTimeoutMs = config.server.readTimeoutMs,
                availabilityCacheMs = config.server.availabilityCacheMs,
                local = null,
                remote = PRODUCTION_ENDPOINT
            )
        )
    }

    /**
     * Replaces the device ID only when the production flag is on and a valid registration can be
     * read. Otherwise the config is returned unchanged.
     */
    fun applyDeviceRegistration(config: AppConfig): AppConfig {
        if (!useProductionEndpoint()) return config
        val deviceId = productionRegistration()?.deviceId ?: return config
        return config.copy(deviceId = deviceId)
    }

    /**
     * Gives the accelerometer and the gyroscope the same rate. If 0 is stored and stableLimitHz is
     * null, the config comes back unchanged.
     */
    fun applySensorSampling(config: AppConfig, stableLimitHz: Int? = null): AppConfig {
        val samplingHz = resolvedSamplingHz(stableLimitHz) ?: return config
        return config.copy(
            sensors = config.sensors.copy(
                accelerometer = config.sensors.accelerometer.copy(samplingHz = samplingHz),
                gyroscope = config.sensors.gyroscope.copy(samplingHz = samplingHz)
            )
        )
    }

    /**
     * Produces three newline-separated lines, with "v1" first. decodeRegistration accepts only
     * exactly three parts that begin with "v1".
     */
    private fun encodeRegistration(registration: ProductionRegistration): String =
        "v1\n${registration.deviceId}\n${registration.token}"

    private fun decodeRegistration(value: String): ProductionRegistration? {
        val parts = value.split("\n")
        if (parts.size != 3 || parts[0] != "v1") return null
        return ProductionRegistration(deviceId = parts[1], token = parts[2])
    }

    /**
     * The cipher picks a random IV at init, and cipher.iv reads it back. GCM appends its 128-bit
     * tag to the ciphertext. The stored form is Base64(IV), a dot, then Base64(ciphertext plus
     * tag).
     */
    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey())
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return "${encode(cipher.iv)}.${encode(encrypted)}"
    }

    /**
     * Base64 never contains a dot, so splitting at the first dot separates the IV cleanly. Any
     * failure, such as a missing part, bad Base64 or a tag mismatch, becomes null rather than an
     * exception.
     */
    private fun decrypt(stored: String): String? = runCatching {
        val parts = stored.split(".", limit = 2)
        require(parts.size == 2)
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            encryptionKey(),
            GCMParameterSpec(GCM_TAG_LENGTH_BITS, decode(parts[0]))
        )
        cipher.doFinal(decode(parts[1])).toString(Charsets.UTF_8)
    }.getOrNull()

    /**
     * Returns the AES key under the alias, or creates one. The new key is 256-bit, GCM only,
     * without padding, and allowed to both encrypt and decrypt. If the key is replaced, values
     * encrypted earlier fail authentication and decrypt() returns null.
     */
    private fun encryptionKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        (keyStore.getKey(TOKEN_ENCRYPTION_KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEY_STORE
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                TOKEN_ENCRYPTION_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(AES_KEY_SIZE_BITS)
                .build()
        )
        return generator.generateKey()
    }

    /**
     * On first use, draws 16 random bytes and commits them synchronously before returning, so
     * later calls see the same salt.
     */
    private fun storedSalt(): ByteArray {
        preferences.getString(PIN_SALT_KEY, null)?.let { return decode(it) }
        return ByteArray(SALT_SIZE_BYTES).also { salt ->
            secureRandom.nextBytes(salt)
            preferences.edit().putString(PIN_SALT_KEY, encode(salt)).commit()
        }
    }

    /**
     * When no hash is stored, the DEFAULT_PIN hash under the given salt is committed and used.
     */
    private fun storedPinHash(salt: ByteArray): ByteArray {
        preferences.getString(PIN_HASH_KEY, null)?.let { return decode(it) }
        val hash = hashPin(DEFAULT_PIN, salt)
        preferences.edit().putString(PIN_HASH_KEY, encode(hash)).commit()
        return hash
    }

    /**
     * PBKDF2-HMAC-SHA256 with 120,000 iterations yields 256 bits, which is 32 bytes. The finally
     * block clears the spec's copy of the PIN even if the factory throws.
     */
    private fun hashPin(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(
            pin.toCharArray(),
            salt,
            PBKDF2_ITERATIONS,
            HASH_SIZE_BITS
        )
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec)
                .encoded
        } finally {
            spec.clearPassword()
        }
    }

    /**
     * Char.isDigit also accepts non-ASCII decimal digits, not only 0–9.
     */
    private fun isValidPin(pin: String): Boolean =
        pin.length in MIN_PIN_LENGTH..MAX_PIN_LENGTH && pin.all(Char::isDigit)

    /**
     * NO_WRAP leaves out line breaks, so encoded values never clash with the newline or dot
     * separators.
     */
    private fun encode(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun decode(value: String): ByteArray =
        Base64.decode(value, Base64.NO_WRAP)

    companion object {
        private const val PREFERENCES_NAME = "administrator_settings"
        const val DEFAULT_PIN = "3289"
        const val DEFAULT_SAMPLING_HZ = 10
        // Selects the stable limit supplied by the caller instead of a fixed rate.
        const val MAXIMUM_SAMPLING_HZ = 0
        val ALLOWED_SAMPLING_HZ = setOf(120, 60, 30, 10)

        // Health and upload share one path, and skipHealthCheck is set.
        val PRODUCTION_ENDPOINT = EndpointConfig(
            origin = "https://upload.example",
            healthPath = "/api/v1/map/segments",
            uploadPath = "/api/v1/map/segments",
            skipHealthCheck = true
        )

        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val TOKEN_ENCRYPTION_KEY_ALIAS = "mnow.production.upload.token.v1"
        private const val AES_TRANSFORMATION =
            "${KeyProperties.KEY_ALGORITHM_AES}/${KeyProperties.BLOCK_MODE_GCM}/${KeyProperties.ENCRYPTION_PADDING_NONE}"
        private const val AES_KEY_SIZE_BITS = 256
        private const val GCM_TAG_LENGTH_BITS = 128
        private const val PIN_SALT_KEY = "pin_salt"
        private const val PIN_HASH_KEY = "pin_hash"
        private const val SAMPLING_HZ_KEY = "sensor_sampling_hz"
        private const val USE_PRODUCTION_ENDPOINT_KEY = "use_production_endpoint"
        private const val PRODUCTION_REGISTRATION_KEY = "production_registration"
        private const val DAILY_CALIBRATION_KEY = "daily_calibration_enabled"
        private const val ALWAYS_SEND_LOCATION_KEY = "always_send_location"
        private const val LEGACY_PRODUCTION_TOKEN_KEY = "production_token"
        // The anchors make it match whole strings only: 43 to 128 characters of letters, digits,
        // underscore and hyphen.
        val PRODUCTION_TOKEN_REGEX = Regex("^[A-Za-z0-9_-]{43,128}$")
        private const val SALT_SIZE_BYTES = 16
        private const val HASH_SIZE_BITS = 256
        private const val PBKDF2_ITERATIONS = 120_000
        private const val MIN_PIN_LENGTH = 4
        private const val MAX_PIN_LENGTH = 12

        // Shared by every instance through the companion object.
        private val secureRandom = SecureRandom()
    }
}
