/*
 * Converts a ContentValues to JSON text, one entry per key, indented two spaces when prettyPrint
 * is true.
 */
package com.cymevia.sdk.extensions

import android.content.ContentValues
import org.json.JSONObject

fun ContentValues.toJsonString(prettyPrint:Boolean = false): String {
    val json = JSONObject()
    this.keySet().forEach { key ->
        json.put(key, this.get(key))
    }
    return if (prettyPrint){
        json.toString(2)
    }else{
        json.toString()
    }
}
