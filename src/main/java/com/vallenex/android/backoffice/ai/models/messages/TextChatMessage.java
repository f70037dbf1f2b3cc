/*
 * Text payload for a chat message: carries the text and marks whether it is a normal message, an
 * error or a loading placeholder.
 */
package com.vallenex.android.backoffice.ai.models.messages;

import com.vallenex.android.backoffice.ai.models.AiAction;

import java.util.List;

public class TextChatMessage extends ChatMessage {

    private final String textMessage;
    private final TextMessageType textMessageType;


    public TextChatMessage(boolean isClickable, String textMessage, TextMessageType textMessageType, List<AiAction> aiActionList) {
        // The base type is always TEXT here, so code that switches on getMessageType can treat it
        // as this class.
        super(isClickable, ChatMessageType.TEXT, aiActionList);
        this.textMessage = textMessage;
        this.textMessageType = textMessageType;
    }

    public String getTextMessage() { return textMessage; }
    public TextMessageType getTextMessageType() { return textMessageType; }

    public enum TextMessageType {
        MESSAGE, ERROR, LOADING
    }
}
