/*
 * Declares the service for video comments. The app calls none of its members yet.
 */
package com.dortevo.mediaserviceinterfaces;

public interface CommentsService {
}
