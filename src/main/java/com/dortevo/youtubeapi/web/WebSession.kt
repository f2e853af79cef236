/*
 * Sends cookie-authenticated POSTs to YouTube's `youtubei/v1` endpoints and reads the signed-in
 * account from one of them. post gathers the locale and visitor data. postWithClient builds the
 * client context and holds the cookie store's lock for the whole exchange. executeSignedRequest
 * reads the `Cookie` header, derives `Authorization` through authorization and writes back every
 * `Set-Cookie`. parse maps status codes to WebSessionException kinds. The shared state is
 * cookieStore, authUser, onRejected and rejectedGl, all volatile; a 400 answer to a request
 * carrying `gl` records that region and retries once without it.
 */
package com.dortevo.youtubeapi.web

import com.dortevo.googlecommon.common.helpers.RetrofitOkHttpHelper
import com.dortevo.googlecommon.common.locale.LocaleManager
import com.dortevo.youtubeapi.app.AppService
import com.dortevo.youtubeapi.common.helpers.AppClient
import java.security.MessageDigest
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Authenticated `youtubei/v1` helper. It signs a request as the logged-in web account. There is no OAuth here:
 * the request carries the session cookies plus the `SAPISIDHASH` `Authorization` header derived from `SAPISID`.
 *
 * The functions block. Invalidation is signalled via the [WebSessionException.Kind.REJECTED]
 * exception kind.
 */
@Suppress("NAME_SHADOWING")
object WebSession {
    /**
     * Used four ways: as the base of the request URL, as the cookie lookup key "$ORIGIN/", as the
     * origin inside the hash input, and in the Origin, X-Origin and Referer headers.
     */
    private const val ORIGIN = "https://www.youtube.com"

    // A full endpoint path: lowercase snake case words joined by slashes, with no query, fragment,
    // colon or control chars.
    private val ENDPOINT_REGEX = Regex("[a-z_]+(?:/[a-z_]+)*")
    /**
     * Exactly two uppercase letters, so "US" is sent as `gl` while "us" or "USA" are dropped.
     */
    private val ISO_COUNTRY_REGEX = Regex("[A-Z]{2}")

    /** The cookie persistence. Unset means there are no cookies and the call fails as [WebSessionException.Kind.NOT_SIGNED_IN]. */
    @JvmStatic
    @Volatile
    var cookieStore: CookieStore? = null

    /** Account index, sent as `X-Goog-AuthUser`. */
    @JvmStatic
    @Volatile
    var authUser: Int = 0

    /** Called when YouTube rejects the cookies (401/403). */
    @JvmStatic
    @Volatile
    var onRejected: Runnable? = null

    // A region YouTube answered with HTTP 400; it isn't sent again.
    @Volatile
    internal var rejectedGl: String? = null

    /** True while a `Cookie` header carrying `SAPISID` is available; the `Authorization` can be signed. */
    @JvmStatic
    val isSignedIn: Boolean
        get() = authorization(cookieStore?.get("$ORIGIN/"), System.currentTimeMillis() / 1000L, ORIGIN) != null

    /** The logged-in account name, or null when it can't be read. [user] selects the account. */
    @JvmStatic
    @JvmOverloads
    fun accountName(user: Int = authUser): String? = account(user)?.name

    /**
     * Holds the name, never blank, and the URL of the account's last thumbnail, or null when none
     * is usable.
     */
    class WebAccount(@JvmField val name: String, @JvmField val photo: String?)

    /**
     * Any failure, including NOT_SIGNED_IN, REJECTED or an answer without the renderer, yields
     * null rather than an exception.
     */
    @JvmStatic
    @JvmOverloads
    fun account(user: Int = authUser): WebAccount? = try {
        /**
         * The body is empty apart from the `context` that postWithClient adds.
         */
        findAccount(post("account/account_menu", JSONObject(), user))
    } catch (_: Exception) {
        null
    }

    // Searches the JSON tree depth-first for the first `activeAccountHeaderRenderer`.
    private fun findAccount(value: Any?): WebAccount? = when {
        // An object holding the renderer decides the result itself; only objects without it are
        // searched further, key by key in iteration order.
        value is JSONObject -> {
            val renderer = value.optJSONObject("activeAccountHeaderRenderer")
            if (renderer == null) {
                value.keys().asSequence().firstNotNullOfOrNull { findAccount(value.opt(it)) }
            } else {
                (text(renderer.opt("accountName")) ?: text(renderer.opt("channelHandle")))
                    ?.let { name ->
                        val thumbnails = renderer.optJSONObject("accountPhoto")
                            ?.optJSONArray("thumbnails")
                        // Takes the last entry of the array. An empty array asks for index -1,
                        // which optJSONObject answers with null, so photo is null.
                        val photo = thumbnails
                            ?.optJSONObject(thumbnails.length() - 1)
                            ?.optString("url")
                            ?.takeIf { it.isNotBlank() }
                        // A renderer with neither name field gives null here, and the search goes
                        // on with the sibling values.
                        WebAccount(name, photo)
                    }
            }
        }
        // Array elements are tried in index order, and the first one that yields an account wins.
        value is JSONArray -> {
            (0 until value.length()).firstNotNullOfOrNull { findAccount(value.opt(it)) }
        }
        else -> null
    }

    /**
     * Reads a JSON text value that is either a plain string, a `simpleText` object or a `runs`
     * object, and returns null when the result is blank.
     */
    internal fun text(value: Any?): String? = when (value) {
        is String -> value.takeIf { it.isNotBlank() }
        is JSONObject -> {
            // optString gives "" when `simpleText` is missing, so an absent field falls through to
            // the runs.
            value.optString("simpleText").ifBlank {
                // Concatenates every run's text, so runs "a" and "b" give "ab"; an entry without
                // text adds nothing.
                value.optJSONArray("runs")?.let { runs ->
                    (0 until runs.length())
                        .joinToString("") { runs.optJSONObject(it)?.optString("text").orEmpty() }
                        .ifBlank { null }
                }
            }
        }

        else -> null
    }

    /**
     * Builds the `Authorization` header value from a raw `Cookie` header, or null when neither `SAPISID` nor
     * `__Secure-3PAPISID` is present. A pure function: only the [nowSeconds] Unix timestamp is supplied, so it is
     * directly testable. The 1P and 3P hashes are added when their cookies exist.
     */
    @JvmStatic
    fun authorization(cookieHeader: String?, nowSeconds: Long, origin: String): String? {
        // A null header parses to an empty map, so the function returns null; executeSignedRequest
        // relies on this to use cookie!! safely.
        val cookies = (cookieHeader ?: "")
            .split(';')
            .mapNotNull { pair ->
                val separator = pair.indexOf('=')
                // Splits at the first '=', so "a=b=c" gives key a and value "b=c". Pieces with no
                // '=' (index -1) or an empty name (index 0) are dropped, and toMap keeps the last
                // of any duplicate names.
                if (separator < 1) null else {
                    pair.substring(
                        0,
                        separator
                    ).trim() to pair.substring(separator + 1).trim()
                }
            }
            .toMap()

        // When SAPISID is absent, the 3P cookie signs the base token too, so the header then has
        // the same hash under both the SAPISIDHASH and SAPISID3PHASH prefixes.
        val sapisid = cookies["SAPISID"]?.takeIf { it.isNotEmpty() }
            ?: cookies["__Secure-3PAPISID"]?.takeIf { it.isNotEmpty() }
            ?: return null

        // The base token always comes first, then the 1P and 3P tokens in that order.
        val authorizations = buildList {
            add(authorizationToken(nowSeconds, origin, "SAPISIDHASH", sapisid))

            cookies["__Secure-1PAPISID"]
                ?.takeIf { it.isNotEmpty() }
                ?.let { add(authorizationToken(nowSeconds, origin, "SAPISID1PHASH", it)) }

            cookies["__Secure-3PAPISID"]
                ?.takeIf { it.isNotEmpty() }
                ?.let { add(authorizationToken(nowSeconds, origin, "SAPISID3PHASH", it)) }
        }

        // Tokens are separated by single spaces, e.g. "SAPISIDHASH 100_<hex> SAPISID1PHASH
        // 100_<hex>".
        return authorizations.joinToString(" ")
    }

    private fun authorizationToken(
        nowSeconds: Long,
        origin: String,
        prefix: String,
        cookie: String
    ): String {
        val digest = MessageDigest.getInstance("SHA-1")
        val bytes = digest.digest("$nowSeconds $cookie $origin".toByteArray(Charsets.UTF_8))
        // Masking with 0xFF keeps negative bytes as two digits, e.g. -1 becomes "ff".
        val first = bytes.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xFF) }
        return "$prefix ${nowSeconds}_$first"
    }

    /** Runs the request with a caller-supplied HTTP engine and clock, so tests can script YouTube's responses. */
    internal fun postWithClient(
        endpoint: String,
        body: JSONObject,
        user: Int = authUser,
        language: String,
        country: String?,
        visitor: String?,
        callFactory: Call.Factory,
        nowSeconds: () -> Long
    ): JSONObject {
        // Every failure leaves this function as a WebSessionException; other exceptions are
        // wrapped below.
        try {
            // A bad endpoint such as "a?b" fails here, before any network use, and surfaces as
            // FAILED.
            require(endpoint.matches(ENDPOINT_REGEX))
            val store = cookieStore
                ?: throw WebSessionException(
                    WebSessionException.Kind.NOT_SIGNED_IN,
                    "Sign in to YouTube to continue."
                )
            // Holding the lock across both attempts stores the first response's cookies before the
            // retry reads them, and runs calls sharing a store one at a time.
            synchronized(store) {
                val client = AppClient.WEB

                // Skip a malformed region or one YouTube already rejected.
                val preferredCountry = country.takeIf {
                    // Compared by value with the one region recorded as rejected; a new rejection
                    // replaces it.
                    it != null && it.matches(ISO_COUNTRY_REGEX) && it != rejectedGl
                }
                // `hl` is sent even when empty; post passes "" for a missing language.
                val context = JSONObject()
                    .put("clientName", "WEB")
                    .put("clientVersion", client.clientVersion)
                    .put("hl", language)
                    .apply { preferredCountry?.let { put("gl", it) } }
                if (!visitor.isNullOrEmpty()) {
                    context.put("visitorData", visitor)
                }

                // This writes `context` into the caller's body object, replacing any existing
                // value.
                body.put("context", JSONObject().put("client", context))
                val response = executeSignedRequest(
                    store,
                    endpoint,
                    body,
                    user,
                    client,
                    visitor,
                    callFactory,
                    nowSeconds
                )
                val geolocated = response.use { response ->
                    if (response.code == 400 && preferredCountry != null) rejectedGl = preferredCountry
                    // Only a 400 to a request that carried `gl` gives null and triggers the retry;
                    // any other status goes to parse, which throws for non-2xx codes.
                    if (response.code == 400 && preferredCountry != null) null
                    else response.parse()
                }
                return geolocated ?: run {
                    // Retry without the rejected region.
                    context.remove("gl")
                    // The context must be put again because the same body object is serialised
                    // afresh for the second request.
                    body.put("context", JSONObject().put("client", context))
                    // The retry is not retried: a second 400 reaches parse and becomes FAILED.
                    executeSignedRequest(
                        store,
                        endpoint,
                        body,
                        user,
                        client,
                        visitor,
                        callFactory,
                        nowSeconds
                    ).use { response -> response.parse() }
                }
            }
        } catch (e: WebSessionException) {
            if (e.kind == WebSessionException.Kind.REJECTED) {
                // runCatching swallows errors from the callback, so the caller still receives the
                // original REJECTED exception.
                runCatching { onRejected?.run() }
            }
            throw e
        } catch (_: Exception) {
            // Network errors, the require check and unparsable bodies all end here, and the
            // original cause is not attached.
            throw WebSessionException(WebSessionException.Kind.FAILED, "Could not reach YouTube.")
        }
    }

    /**
     * authUser is read at call time, so a change takes effect on the next call.
     */
    @JvmStatic
    fun post(endpoint: String, body: JSONObject) = post(endpoint, body, authUser)

    /** POSTs [body] to `youtubei/v1/<[endpoint]>` as the logged-in web client and returns the JSON. */
    @JvmStatic
    fun post(endpoint: String, body: JSONObject, user: Int): JSONObject {
        // A null language becomes "" and a null country just omits `gl`.
        val localeManager = LocaleManager.instance()
        // Catching Throwable lets the request go on without visitor data, and hence without
        // X-Goog-Visitor-Id, if AppService can't supply it.
        val visitor = try {
            AppService.instance().visitorData
        } catch (_: Throwable) {
            null
        }
        return postWithClient(
            endpoint, body, user,
            language = localeManager.language ?: "",
            country = localeManager.country,
            visitor = visitor,
            callFactory = RetrofitOkHttpHelper.getClient(),
            nowSeconds = { System.currentTimeMillis() / 1000L }
        )
    }

    private fun executeSignedRequest(
        store: CookieStore,
        endpoint: String,
        body: JSONObject,
        user: Int,
        client: AppClient,
        visitor: String?,
        callFactory: Call.Factory,
        nowSeconds: () -> Long
    ): Response {
        // The lookup key is always "$ORIGIN/", whatever the endpoint.
        val cookie = store["$ORIGIN/"]
        // The cookies are read again for every attempt, so a retry signs with the latest stored
        // values and a fresh timestamp.
        val authorization = authorization(cookie, nowSeconds(), ORIGIN)
            ?: throw WebSessionException(
            WebSessionException.Kind.NOT_SIGNED_IN,
            "Sign in to YouTube to continue."
        )

        val builder = Request.Builder()
            .url("$ORIGIN/youtubei/v1/$endpoint")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Cookie", cookie!!)
            .header("Authorization", authorization)
            .header("Origin", ORIGIN)
            .header("X-Origin", ORIGIN)
            .header("Referer", "$ORIGIN/")
            .header("X-Goog-AuthUser", user.toString())
            // "1" is the WEB client's numeric id.
            .header("X-Youtube-Client-Name", "1")
            .header("X-Youtube-Client-Version", client.clientVersion)
            .header("User-Agent", client.userAgent)
        // Visitor data goes both into the body context and into this header, and neither is sent
        // when it is null or empty.
        if (!visitor.isNullOrEmpty()) builder.header("X-Goog-Visitor-Id", visitor)
        // The caller must close the returned Response; postWithClient does so with use.
        return callFactory.newCall(builder.build()).execute().also { response ->
            // Stores the cookies of the whole redirect chain, oldest response first.
            generateSequence(response) { it.priorResponse }
                .toList()
                .asReversed()
                .forEach { prior ->
                    prior.headers("Set-Cookie")
                        .forEach { cookie -> store.put(prior.request.url.toString(), cookie) }
                }
        }
    }

    /**
     * Status decides first; only a 2xx body is parsed.
     */
    private fun Response.parse(): JSONObject {
        when (code) {
            // 401 and 403 are matched before the 2xx range check, so they report REJECTED rather
            // than FAILED.
            401, 403 -> throw WebSessionException(
                WebSessionException.Kind.REJECTED,
                "YouTube rejected the web sign-in."
            )

            !in 200..299 -> throw WebSessionException(
                WebSessionException.Kind.FAILED,
                "YouTube returned HTTP $code."
            )
        }
        // An empty or missing body parses as "", which org.json rejects, and postWithClient turns
        // that into FAILED.
        return JSONObject(body?.string().orEmpty())
    }
}
