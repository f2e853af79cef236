/*
 * Declares the service for casting to another screen. ServiceManager offers none by default.
 */
package com.dortevo.mediaserviceinterfaces;

public interface CastSenderService {
}
