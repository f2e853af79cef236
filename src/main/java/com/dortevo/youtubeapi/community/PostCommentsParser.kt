/*
 * Turns JSON comment responses into CommentGroup and CommentItem objects. parse first indexes the
 * entity payloads from frameworkUpdates mutations by their key, then walks the continuation items
 * and joins each comment view model to its payload and toolbar through those keys. The recursive
 * walk helper visits every object in a tree and drives the token, params and reply-token searches.
 * Continuation tokens are returned with KEY_PREFIX in front, and parse also fills the shared
 * replyParams map as a side effect, keyed by comment id.
 */
package com.dortevo.youtubeapi.community

import com.dortevo.mediaserviceinterfaces.data.CommentGroup
import com.dortevo.mediaserviceinterfaces.data.CommentItem
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object PostCommentsParser {
    const val KEY_PREFIX = "post:"
    const val DETAIL_PREFIX = "post:detail:"

    /**
     * Shared by all callers; ConcurrentHashMap keeps concurrent parse calls from corrupting it.
     * The shown code never removes entries, and a later parse overwrites the params for the same
     * id.
     */
    val replyParams: MutableMap<String, String> = ConcurrentHashMap()

    /**
     * Only continuation items inside an itemSectionRenderer whose sectionIdentifier is
     * "comment-item-section" count. Every match overwrites result, so the last token in walk order
     * wins, and null means none was found.
     */
    fun commentsToken(detail: JSONObject): String? {
        var result: String? = null
        walk(detail) { objectNode ->
            val section = objectNode.optJSONObject("itemSectionRenderer") ?: return@walk
            if (section.optString("sectionIdentifier") != "comment-item-section") {
                return@walk
            }

            walk(section) { child ->
                token(child.optJSONObject("continuationItemRenderer"))?.let { result = it }
            }
        }
        return result
    }

    /**
     * Searches the whole page, and the last non-empty createCommentParams in walk order wins; null
     * if none.
     */
    fun createParams(page: JSONObject): String? {
        var result: String? = null
        walk(page) { objectNode ->
            val params = objectNode.optJSONObject("createCommentEndpoint")?.optString("createCommentParams")
            if (!params.isNullOrEmpty()) {
                result = params
            }
        }
        return result
    }

    /**
     * Uses the first mutation that carries a commentEntityPayload. If none exists, it builds a
     * payload holding only properties.content.content = text, so getMessage returns the trimmed
     * text and the other text getters return null.
     */
    fun created(response: JSONObject, text: String): CommentItem {
        val comment = response.optJSONObject("frameworkUpdates")
            ?.optJSONObject("entityBatchUpdate")
            ?.optJSONArray("mutations") ?: JSONArray()
        for (index in 0 until comment.length()) {
            val properties = comment.optJSONObject(index)
                ?.optJSONObject("payload")
                ?.optJSONObject("commentEntityPayload") ?: continue
            return Item(properties)
        }
        return Item(JSONObject()
            .put("properties", JSONObject()
                .put("content", JSONObject().put("content", text))))
    }

    fun parse(response: JSONObject): CommentGroup {
        val comments = hashMapOf<String, JSONObject>()
        val toolbars = hashMapOf<String, JSONObject>()
        val mutations = response.optJSONObject("frameworkUpdates")
            ?.optJSONObject("entityBatchUpdate")
            ?.optJSONArray("mutations") ?: JSONArray()

        // First pass: comment payloads keyed by their key; a duplicate key keeps the later
        // payload, and a missing key is stored under "" because optString falls back to an empty
        // string.
        for (index in 0 until mutations.length()) {
            val payload = mutations.optJSONObject(index)?.optJSONObject("payload") ?: continue
            payload.optJSONObject("commentEntityPayload")?.let { comments[it.optString("key")] = it }
        }

        // Second pass: toolbar payloads, looked up below through each view model's
        // toolbarSurfaceKey.
        for (index in 0 until mutations.length()) {
            val payload = mutations.optJSONObject(index)?.optJSONObject("payload") ?: continue
            payload.optJSONObject("engagementToolbarSurfaceEntityPayload")?.let { toolbars[it.optString("key")] = it }
        }

        val parsed = ArrayList<CommentItem>()
        var token: String? = null

        // Both arrays are read, and each item may hold either a reload command or an append
        // action.
        for (channel in arrayOf("onResponseReceivedEndpoints", "onResponseReceivedActions")) {
            val responses = response.optJSONArray(channel) ?: continue
            for (index in 0 until responses.length()) {
                val item = responses.optJSONObject(index) ?: continue
                val endpoint = item.optJSONObject("reloadContinuationItemsCommand")
                    ?: item.optJSONObject("appendContinuationItemsAction") ?: continue
                val payloads = endpoint.optJSONArray("continuationItems") ?: continue
                for (offset in 0 until payloads.length()) {
                    val entry = payloads.optJSONObject(offset) ?: continue
                    val thread = entry.optJSONObject("commentThreadRenderer")
                    // For a thread the view model sits at
                    // commentThreadRenderer.commentViewModel.commentViewModel, otherwise at
                    // entry.commentViewModel; a thread missing the outer object falls back to the
                    // entry.
                    val model = (thread?.optJSONObject("commentViewModel") ?: entry)
                        .optJSONObject("commentViewModel")
                    // Entries with no view model are read as continuation items, and the last
                    // token found becomes the next-page key.
                    if (model == null) {
                        token(entry.optJSONObject("continuationItemRenderer"))?.let { token = it }
                        continue
                    }

                    // A view model whose commentKey matched no mutation yields no item.
                    val properties = comments[model.optString("commentKey")] ?: continue
                    val id = properties.optJSONObject("properties")?.optString("commentId")
                    val toolbar = toolbars[model.optString("toolbarSurfaceKey")]
                    // walk(null) does nothing, so a missing toolbar just leaves replyParams
                    // untouched.
                    walk(toolbar) { objectNode ->
                        val params = objectNode.optJSONObject("createCommentReplyEndpoint")
                            ?.optString("createReplyParams")
                        if (!params.isNullOrEmpty() && !id.isNullOrEmpty()) {
                            replyParams[id] = params
                        }
                    }

                    val replies = thread?.optJSONObject("replies")
                        ?.optJSONObject("commentRepliesRenderer")
                    var replyToken: String? = null
                    if (replies != null) {
                        // Only the first continuation token among the reply contents is kept.
                        walk(replies.opt("contents")) { objectNode ->
                            if (replyToken == null) {
                                replyToken = token(objectNode.optJSONObject("continuationItemRenderer"))
                            }
                        }
                    }
                    // Text of the first run of the view-replies button, kept as the display string
                    // rather than a number.
                    val replyCount = replies?.optJSONObject("viewReplies")
                        ?.optJSONObject("buttonRenderer")
                        ?.optJSONObject("text")
                        ?.optJSONArray("runs")
                        ?.optJSONObject(0)
                        ?.optString("text")
                    parsed.add(Item(properties, replyToken, replyCount))
                }
            }
        }

        // A null token gives a null next key, meaning no further page.
        return Group(parsed, token?.let { KEY_PREFIX + it })
    }

    /**
     * The token is found either directly under continuationEndpoint or under
     * button.buttonRenderer.command; an empty token becomes null.
     */
    private fun token(item: JSONObject?): String? {
        if (item == null) return null
        val endpoint = item.optJSONObject("continuationEndpoint")
            ?: item.optJSONObject("button")
                ?.optJSONObject("buttonRenderer")
                ?.optJSONObject("command")
        return endpoint?.optJSONObject("continuationCommand")
            ?.optString("token")
            ?.takeIf { it.isNotEmpty() }
    }

    // Depth-first visit of every JSONObject in the tree, parent before children.
    private fun walk(node: Any?, visit: (JSONObject) -> Unit) {
        when (node) {
            is JSONObject -> {
                visit(node)
                for (key in node.keys()) {
                    walk(node.opt(key), visit)
                }
            }
            is JSONArray -> {
                for (index in 0 until node.length()) {
                    walk(node.opt(index), visit)
                }
            }
        }
    }

    private class Group(
        private val items: List<CommentItem>,
        private val next: String?
    ) : CommentGroup {
        override fun getComments(): List<CommentItem> = items
        override fun getNextCommentsKey(): String? = next
    }

    /**
     * Reads properties, author and toolbar from a commentEntityPayload-shaped object; any of them
     * may be null, so the getters return null instead of failing.
     */
    private class Item(
        payload: JSONObject,
        repliesToken: String? = null,
        private val replyCountText: String? = null
    ) : CommentItem {
        private val properties = payload.optJSONObject("properties")
        private val author = payload.optJSONObject("author")
        private val toolbar = payload.optJSONObject("toolbar")
        private val repliesKey = repliesToken?.let { KEY_PREFIX + it }

        override fun getId(): String? = text(properties, "commentId")

        override fun getMessage(): String? = text(properties?.optJSONObject("content"), "content")

        override fun getAuthorName(): String? = text(author, "displayName")

        override fun getAuthorPhoto(): String? = text(author, "avatarThumbnailUrl")

        override fun getPublishedDate(): String? = text(properties, "publishedTime")

        override fun getLikeCount(): String? = text(toolbar, "likeCountNotliked")

        override fun isLiked(): Boolean = false

        override fun getReplyCount(): String? = replyCountText

        override fun getNestedCommentsKey(): String? = repliesKey

        /**
         * True whenever either the reply count text or the reply continuation key is missing.
         */
        override fun isEmpty(): Boolean = replyCountText == null || repliesKey == null

        /**
         * optString gives "" for a missing name, and after trimming, blank values become null.
         */
        private fun text(value: JSONObject?, name: String): String? = value?.optString(name)?.trim()?.takeIf { it.isNotEmpty() }
    }
}
