/*
 * Declares live chat access: opening a chat URL gives a stream of ChatItem values, and sending
 * text gives a LiveChatMessageResult holding the posted item or an error.
 */
package com.dortevo.mediaserviceinterfaces;

import com.dortevo.mediaserviceinterfaces.data.ChatItem;
import com.dortevo.mediaserviceinterfaces.data.LiveChatMessageResult;

import io.reactivex.rxjava3.core.Observable;

/**
 * Live chat services.
 */
public interface LiveChatService {
    Observable<ChatItem> openLiveChatObserve(String liveChatUrl);
    Observable<LiveChatMessageResult> sendLiveChatMessageObserve(String sendUrl, String text, String clientMessageId);
}
