/*
 * Loads a channel's community posts and a post's or a video's comments, and creates comments and
 * replies, through the youtubei web endpoints; as the CommentsService it answers the comments panel. Every read goes through post(), which uses the signed-in
 * WebSession when there is one and otherwise, or on any failure, sends a plain OkHttp request.
 * Comment creation relies on state built by earlier reads: createParams is filled only by
 * getPostComments, and reply params are looked up in PostCommentsParser. Comments must therefore
 * be loaded before a comment or reply can be created.
 */
package com.dortevo.youtubeapi.service

import com.dortevo.mediaserviceinterfaces.CommentsService
import com.dortevo.mediaserviceinterfaces.CommunityService
import com.dortevo.mediaserviceinterfaces.data.CommentGroup
import com.dortevo.mediaserviceinterfaces.data.CommentItem
import com.dortevo.mediaserviceinterfaces.data.CommunityPostPage
import com.dortevo.sharedutils.rx.RxHelper
import com.dortevo.youtubeapi.browse.v2.BrowseApiHelper
import com.dortevo.youtubeapi.common.helpers.AppClient
import com.dortevo.youtubeapi.community.CommunityPostParser
import com.dortevo.youtubeapi.community.PostCommentsParser
import com.dortevo.youtubeapi.web.WebSession
import io.reactivex.rxjava3.core.Observable
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.CookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Community posts and their comments via the `youtubei/v1` web API.
 */
internal object YouTubeCommunityService : CommunityService, CommentsService {
    /**
     * Built on first use. It keeps no cookies, so anonymous calls carry no session, and each call
     * is cut off after 20 seconds.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder().cookieJar(CookieJar.NO_COOKIES)
            .callTimeout(20, TimeUnit.SECONDS).pingInterval(10, TimeUnit.SECONDS).build()
    }

    override fun getChannelPostsObserve(channelId: String): Observable<CommunityPostPage> =
        RxHelper.fromCallable {
            var browseId: String? = channelId
            var queryData = BrowseApiHelper.getChannelCommunityQuery(AppClient.WEB, browseId)

            if (channelId.startsWith("@")) {
                val data = JSONObject()
                    .put("url", "https://www.youtube.com/$channelId")
                    .put("context", JSONObject(queryData).getJSONObject("context"))
                val resolveJson = post("navigation/resolve_url", data.toString())
                browseId = resolveJson.optJSONObject("endpoint")
                    ?.optJSONObject("browseEndpoint")?.optString("browseId")
                // A missing or empty browseId stops the work here, so the Observable reports an
                // error instead of running a browse with no id.
                if (browseId.isNullOrEmpty()) throw IOException("Could not resolve channel")
                // The query is rebuilt with the resolved id; the first query served only as a
                // source for its context.
                queryData = BrowseApiHelper.getChannelCommunityQuery(AppClient.WEB, browseId)
            }

            CommunityPostParser.parse(post("browse", queryData))
        }

    override fun continueChannelPostsObserve(continuation: String): Observable<CommunityPostPage> =
        RxHelper.fromCallable {
            CommunityPostParser.parse(
                post("browse", BrowseApiHelper.getContinuationQuery(AppClient.WEB, continuation))
            )
        }

    /**
     * The single action string is wrapped in an array. The response is ignored, and since
     * WebSession is called directly, there is no anonymous fallback.
     */
    override fun postActionObserve(action: String): Observable<Void?> =
        RxHelper.fromRunnable {
            val data = JSONObject().put("actions", JSONArray().put(action))
            WebSession.post("comment/perform_comment_action", data)
        }

    override fun getCommentsObserve(key: String): Observable<CommentGroup> =
        RxHelper.fromCallable { getPostComments(key) }

    override fun sendCommentObserve(key: String, text: String): Observable<CommentItem> =
        RxHelper.fromCallable { createPostComment(key, text) }

    override fun sendReplyObserve(parentId: String, text: String): Observable<CommentItem> =
        RxHelper.fromCallable { createPostReply(parentId, text) }

    /**
     * Comments on a community post or a video. `key` is `post:` + a comments continuation token,
     * `post:detail:` + the post's browse params, whose page is loaded first to find the token, or
     * `video:` + a video id, whose watch page is loaded first.
     */
    fun getPostComments(key: String): CommentGroup {
        val client = AppClient.WEB
        // Picks the continuation token. For example, "post:abc" gives the token "abc", while
        // "post:detail:P" first browses FEpost_detail with params "P" to find the token.
        val token = if (key.startsWith("post:detail:")) {
            // resolve the post page itself to find its comments token.
            val data = JSONObject(BrowseApiHelper.getContinuationQuery(client, "x"))
                .also { it.remove("continuation") }
                .put("browseId", "FEpost_detail")
                .put("params", key.removePrefix("post:detail:"))
            // The body borrows the context of a continuation query: the placeholder continuation
            // is removed, and browseId and params are added. If the page has no comments token,
            // the call throws.
            PostCommentsParser.commentsToken(post("browse", data.toString()))
                ?: throw IOException("No comments on this post")
        } else if (key.startsWith("video:")) {
            // The watch page's comments section holds the first token, as the post page's does.
            val data = JSONObject(BrowseApiHelper.getContinuationQuery(client, "x"))
                .also { it.remove("continuation") }
                .put("videoId", key.removePrefix("video:"))
            PostCommentsParser.commentsToken(post("next", data.toString()))
                ?: throw IOException("No comments on this video")
        } else key.removePrefix("post:")

        val video = key.startsWith("video:") || key in videoKeys
        val json = post(if (video) "next" else "browse", BrowseApiHelper.getContinuationQuery(client, token))
        // Only first keys cache create params, so a key with just the "post:" prefix never gets
        // an entry.
        if (key.startsWith("post:detail:") || key.startsWith("video:")) {
            PostCommentsParser.createParams(json)?.let { createParams[key] = it }
        }
        val group = PostCommentsParser.parse(json)
        // A video's later pages and replies go to the next endpoint as its first page does.
        if (video) {
            group.nextCommentsKey?.let { videoKeys.add(it) }
            group.comments.forEach { comment -> comment.nestedCommentsKey?.let { videoKeys.add(it) } }
        }
        return group
    }

    fun createPostComment(key: String, text: String): CommentItem {
        // On a cache miss, the comments are loaded so the cache gets filled. If the key still has
        // no entry, the method throws and posts nothing.
        val params = createParams[key]
            ?: getPostComments(key).let { createParams[key] ?: throw IOException("Sign in to YouTube to comment on posts") }
        val data = JSONObject().put("createCommentParams", params).put("commentText", text)
        val json = WebSession.post("comment/create_comment", data)
        return PostCommentsParser.created(json, text)
    }

    fun createPostReply(parentId: String, text: String): CommentItem {
        // Reply params exist only for parents that PostCommentsParser has recorded, so the
        // comments must be loaded before a reply can be sent.
        val params = PostCommentsParser.replyParams[parentId] ?: throw IOException("Reload the comments to reply")
        val data = JSONObject().put("createReplyParams", params).put("commentText", text)
        val json = WebSession.post("comment/create_comment_reply", data)
        return PostCommentsParser.created(json, text)
    }

    /** Create-comment params per post key, cached while loading the post's comments. */
    private val createParams = ConcurrentHashMap<String, String>()

    /** Keys of a video's later comment pages and replies, which the next endpoint answers. */
    private val videoKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Signed in: the session's call, falling back to the plain public call on failure. */
    private fun post(endpoint: String, query: String): JSONObject {
        // Any exception from the session call is swallowed and the public call is tried instead.
        // When signed out, the public call is made directly.
        if (WebSession.isSignedIn) {
            try { return WebSession.post(endpoint, JSONObject(query)) } catch (e: Exception) { /* fall back */ }
        }
        return postAnonymous(endpoint, query)
    }

    private fun postAnonymous(endpoint: String, query: String): JSONObject {
        val client = AppClient.WEB
        val request = Request.Builder()
            .url("https://www.youtube.com/youtubei/v1/$endpoint?prettyPrint=false")
            .post(query.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Origin", "https://www.youtube.com")
            .header("Referer", "https://www.youtube.com/")
            .header("X-Youtube-Client-Name", "1")
            .header("X-Youtube-Client-Version", client.clientVersion)
            .header("User-Agent", client.userAgent)
            .build()
        // A non-2xx status or a missing body throws IOException. The use block closes the response
        // in every case.
        http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Could not load posts: HTTP ${resp.code}")
            return JSONObject(resp.body?.string() ?: throw IOException("Empty posts response"))
        }
    }
}
