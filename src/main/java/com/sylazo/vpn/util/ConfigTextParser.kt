/*
 * Looks the server up first, so a missing guid never reaches the raw store. It then picks the text
 * and checks only its shape, returning the text even when it is not a JSON object.
 */
package com.sylazo.vpn.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV

/**
 * Gives the full config text of a stored server. Its caller (ServerShareHelper.importConfigText)
 * hands it a server guid: the text is the raw JSON kept under that guid in SERVER_RAW, or else the
 * server's stored fullConfig as JSON. The result is invalid when the guid has no server or the text
 * is not a JSON object.
 */
object ConfigTextParser {

    class ParseResult(val isValid: Boolean, val text: String)

    fun parse(context: Context, guid: String): ParseResult {
        val config = ServerRepository.INSTANCE.getServerConfig(guid) ?: return ParseResult(false, "")
        val raw = MMKV.mmkvWithID("SERVER_RAW", MMKV.MULTI_PROCESS_MODE)?.decodeString(guid)
        val text = if (raw.isNullOrBlank()) {
            // A blank raw entry together with a null fullConfig also ends invalid with empty text,
            // before any JSON check.
            config.fullConfig?.let { Gson().toJson(it) } ?: return ParseResult(false, "")
        } else {
            raw
        }
        /**
         * Malformed text makes parseString throw and counts as invalid; well-formed JSON that is
         * not an object, such as [1,2], parses but also gives false.
         */
        val isJsonObject = try {
            JsonParser.parseString(text).isJsonObject
        } catch (e: JsonParseException) {
            false
        }
        return ParseResult(isJsonObject, text)
    }
}
