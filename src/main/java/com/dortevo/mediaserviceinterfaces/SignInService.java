/*
 * Declares the account state the app asks of the library: whether a signed-in session is
 * available. Implementations read shared session state and keep none of their own.
 */
package com.dortevo.mediaserviceinterfaces;

public interface SignInService {
    boolean isSigned();
}
