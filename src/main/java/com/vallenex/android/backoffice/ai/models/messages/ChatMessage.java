/*
 * Abstract base for chat message payloads. It holds whether the message is clickable, a type tag
 * supplied by the subclass, and the AI actions attached to the message, all fixed at construction.
 */
package com.vallenex.android.backoffice.ai.models.messages;

import com.vallenex.android.backoffice.ai.models.AiAction;

import java.util.List;

public abstract class ChatMessage {

    private final boolean isClickable;
    private final ChatMessageType messageType;
    private final List<AiAction> aiActionList;

    /**
     * The list is stored as given, without copying, and getAiActionList returns that same
     * instance.
     */
    public ChatMessage(boolean isClickable, ChatMessageType messageType, List<AiAction> aiActionList) {
        this.isClickable = isClickable;
        this.messageType = messageType;
        this.aiActionList = aiActionList;
    }

    public boolean isClickable() { return isClickable; }
    public ChatMessageType getMessageType() { return messageType; }
    public List<AiAction> getAiActionList() { return aiActionList; }

    public enum ChatMessageType { TEXT, SVG }
}
