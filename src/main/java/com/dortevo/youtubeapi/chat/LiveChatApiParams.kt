/*
 * Builds the TV-client POST query that carries a live chat continuation key, and rewrites one byte
 * in a Base64 continuation key after a fixed byte marker.
 */
package com.dortevo.youtubeapi.chat

import com.dortevo.youtubeapi.common.helpers.PostDataHelper

import java.net.URLDecoder

import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString

object LiveChatApiParams {
    fun getLiveChatQuery(chatKey: String): String {
        val params = String.format("\"continuation\":\"%s\"", chatKey)
        return PostDataHelper.createQueryTV(params)
    }

    /**
     * Rewrites the mode byte inside the continuation key so that all chat messages are requested.
     * Returns the key unchanged when it can't be decoded or the marker isn't found.
     */
    fun allMessages(chatKey: String): String {
        // The key is URL-decoded before Base64 decoding; any decode failure or invalid Base64
        // gives null, so the key is returned unchanged.
        val decoded = try { URLDecoder.decode(chatKey, "UTF-8").decodeBase64() } catch (_: Throwable) { null }
        decoded?.toByteArray()?.let { bytes ->
            for (i in 0 until bytes.size - 4) {
                if (bytes[i] == 0x82.toByte() && bytes[i + 1] == 0x01.toByte() &&
                    bytes[i + 3] == 0x08.toByte() && bytes[i + 4] == 0x04.toByte()
                ) {
                    bytes[i + 4] = 0x01
                    // Only the first match is changed; the result is standard Base64 with its
                    // padding written as %3D.
                    return bytes.toByteString().base64().replace("=", "%3D")
                }
            }
        }
        return chatKey
    }
}
