/*
 * Turns a YouTube browse JSON response for a channel's posts into a CommunityPostPage holding the
 * posts and an optional next-page token. parse finds either the selected tab of a first-page
 * response or the continuation actions of a later page, and hands that subtree to collect. collect
 * walks the subtree recursively, turning each post renderer into a CommunityPost through parsePost
 * and recording any continuation token. The field readers all go through the null-tolerant helpers
 * string and path, so missing keys give null or empty values instead of exceptions.
 */
package com.dortevo.youtubeapi.community

import com.dortevo.mediaserviceinterfaces.data.CommunityPost
import com.dortevo.mediaserviceinterfaces.data.CommunityPostPage
import org.json.JSONArray
import org.json.JSONObject

object CommunityPostParser {
    fun parse(response: JSONObject): CommunityPostPage {
        if (response.has("error")) {
            // Any top-level "error" key fails the whole parse before any content is read.
            throw IllegalArgumentException("YouTube could not load posts")
        }
        // Keyed by post id in insertion order, so the page keeps document order. A post seen twice
        // keeps its first position but holds the later parse.
        val posts = linkedMapOf<String, CommunityPost>()
        var nextPageToken: String? = null
        val contents = response.optJSONObject("contents")
        // Tabs come from either the two-column or the single-column layout. When neither is
        // present, the response is treated as a continuation page.
        val tabs = (contents?.optJSONObject("twoColumnBrowseResultsRenderer")
            ?: contents?.optJSONObject("singleColumnBrowseResultsRenderer"))?.optJSONArray("tabs")
        if (tabs != null) {
            for (tabIndex in 0 until tabs.length()) {
                val selected = tabs.optJSONObject(tabIndex)?.optJSONObject("tabRenderer")
                // Only the tab flagged as selected is walked. The callback overwrites the token,
                // so the last continuation renderer found wins.
                if (selected?.optBoolean("selected") == true) collect(selected.opt("content"), posts) {
                    nextPageToken = it
                }
            }
        } else {
            var usedContinuation = false
            // Both keys are checked, and within each action both the append and the reload forms.
            // Posts from all of them build up in the same map.
            for (key in arrayOf("onResponseReceivedEndpoints", "onResponseReceivedActions")) {
                val actions = response.optJSONArray(key)
                for (actionIndex in 0 until (actions?.length() ?: 0)) {
                    val action = actions!!.optJSONObject(actionIndex) ?: continue
                    for (actionKey in arrayOf("appendContinuationItemsAction", "reloadContinuationItemsCommand")) {
                        val appendAction = action.optJSONObject(actionKey)
                        if (appendAction != null) {
                            usedContinuation = true
                            collect(appendAction.opt("continuationItems"), posts) { nextPageToken = it }
                        }
                    }
                }
            }
            // A continuation response with no recognized action is rejected. A recognized action
            // with an empty item list still yields an empty page.
            if (!usedContinuation) throw IllegalArgumentException("Unrecognized posts response")
        }
        return CommunityPostPage(posts.values.toList(), nextPageToken)
    }

    /**
     * Depth-first walk. A post thread or a continuation renderer ends the descent at that node.
     * Any other object is searched under a fixed set of container keys, arrays are walked element
     * by element, and all other values are ignored.
     */
    private fun collect(value: Any?, posts: MutableMap<String, CommunityPost>, setToken: (String?) -> Unit) {
        when (value) {
            is JSONObject -> {
                val postThread = value.optJSONObject("backstagePostThreadRenderer")
                if (postThread != null) {
                    // Shared (reposted) posts are skipped
                    val post = postThread.optJSONObject("post")
                        ?.takeIf { !it.has("sharedPostRenderer") }
                        ?.optJSONObject("backstagePostRenderer")
                        ?.takeIf { !it.has("sharedPostRenderer") && it.optJSONObject("backstageAttachment")?.has("sharedPostRenderer") != true }
                    // parsePost returns null when postId is missing, so such posts are dropped.
                    post?.let(::parsePost)?.let { posts[it.id] = it }
                    return
                }
                value.optJSONObject("continuationItemRenderer")?.let {
                    // When the token path is absent this passes null, which clears any token
                    // recorded earlier.
                    setToken(string(path(it, "continuationEndpoint", "continuationCommand"), "token"))
                    return
                }
                // Keys are visited in this order, which decides which continuation token is seen
                // last.
                for (key in arrayOf("contents", "items", "sectionListRenderer", "itemSectionRenderer",
                        "richGridRenderer", "richItemRenderer", "content")) {
                    collect(value.opt(key), posts, setToken)
                }
            }
            is JSONArray -> for (i in 0 until value.length()) collect(value.opt(i), posts, setToken)
        }
    }

    private fun parsePost(post: JSONObject): CommunityPost? {
        val id = string(post, "postId") ?: return null
        val authorText = post.optJSONObject("authorText")
        val authorRun = authorText?.optJSONArray("runs")?.optJSONObject(0)
        val authorEndpoint = authorRun?.optJSONObject("navigationEndpoint")?.optJSONObject("browseEndpoint")
        // The comment renderer is reused below for both the reply params and the like button.
        val comment = path(post, "actionButtons", "commentActionButtonsRenderer")
        val like = comment?.optJSONObject("likeButton")?.optJSONObject("toggleButtonRenderer")
        val thumbnail = image(post.optJSONObject("authorThumbnail"))
        return CommunityPost(
            id,
            text(authorText),
            string(authorEndpoint, "browseId"),
            thumbnail?.url,
            text(post.optJSONObject("publishedTimeText")),
            runs(post.optJSONObject("contentText")),
            text(post.optJSONObject("voteCount")),
            text(path(post, "actionButtons", "commentActionButtonsRenderer", "replyButton", "buttonRenderer", "text")),
            attachment(post.optJSONObject("backstageAttachment")),
            string(path(comment, "replyButton", "buttonRenderer", "navigationEndpoint", "browseEndpoint"), "params"),
            like?.optBoolean("isToggled") == true,
            string(path(like, "defaultServiceEndpoint", "performCommentActionEndpoint"), "action"),
            string(path(like, "toggledServiceEndpoint", "performCommentActionEndpoint"), "action")
        )
    }

    private fun runs(value: JSONObject?): List<CommunityPost.TextRun> {
        // When only simpleText exists, it becomes a single run with no links. When neither runs
        // nor simpleText exists, the result is an empty list.
        val array = value?.optJSONArray("runs") ?: return string(value, "simpleText")?.let {
            listOf(CommunityPost.TextRun(it, null, null, null))
        } ?: emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val run = array.optJSONObject(index) ?: return@mapNotNull null
            val navigation = run.optJSONObject("navigationEndpoint")
            CommunityPost.TextRun(
                run.optString("text"),
                string(navigation?.optJSONObject("urlEndpoint"), "url"),
                string(navigation?.optJSONObject("watchEndpoint"), "videoId"),
                string(navigation?.optJSONObject("browseEndpoint"), "browseId"),
            )
        }
    }

    /**
     * Checks images first, then a video, then a poll, and returns on the first one found.
     */
    private fun attachment(value: JSONObject?): CommunityPost.Attachment? {
        if (value == null) return null
        val images = buildList {
            image(path(value, "backstageImageRenderer", "image"))?.let(::add)
            // A single image is added before any multi-image entries.
            val multi = path(value, "postMultiImageRenderer")?.optJSONArray("images") ?: return@buildList
            for (index in 0 until multi.length()) image(path(multi.optJSONObject(index), "backstageImageRenderer", "image"))?.let(::add)
        }
        if (images.isNotEmpty()) return CommunityPost.Attachment(images, null, null)
        value.optJSONObject("videoRenderer")?.let { video ->
            val videoId = string(video, "videoId") ?: return null
            return CommunityPost.Attachment(null, CommunityPost.AttachedVideo(
                videoId,
                text(video.optJSONObject("title")),
                image(video.optJSONObject("thumbnail"))?.url,
                text(video.optJSONObject("lengthText")),
                text(video.optJSONObject("ownerText") ?:
                    video.optJSONObject("longBylineText") ?:
                    video.optJSONObject("shortBylineText")),
            ), null)
        }
        value.optJSONObject("pollRenderer")?.let { poll ->
            val choices = poll.optJSONArray("choices") ?: JSONArray()
            val options = mutableListOf<String>()
            for (index in 0 until choices.length()) {
                // Choices without text are skipped, so positions in options can differ from
                // positions in the source array.
                text(choices.optJSONObject(index)?.optJSONObject("text"))?.let(options::add)
            }
            return CommunityPost.Attachment(null, null, CommunityPost.Poll(options, text(poll.optJSONObject("totalVotes"))))
        }
        return null
    }

    private fun image(value: JSONObject?): CommunityPost.Image? {
        val thumbnails = value?.optJSONArray("thumbnails") ?: return null
        return (0 until thumbnails.length()).mapNotNull { index ->
            val item = thumbnails.optJSONObject(index)
            val url = item?.let { string(it, "url") } ?: return@mapNotNull null
            CommunityPost.Image(
                if (url.startsWith("//")) "https:$url" else url,
                item.optInt("width"),
                item.optInt("height"),
            )
        }.let { candidates ->
            candidates.filter { it.width >= 1_000 }.minByOrNull { it.width } ?:
                candidates.maxByOrNull { it.width }
        }
    }

    /**
     * simpleText is preferred. Otherwise the run texts are joined, and an empty join gives null.
     */
    private fun text(value: JSONObject?) = string(value, "simpleText") ?: value?.optJSONArray("runs")?.let { runs ->
        buildString { for (i in 0 until runs.length()) append(runs.optJSONObject(i)?.optString("text").orEmpty()) }
            .takeIf(String::isNotEmpty)
    }

    private fun string(value: JSONObject?, key: String): String? =
        value?.optString(key)?.takeIf(String::isNotEmpty)

    /**
     * Any missing step yields null. With no keys, the input object itself is returned.
     */
    private fun path(value: JSONObject?, vararg keys: String): JSONObject? =
        keys.fold(value) { current, key -> current?.optJSONObject(key) }
}
