/*
 * Declares the service for pairing with and being driven by a remote screen. The app calls none of its members yet.
 */
package com.dortevo.mediaserviceinterfaces;

public interface RemoteControlService {
}
