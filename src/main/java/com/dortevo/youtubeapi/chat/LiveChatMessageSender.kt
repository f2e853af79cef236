/*
 * Posts a text message to a live chat and reports what came back. send checks the input and builds
 * a JSON body whose params field comes from params, a nested length-delimited binary message built
 * with encodeField from the channel and video ids. It posts the body through WebSession and passes
 * the reply to parseResponse, which walks the whole JSON tree for an error text and the echoed
 * message. Failures while reading the reply become a FAILED WebSessionException.
 */
package com.dortevo.youtubeapi.chat

import com.google.gson.Gson
import com.dortevo.mediaserviceinterfaces.data.ChatItem
import com.dortevo.mediaserviceinterfaces.data.LiveChatMessageResult
import com.dortevo.youtubeapi.chat.gen.AddChatItemAction
import com.dortevo.youtubeapi.chat.gen.LiveChatAction
import com.dortevo.youtubeapi.chat.gen.LiveChatTextMessageRendererItem
import com.dortevo.youtubeapi.chat.impl.ChatItemImpl
import com.dortevo.youtubeapi.web.WebSession
import com.dortevo.youtubeapi.web.WebSessionException

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.UUID

import kotlin.jvm.JvmStatic

import okio.ByteString.Companion.toByteString

import org.json.JSONArray
import org.json.JSONObject

object LiveChatMessageSender {
    @JvmStatic
    fun send(videoId: String, channelId: String, text: String): LiveChatMessageResult {
        // Input is rejected before any network call: blank ids, blank text, or text over 200
        // characters.
        if (videoId.isBlank() || channelId.isBlank() || text.isBlank() || text.length > 200) throw WebSessionException(WebSessionException.Kind.FAILED, "Chat is not ready or the message is too long.")
        val body = JSONObject()
            .put("params", params(channelId, videoId)).put("clientMessageId", UUID.randomUUID().toString())
            .put("richMessage", JSONObject().put("textSegments", JSONArray().put(JSONObject().put("text", text))))
        val response = WebSession.post("live_chat/send_message", body)
        return try {
            parseResponse(response)
        } catch (e: WebSessionException) {
            throw e
        } catch (_: Exception) {
            throw WebSessionException(WebSessionException.Kind.FAILED, "Could not read YouTube's chat response.")
        }
    }

    /** Walks the whole response tree collecting the last error text and the first posted chat message. */
    internal fun parseResponse(root: JSONObject): LiveChatMessageResult {
        var error: String? = null
        var item: ChatItem? = null
        fun visit(node: Any?) {
            when (node) {
                is JSONObject -> {
                    // Both error keys are checked on every object. A later match replaces an
                    // earlier one, and a match without readable errorText keeps the previous
                    // error.
                    listOf("liveChatActionErrorRenderer", "showLiveChatActionErrorAction").forEach { key ->
                        node.optJSONObject(key)?.let { error = WebSession.text(it.opt("errorText")) ?: error }
                    }
                    if (item == null && node.has("liveChatTextMessageRenderer")) {
                        // Only the first renderer in traversal order is kept; Gson parses the
                        // enclosing object, which holds the renderer under that key.
                        val renderer = Gson().fromJson(node.toString(), LiveChatTextMessageRendererItem::class.java)
                        item = ChatItemImpl(LiveChatAction(null, AddChatItemAction(renderer)))
                    }
                    node.keys().forEach { visit(node.opt(it)) }
                }
                is JSONArray -> repeat(node.length()) { visit(node.opt(it)) }
            }
        }
        visit(root)
        // A top-level error with no error text found becomes an exception. When error text was
        // found, it is returned in the result instead.
        if (error == null && root.has("error")) throw WebSessionException(WebSessionException.Kind.FAILED, "YouTube could not send the message.")
        return LiveChatMessageResult(item, error)
    }

    /** Encodes a length-delimited protobuf field: tag, varint length, payload. */
    private fun encodeField(field: Int, value: ByteArray): ByteArray {
        // The tag packs the field number above wire type 2 in one byte, so field 5 gives 42. This
        // is a valid single-byte tag only for fields 1 to 15.
        val out = ByteArrayOutputStream(); out.write((field shl 3) or 2)
        var length = value.size
        // The length is written as a varint, 7 bits per byte, low bits first, with the high bit
        // set on every byte but the last. For example, 300 is written as 0xAC, 0x02.
        while (length >= 128) { out.write(length and 0x7F or 0x80); length = length ushr 7 }
        return out.apply { write(length); write(value) }.toByteArray()
    }

    internal fun params(channelId: String, videoId: String): String {
        val channelPayload = encodeField(1, channelId.toByteArray())
        val videoPayload = encodeField(2, videoId.toByteArray())
        // The channel and video fields sit inside field 5, which sits inside field 1. Four fixed
        // bytes follow unchanged.
        val message = encodeField(1, encodeField(5, channelPayload + videoPayload)) + byteArrayOf(0x10, 0x01, 0x18, 0x04)
        // The message is Base64-encoded, then URL-encoded, and that text is Base64-encoded again.
        val encoded = URLEncoder.encode(message.toByteString().base64(), "UTF-8")
        return encoded.toByteArray().toByteString().base64()
    }
}
