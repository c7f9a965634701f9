/*
 * Checks DESUtil both ways on one fixed pair: encrypt must give exactly the expected cipher
 * string, and decrypt must give back the JSON text.
 */
package com.ez.commerce.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class DESUtilTest {
    @Test
    fun encryptsWithTheServersDesKeyAsUrlSafeUnpaddedBase64() {
        // Made with openssl des-ecb, key "enirsouv", then base64 with '-' '_' and no '='.
        val cipher = "aZXbl0MyZM3CyVD4-KMAuZtZeI6hOivU"
        assertEquals(cipher, DESUtil.encrypt("{\"country\":\"us\"}"))
        assertEquals("{\"country\":\"us\"}", DESUtil.decrypt(cipher))
    }
}
