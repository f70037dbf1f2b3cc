package com.vallenex.android.backoffice.ai.models.messages;

import com.vallenex.android.backoffice.ai.models.AiAction;

import java.util.List;

/** A picture (SVG or image) of the companion's answer, loaded from its url; its id names the figure (-1: none). */
public class SVGChatMessage extends ChatMessage {
    private final String url;
    private final int id;

    public SVGChatMessage(boolean isClickable, String url, int id, List<AiAction> aiActionList) {
        super(isClickable, ChatMessageType.SVG, aiActionList);
        this.url = url;
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return String.valueOf(id);
    }
}
