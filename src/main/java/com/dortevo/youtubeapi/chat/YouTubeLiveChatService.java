/*
 * Live chat of a live video: finds the chat's key in the watch page ("next" answer), reads the chat
 * as a stream by asking "live_chat/get_live_chat" with each answer's continuation after the wait
 * the answer names, and sends a message through LiveChatMessageSender. Each opened chat is its own
 * polling loop that ends when its subscriber disposes; the object itself is stateless.
 */
package com.dortevo.youtubeapi.chat;

import com.dortevo.mediaserviceinterfaces.LiveChatService;
import com.dortevo.mediaserviceinterfaces.data.ChatItem;
import com.dortevo.mediaserviceinterfaces.data.LiveChatMessageResult;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.youtubeapi.chat.gen.AddChatItemAction;
import com.dortevo.youtubeapi.chat.gen.LiveChatAction;
import com.dortevo.youtubeapi.chat.gen.LiveChatTextMessageRendererItem;
import com.dortevo.youtubeapi.chat.impl.ChatItemImpl;
import com.dortevo.youtubeapi.common.helpers.ApiHelper;
import com.dortevo.youtubeapi.common.helpers.AppClient;
import com.dortevo.youtubeapi.common.helpers.PostDataHelper;
import com.dortevo.youtubeapi.service.YouTubeMediaItemService;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class YouTubeLiveChatService implements LiveChatService {
    private static final YouTubeLiveChatService sInstance = new YouTubeLiveChatService();
    private static final long MIN_WAIT_MS = 1000;
    private static final long DEFAULT_WAIT_MS = 5000;
    private final Gson mGson = new Gson();

    private YouTubeLiveChatService() {
    }

    public static YouTubeLiveChatService instance() {
        return sInstance;
    }

    /**
     * The key of the video's live chat, or null when the video has none.
     */
    public String getChatKey(String videoId) throws Exception {
        JSONObject answer = ApiHelper.post(AppClient.WEB, "next",
                PostDataHelper.createQuery(AppClient.WEB, new JSONObject().put("videoId", videoId)));
        JSONObject results = answer.optJSONObject("contents") != null
                ? answer.optJSONObject("contents").optJSONObject("twoColumnWatchNextResults") : null;
        JSONObject chat = results != null && results.optJSONObject("conversationBar") != null
                ? results.optJSONObject("conversationBar").optJSONObject("liveChatRenderer") : null;
        JSONArray continuations = chat != null ? chat.optJSONArray("continuations") : null;
        JSONObject first = continuations != null ? continuations.optJSONObject(0) : null;
        JSONObject reload = first != null ? first.optJSONObject("reloadContinuationData") : null;
        return reload != null ? reload.optString("continuation", null) : null;
    }

    /**
     * Every message of the chat as it comes, from the given chat key on; the stream runs until
     * disposed or until the chat gives no further continuation.
     */
    @Override
    public Observable<ChatItem> openLiveChatObserve(String chatKey) {
        return Observable.create(emitter -> {
            String key = LiveChatApiParams.INSTANCE.allMessages(chatKey);
            while (key != null && !emitter.isDisposed()) {
                JSONObject answer = ApiHelper.post(AppClient.TV, "live_chat/get_live_chat",
                        LiveChatApiParams.INSTANCE.getLiveChatQuery(key));
                JSONObject chat = answer.optJSONObject("continuationContents") != null
                        ? answer.optJSONObject("continuationContents").optJSONObject("liveChatContinuation") : null;
                if (chat == null) {
                    break;
                }
                for (ChatItem item : items(chat.optJSONArray("actions"))) {
                    emitter.onNext(item);
                }
                long[] wait = {DEFAULT_WAIT_MS};
                key = next(chat.optJSONArray("continuations"), wait);
                if (key != null && !emitter.isDisposed()) {
                    Thread.sleep(Math.max(MIN_WAIT_MS, wait[0]));
                }
            }
            emitter.onComplete();
        });
    }

    /**
     * Sends the text to the chat of the live video the URL names (its "v" parameter); the channel
     * comes from the video's player answer. YouTube gives the message its own client id.
     */
    @Override
    public Observable<LiveChatMessageResult> sendLiveChatMessageObserve(String sendUrl, String text, String clientMessageId) {
        return RxHelper.fromCallable(() -> {
            String videoId = android.net.Uri.parse(sendUrl).getQueryParameter("v");
            if (videoId == null) {
                throw new IOException("No video in " + sendUrl);
            }
            String channelId = YouTubeMediaItemService.instance().getFormatInfo(videoId).getChannelId();
            if (channelId == null) {
                throw new IOException("No channel for " + videoId);
            }
            return LiveChatMessageSender.send(videoId, channelId, text);
        });
    }

    private List<ChatItem> items(JSONArray actions) {
        List<ChatItem> items = new ArrayList<>();
        for (int i = 0; actions != null && i < actions.length(); i++) {
            JSONObject add = actions.optJSONObject(i) != null ? actions.optJSONObject(i).optJSONObject("addChatItemAction") : null;
            JSONObject item = add != null ? add.optJSONObject("item") : null;
            if (item != null && item.has("liveChatTextMessageRenderer")) {
                LiveChatTextMessageRendererItem renderer = mGson.fromJson(item.toString(), LiveChatTextMessageRendererItem.class);
                items.add(new ChatItemImpl(new LiveChatAction(actions.optJSONObject(i).opt("clickTrackingParams"),
                        new AddChatItemAction(renderer))));
            }
        }
        return items;
    }

    private static String next(JSONArray continuations, long[] wait) {
        JSONObject first = continuations != null ? continuations.optJSONObject(0) : null;
        if (first == null) {
            return null;
        }
        for (String kind : new String[] {"invalidationContinuationData", "timedContinuationData", "reloadContinuationData"}) {
            JSONObject data = first.optJSONObject(kind);
            if (data != null && data.has("continuation")) {
                wait[0] = data.optLong("timeoutMs", DEFAULT_WAIT_MS);
                return data.optString("continuation");
            }
        }
        return null;
    }
}
