/*
 * Represents one entry in a chat list: who sent it, an optional drawable icon, the message
 * payload, a content id and whether to show an avatar. The origin, icon, message, content id and
 * avatar flag are fixed at construction. The prompt and analytic depth are set afterwards through
 * setters.
 */
package com.vallenex.android.backoffice.ai.models;

import androidx.annotation.DrawableRes;

import com.vallenex.android.backoffice.ai.models.messages.ChatMessage;

public class ChatItem {
    private final ChatMessageOrigin messageOrigin;
    private final int icon;
    private final ChatMessage message;
    private final String contentId;
    private final boolean showAvatar;
    private Prompt prompt;
    /**
     * -1 means no depth has been assigned yet; setAnalyticDepth replaces it.
     */
    private int analyticDepth = -1;

    public ChatItem(ChatMessageOrigin messageOrigin, @DrawableRes int icon, ChatMessage message, String contentId, boolean showAvatar) {
        this.messageOrigin = messageOrigin;
        this.icon = icon;
        this.message = message;
        this.contentId = contentId;
        this.showAvatar = showAvatar;
    }

    public ChatItem(ChatMessageOrigin messageOrigin, ChatMessage message, String contentId, boolean showAvatar) {
        // Stores -1 as the icon, which is not a drawable resource id, for entries built without an
        // icon.
        this(messageOrigin, -1, message, contentId, showAvatar);
    }

    public ChatMessageOrigin getMessageOrigin() {
        return messageOrigin;
    }

    @DrawableRes
    public int getIcon() {
        return icon;
    }

    public ChatMessage getMessage() {
        return message;
    }

    public void setPrompt(Prompt prompt) {
        this.prompt = prompt;
    }

    public Prompt getPrompt() {
        return prompt;
    }

    public String getContentId() {
        return contentId;
    }

    public int getAnalyticDepth() { return analyticDepth; }

    public boolean isShowAvatar() {
        return showAvatar;
    }

    public void setAnalyticDepth(int analyticDepth) {
        this.analyticDepth = analyticDepth;
    }

    public enum ChatMessageOrigin {
        USER, AI
    }
}
