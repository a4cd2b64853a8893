/*
 * Encrypts short text with an RSA public key; PKCS#1 padding limits the UTF-8 input to the key
 * size in bytes minus 11, e.g. 245 bytes for a 2048-bit key.
 */
package cn.quametia.u3dbedwars.framework.utils.rsa

import android.util.Base64
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

object RSAUtils {
    /**
     * RSA/ECB/PKCS1 with the base64 X.509 public key; the result is base64.
     */
    fun encrypt(publicKeyBase64: String, plain: String): String {
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.NO_WRAP)))
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, key) }
        return Base64.encodeToString(cipher.doFinal(plain.toByteArray()), Base64.NO_WRAP)
    }
}
