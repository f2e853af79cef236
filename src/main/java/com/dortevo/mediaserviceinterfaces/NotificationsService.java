/*
 * Declares the service for the account's notification inbox. The app reads the inbox through WebSession directly, so no members are declared yet.
 */
package com.dortevo.mediaserviceinterfaces;

public interface NotificationsService {
}
