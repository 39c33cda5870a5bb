/*
 * Runs the client side of an NTS key-establishment TLS handshake through Bouncy Castle and keeps
 * the two AES-SIV keys it yields. The authentication object checks the server chain against the
 * platform's default trust store and the host name. Once the handshake completes, both direction
 * keys are exported from the session, and exportKey hands out copies of them, failing if called
 * before then.
 */
package pl.quameno.app.time

import android.net.http.X509TrustManagerExtensions
import java.io.IOException
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Vector
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.bouncycastle.tls.CertificateRequest
import org.bouncycastle.tls.DefaultTlsClient
import org.bouncycastle.tls.NameType
import org.bouncycastle.tls.ProtocolName
import org.bouncycastle.tls.ServerName
import org.bouncycastle.tls.TlsAuthentication
import org.bouncycastle.tls.TlsClientContext
import org.bouncycastle.tls.TlsCredentials
import org.bouncycastle.tls.TlsServerCertificate
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto

internal class NtsTlsClient(private val host: String) : DefaultTlsClient(BcTlsCrypto(SecureRandom())) {
    /**
     * Set in init and read by the keying-material export after the handshake.
     */
    private lateinit var tlsContext: TlsClientContext
    /**
     * Both keys stay null until notifyHandshakeComplete, which lets exportKey reject early calls.
     */
    private var clientToServerKey: ByteArray? = null
    private var serverToClientKey: ByteArray? = null

    override fun init(context: TlsClientContext) {
        super.init(context)
        tlsContext = context
    }

    override fun getProtocolNames(): Vector<ProtocolName> = Vector<ProtocolName>().apply {
        add(ProtocolName.asUtf8Encoding("ntske/1"))
    }

    override fun getSNIServerNames(): Vector<ServerName> = Vector<ServerName>().apply {
        add(ServerName(NameType.host_name, host.toByteArray(Charsets.US_ASCII)))
    }

    override fun getAuthentication(): TlsAuthentication = object : TlsAuthentication {
        override fun notifyServerCertificate(serverCertificate: TlsServerCertificate) {
            // Re-parsed into platform X509Certificate objects so the platform trust manager can
            // check them.
            val chain = serverCertificate.certificate.certificateList.map { certificate ->
                CertificateFactory.getInstance("X.509")
                    .generateCertificate(certificate.encoded.inputStream()) as X509Certificate
            }.toTypedArray()
            // chain.first() is inside the try, so an empty chain also ends in the IOException
            // below.
            try {
                X509TrustManagerExtensions(systemTrustManager)
                    .checkServerTrusted(chain, chain.first().publicKey.algorithm, host)
            } catch (error: Exception) {
                throw IOException("NTS-KE certificate validation failed for $host", error)
            }
        }

        // Null sends no client certificate.
        override fun getClientCredentials(certificateRequest: CertificateRequest): TlsCredentials? = null
    }

    /**
     * super runs first, then both keys are derived once for this connection.
     */
    override fun notifyHandshakeComplete() {
        super.notifyHandshakeComplete()
        clientToServerKey = exportKeyingMaterial(CLIENT_TO_SERVER)
        serverToClientKey = exportKeyingMaterial(SERVER_TO_CLIENT)
    }

    /**
     * Unknown directions throw IllegalArgumentException; a key not yet exported throws
     * IllegalStateException.
     */
    fun exportKey(direction: Int): ByteArray = when (direction) {
        CLIENT_TO_SERVER -> clientToServerKey
        SERVER_TO_CLIENT -> serverToClientKey
        else -> throw IllegalArgumentException("Unknown NTS key direction: $direction")
    }?.copyOf() ?: throw IllegalStateException("NTS key export requested before TLS handshake completion")

    private fun exportKeyingMaterial(direction: Int): ByteArray {
        // Exporter context: protocol id, AEAD algorithm id, key direction.
        val context = byteArrayOf(
            0,
            0,
            0,
            AEAD_AES_SIV_CMAC_256.toByte(),
            direction.toByte(),
        )
        // Yields 32 bytes per direction, the key size aesSivTag requires.
        return tlsContext.exportKeyingMaterial(
            "EXPORTER-network-time-security",
            context,
            AES_SIV_KEY_SIZE,
        )
    }

    private companion object {
        const val CLIENT_TO_SERVER = 0
        const val SERVER_TO_CLIENT = 1
        const val AEAD_AES_SIV_CMAC_256 = 15
        const val AES_SIV_KEY_SIZE = 32
        /**
         * Built once and shared by all instances; init(null) loads the default key store, and
         * single() throws unless exactly one X509TrustManager is offered.
         */
        val systemTrustManager: X509TrustManager by lazy {
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }
                .trustManagers
                .filterIsInstance<X509TrustManager>()
                .single()
        }
    }
}
