package com.dortevo.youtubeapi.web

/**
 * Cookie persistence for the web session. [WebSession] reads the current `Cookie:` header for each request and
 * writes back any `Set-Cookie` the server returns.
 */
interface CookieStore {
    /** The `Cookie:` header to send for [url], or null when there is no session. */
    operator fun get(url: String): String?

    /** Merge a `Set-Cookie` header from a response to [url] into the store. */
    fun put(url: String, setCookie: String)
}
