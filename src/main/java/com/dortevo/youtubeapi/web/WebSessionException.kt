/*
 * Defines the IOException thrown by the web session, with a kind that tells whether to ask for a
 * new sign-in or just report a failed request.
 */
package com.dortevo.youtubeapi.web

import java.io.IOException

/**
 * A web-session failure. The [kind] lets the caller react instead of just showing a message: on
 * [Kind.REJECTED] the session is gone (the user must sign in again) and on [Kind.FAILED] the request
 * just didn't succeed.
 */
class WebSessionException(
    val kind: Kind,
    message: String,
) : IOException(message) {
    /**
     * Three kinds only; callers branch on the kind, not on the message.
     */
    enum class Kind {
        /** No cookies are stored: the user isn't signed in to the web client. */
        NOT_SIGNED_IN,

        /** YouTube rejected the cookies (401/403): the session is invalid or expired. */
        REJECTED,

        /** Network error or a non-2xx response. The session may still be valid. */
        FAILED,
    }
}
