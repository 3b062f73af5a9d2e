/*
 * Checks, under Robolectric so that ContentValues and org.json behave as on a device, that
 * toJsonString gives compact JSON by default and indented JSON with the same content when
 * prettyPrint is true.
 */
package com.cymevia.sdk.extensions

import android.content.ContentValues
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentValuesExtensionsTest {

    @Test
    fun valuesBecomePlainOrPrettyJson() {
        val values = ContentValues().apply {
            put("name", "Ada")
            put("age", 36)
            putNull("note")
        }
        val plain = values.toJsonString()
        assertFalse(plain.contains("\n"))
        assertEquals("Ada", JSONObject(plain).getString("name"))
        assertEquals(36, JSONObject(plain).getInt("age"))
        // A JSON null would still make has() true, so the key stored with putNull must be left out
        // of the output entirely.
        assertFalse(JSONObject(plain).has("note"))

        val pretty = values.toJsonString(prettyPrint = true)
        // Pretty output puts each key on its own line indented by two spaces, and re-serialising
        // both strings shows that only whitespace differs.
        assertTrue(pretty.contains("\n  \"age\": 36"))
        assertEquals(JSONObject(plain).toString(), JSONObject(pretty).toString())
    }
}
