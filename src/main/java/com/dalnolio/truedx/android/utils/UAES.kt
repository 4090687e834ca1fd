package com.dalnolio.truedx.android.utils

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * AES-128 on one 16-byte block (ECB, no padding).
 */
class UAES {
    fun encrypt(block: ByteArray, key: ByteArray): ByteArray = run(Cipher.ENCRYPT_MODE, block, key)

    fun decrypt(block: ByteArray, key: ByteArray): ByteArray = run(Cipher.DECRYPT_MODE, block, key)

    private fun run(mode: Int, block: ByteArray, key: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(mode, SecretKeySpec(key, "AES"))
        return cipher.doFinal(block)
    }
}
