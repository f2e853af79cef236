/*
 * Declares the service for user-made channel groups. The app calls none of its members yet.
 */
package com.dortevo.mediaserviceinterfaces;

public interface ChannelGroupService {
}
