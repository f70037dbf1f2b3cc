/*
 * A Leanback presenter that renders one chat entry per row. onCreateViewHolder inflates a
 * focusable row and wraps it in a ChatVH. bind inflates an AI or user message layout into the
 * row's parent_view and starts a dots animator for loading text and while an SVG loads; unbind
 * cancels that animator and empties the row. The shared AiChatManager is read only on focus
 * change, to decide whether the row's arrow shows.
 */
package com.vallenex.itvfusion.tv.yourtv.aicompanion;

import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.backoffice.ai.AiChatManager;
import com.vallenex.android.backoffice.ai.SvgLoader;
import com.vallenex.android.backoffice.ai.models.AiAction;
import com.vallenex.android.backoffice.ai.models.ChatItem;
import com.vallenex.android.backoffice.ai.models.messages.ChatMessage;
import com.vallenex.android.backoffice.ai.models.messages.SVGChatMessage;
import com.vallenex.android.backoffice.ai.models.messages.TextChatMessage;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.itvfusion.tv.yourtv.R;

public class ChatPresenter extends Presenter {

    private final AiChatManager chatManager;

    public ChatPresenter(AiChatManager chatManager) {
        this.chatManager = chatManager;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ai_companion_chat, parent, false);
        // Focusability lets the row take focus, which drives the ChatVH listener that tints the
        // row and shows the arrow.
        view.setFocusable(true);
        return new ChatVH(view, chatManager);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((ChatVH) viewHolder).bind((ChatItem) item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((ChatVH) viewHolder).unbind();
    }

    public static class ChatVH extends ViewHolder implements View.OnFocusChangeListener {
        private final LinearLayout parentView;
        private final AiChatManager chatManager;
        /**
         * Holds the dots animator started by the latest bind, so unbind can cancel it before the
         * row is reused.
         */
        private ValueAnimator animator;

        public ChatVH(View itemView, AiChatManager chatManager) {
            super(itemView);
            itemView.setOnFocusChangeListener(this);
            parentView = (LinearLayout) itemView.findViewById(R.id.parent_view);
            this.chatManager = chatManager;
        }

        public void bind(ChatItem item) {
            // A changed item (the answer that replaces the placeholder) is bound again without an
            // unbind, so the previous message and its dots go first.
            unbind();
            // onFocusChange reads the item's content id from this tag.
            view.setTag(item);
            ConstraintLayout messageView;
            if (item.getMessageOrigin().equals(ChatItem.ChatMessageOrigin.AI)) {
                messageView = (ConstraintLayout) LayoutInflater.from(view.getContext()).inflate(R.layout.ai_companion_ai_text_message, parentView, false);
                ImageView aiAvatarView = (ImageView) messageView.findViewById(R.id.ai_avatar);
                aiAvatarView.setVisibility(item.isShowAvatar() ? View.VISIBLE : View.GONE);
                TextView aiTextMessageView = (TextView) messageView.findViewById(R.id.ai_text_message);
                ImageView aiImageMessageView = (ImageView) messageView.findViewById(R.id.ai_image_message);
                // The image, SVG and list parts start hidden so that each branch shows only what
                // its message type needs. The image and list views stay hidden in every branch
                // here.
                aiImageMessageView.setVisibility(View.GONE);
                ImageView aiSVGMessageView = (ImageView) messageView.findViewById(R.id.ai_svg_message);
                aiSVGMessageView.setVisibility(View.GONE);
                LinearLayout aiListMessageView = (LinearLayout) messageView.findViewById(R.id.ai_list_message);
                aiListMessageView.setVisibility(View.GONE);

                if (item.getMessage().getMessageType().equals(ChatMessage.ChatMessageType.TEXT)) {
                    aiTextMessageView.setVisibility(View.VISIBLE);
                    // LOADING text gets animated dots instead of a plain setText, and the animator
                    // writes the text itself.
                    if (((TextChatMessage) item.getMessage()).getTextMessageType().equals(TextChatMessage.TextMessageType.LOADING)) {
                        animator = AiUtils.showLoading(aiTextMessageView, ((TextChatMessage) item.getMessage()).getTextMessage());
                        animator.start();
                    } else {
                        aiTextMessageView.setText(((TextChatMessage) item.getMessage()).getTextMessage());
                    }
                    // Only ERROR text gets the error background.
                    aiTextMessageView.setBackground(ResourcesCompat.getDrawable(view.getResources(), ((TextChatMessage) item.getMessage()).getTextMessageType().equals(TextChatMessage.TextMessageType.ERROR) ? R.drawable.ai_companion_text_background_error : R.drawable.ai_companion_text_background, null));
                } else if (item.getMessage().getMessageType().equals(ChatMessage.ChatMessageType.SVG)) {
                    aiTextMessageView.setVisibility(View.VISIBLE);
                    // This final local copy lets the loader callback cancel the animator of this
                    // particular bind, even after a later bind has replaced the field.
                    final ValueAnimator svgAnimator = AiUtils.showLoading(aiTextMessageView, view.getContext().getString(R.string.ai_companion_answering));
                    animator = svgAnimator;
                    animator.start();
                    SVGChatMessage message = (SVGChatMessage) item.getMessage();
                    String figureId = message.getId();
                    String url = message.getUrl();
                    UIUtils.loadSVG(aiSVGMessageView, url, figureId, new SvgLoader() {
                        @Override
                        public void onSvgLoaded(boolean loaded) {
                            // On success, the dots text is swapped for the SVG view. On failure,
                            // the text view stays and an error string replaces the dots, shown on
                            // the normal background rather than the error one.
                            if (svgAnimator.isRunning()) {
                                svgAnimator.cancel();
                            }
                            if (loaded) {
                                aiTextMessageView.setVisibility(View.GONE);
                                aiSVGMessageView.setVisibility(View.VISIBLE);
                            } else {
                                aiTextMessageView.setText(R.string.ai_companion_error_failed_to_load_image);
                                aiTextMessageView.setBackground(ResourcesCompat.getDrawable(view.getResources(), R.drawable.ai_companion_text_background, null));
                            }
                        }
                    });
                }
            } else {
                // A user entry is always cast to TextChatMessage, so a user entry of any other
                // message type fails here.
                messageView = (ConstraintLayout) LayoutInflater.from(view.getContext()).inflate(R.layout.ai_companion_user_text_message, parentView, false);
                ((ImageView) messageView.findViewById(R.id.user_avatar)).setImageResource(item.getIcon());
                ((TextView) messageView.findViewById(R.id.user_text_message)).setText(((TextChatMessage) item.getMessage()).getTextMessage());
            }
            // The message view is inflated unattached and added here. unbind removes it, at the
            // start of the next bind too, so a holder never stacks two messages.
            parentView.addView(messageView);
            // This runs for AI and user entries alike, on every bind, after the message view has
            // been added.
            for (AiAction action : item.getMessage().getAiActionList()) {
                if (action.hasServerContent()) {
                    action.promiseContent().poke();
                }
            }
        }

        /**
         * Also called from onUnbindViewHolder. Cancelling first stops the dots listener from
         * writing into a TextView that is about to be removed.
         */
        public void unbind() {
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            parentView.removeAllViews();
        }

        @Override
        public void onFocusChange(View view, boolean hasFocused) {
            View arrow = view.findViewById(R.id.arrow);
            if (arrow != null) {
                // The arrow shows only while the row is focused and only for entries of the
                // current content. This relies on bind having set the tag and on a non-null
                // current content id.
                arrow.setVisibility(hasFocused && chatManager.getCurrentContentId().equals(((ChatItem) view.getTag()).getContentId()) ? View.VISIBLE : View.GONE);
            }
            if (hasFocused) {
                // Alpha 102 of 255 gives a 40% accent tint. Losing focus sets a transparent
                // color with full alpha again.
                view.setBackgroundColor(view.getResources().getColor(R.color.accent));
                view.getBackground().setAlpha(102);
            } else {
                view.setBackgroundColor(view.getResources().getColor(android.R.color.transparent));
                view.getBackground().setAlpha(255);
            }
        }
    }
}
