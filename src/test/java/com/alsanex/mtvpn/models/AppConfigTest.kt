/*
 * Checks that AppConfig.routingJson decodes a Base64 routing string even with spaces around it.
 * For blank, absent or undecodable input it yields null instead of throwing.
 */
package com.alsanex.mtvpn.models

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AppConfigTest {

    @Test
    fun routingJsonDecodesBase64AndGivesNullForBlankOrBadInput() {
        val json = """{"rules":[{"outboundTag":"direct","domain":["geosite:private"]}]}"""
        val packed = Base64.encodeToString(json.toByteArray(), Base64.DEFAULT)
        assertEquals(json, AppConfig(routingBase64 = "  $packed ").routingJson)
        assertNull(AppConfig(routingBase64 = "   ").routingJson)
        assertNull(AppConfig().routingJson)
        // Percent signs and spaces are outside the Base64 alphabet.
        assertNull(AppConfig(routingBase64 = "%%%not base64%%%").routingJson)
    }
}
