/*
 * Static helpers for the AI companion screen, in three groups. The spatial helpers scan the
 * siblings of a view and pick a neighbour above it, below it or to its left. showLoading builds a
 * dots animator for a TextView that the caller must start and cancel. The bundle builders all
 * start from getContentInfo, which takes the content id and type from the AiChatManager and the
 * title and position from the activity's playback fragment, and then add prompt, message and
 * action fields as strings. getFirstAction and getFirstAdAction split an action list into its
 * first non-AD entry and its first AD entry.
 */
package com.vallenex.itvfusion.tv.yourtv.aicompanion;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallenex.android.backoffice.ai.AiChatManager;
import com.vallenex.android.backoffice.ai.models.AiAction;
import com.vallenex.android.backoffice.ai.models.ChatItem;
import com.vallenex.android.backoffice.ai.models.Prompt;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

import java.util.List;

public class AiUtils {

    /**
     * @param currentView The current View
     * @return Find the closest View that is under the given view or null if no such View found
     **/
    public static View findClosestViewBelow(View currentView) {
        // Only siblings under the same parent are candidates, and a detached view returns null.
        // getTop, getLeft and the other bounds are relative to that parent, so all comparisons use
        // one coordinate system.
        ViewGroup parent = (ViewGroup) currentView.getParent();
        if (parent == null) {
            return null;
        }

        int currentBottom = currentView.getBottom();
        int currentCenterX = currentView.getLeft() + (currentView.getWidth() / 2);
        // Starting at Integer.MAX_VALUE means the first qualifying child always wins. The
        // comparison is strict, so on a tie the earlier child is kept.
        int closestDistanceX = Integer.MAX_VALUE;
        View nearestNeighbor = null;
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View otherView = parent.getChildAt(i);
            int otherTop = otherView.getTop();
            // A candidate must start inside a band one candidate-height deep just under this view.
            // With a current bottom of 100 and a candidate 50 high, the candidate's top must lie
            // in 100 to 149, so views further down the column are skipped.
            int otherHeight = otherView.getHeight();
            // Check if the other view is below the current view
            if (otherTop >= currentBottom && otherTop < currentBottom + otherHeight) {
                // Calculate the horizontal distance between the current view and the other one
                int otherCenterX = otherView.getLeft() + (otherView.getWidth() / 2);
                // Only horizontal centres are compared. A centre at 120 against candidates centred
                // at 100 and 150 gives distances of 20 and 30, so the first candidate is picked.
                int distanceX = Math.abs(currentCenterX - otherCenterX);
                // Update nearest neighbor and its distance
                if (distanceX < closestDistanceX) {
                    closestDistanceX = distanceX;
                    nearestNeighbor = otherView;
                }
            }
        }

        return nearestNeighbor;
    }

    /**
     * @param currentView The current View
     * @return Find the closest View that is above the given view or null if no such View found
     **/
    public static View findClosestViewAbove(View currentView) {
        ViewGroup parent = (ViewGroup) currentView.getParent();
        if (parent == null) {
            return null;
        }

        int currentTop = currentView.getTop();
        int currentCenterX = currentView.getLeft() + (currentView.getWidth() / 2);
        int closestDistanceX = Integer.MAX_VALUE;
        View nearestNeighbor = null;
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View otherView = parent.getChildAt(i);
            // This mirrors the below case. With a current top of 200 and a candidate 50 high, the
            // candidate's bottom must lie in 151 to 200.
            int otherBottom = otherView.getBottom();
            // Check if the other view is above the current view
            if (otherBottom <= currentTop && otherBottom > currentTop - otherView.getHeight()) {
                // Calculate the horizontal distance between the current view and the other one
                int otherCenterX = otherView.getLeft() + (otherView.getWidth() / 2);
                int distanceX = Math.abs(currentCenterX - otherCenterX);
                // Update nearest neighbor and its distance
                if (distanceX < closestDistanceX) {
                    closestDistanceX = distanceX;
                    nearestNeighbor = otherView;
                }
            }
        }

        return nearestNeighbor;
    }

    /**
     * @param currentView The current View
     * @return Find the closest View that is on the left side of the given view or null if no such View found
     **/
    public static View findClosestViewLeft(View currentView) {
        ViewGroup parent = (ViewGroup) currentView.getParent();
        if (parent == null) {
            return null;
        }

        // Here only children with exactly the same top and bottom count, and no distance is
        // compared. Each match overwrites the previous one, so the result is the last matching
        // child in child order.
        int currentTop = currentView.getTop();
        int currentBottom = currentView.getBottom();
        int currentLeft = currentView.getLeft();
        View nearestNeighbor = null;
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View otherView = parent.getChildAt(i);
            int otherTop = otherView.getTop();
            int otherBottom = otherView.getBottom();
            if (otherBottom == currentBottom && otherTop == currentTop &&
                    otherView.getLeft() < currentLeft) {
                nearestNeighbor = otherView;
            }
        }

        return nearestNeighbor;
    }

    /**
     * Appends three dots to the text and moves the same transparent span on each update to hide
     * the dots from index textLength + value onward. So value 0 hides three dots, 1 hides two and
     * 2 hides one, and the dots appear one by one. The final value 4 is skipped because its start
     * would pass the end. With 60 repeats of one second, the cycle runs about a minute unless it
     * is cancelled.
     */
    public static ValueAnimator showLoading(TextView view, String text) {
        int textLength = text.length();
        SpannableString spannableString = new SpannableString(text + "...");
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.TRANSPARENT);
        ValueAnimator animator = ValueAnimator.ofInt(0, 4);
        animator.setRepeatCount(60);
        animator.setDuration(1000);
        animator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            if (value < 4) {
                spannableString.setSpan(colorSpan, value + textLength, textLength + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                view.setText(spannableString);
            }
        });
        return animator;
    }

    /**
     * A requestResult of -1 leaves error_code out, and a null chatItem leaves container_source
     * out. promptPos is always stored as index_in_the_container, and it is also stored as
     * container_in_order only when isInOrderInView is true. prompt and its type must be non-null.
     */
    public static Bundle getPromptBundle(Prompt prompt, ChatItem chatItem, int requestResult, int promptPos, AiChatManager chatManager, long duration, Activity activity, boolean isInOrderInView) {
        Bundle bundle = getContentInfo(chatManager, activity);
        bundle.putString("id", prompt.getId());
        bundle.putString("container_name", prompt.getName());
        bundle.putString("uri", prompt.getUri());
        bundle.putString("type", prompt.getType().toString());
        bundle.putString("duration", String.valueOf(duration));
        if (chatItem != null) {
            bundle.putString("container_source", chatItem.getMessage().getMessageType().toString());
        }
        if (requestResult != -1) {
            bundle.putString("error_code", String.valueOf(requestResult));
        }
        if (isInOrderInView) {
            bundle.putString("container_in_order", String.valueOf(promptPos));
        }
        bundle.putString("index_in_the_container", String.valueOf(promptPos));
        return bundle;
    }

    /**
     * Either the non-AD action or the AD action may be absent, and its keys are then left out. A
     * PLAY action's target is its content, while any other type's target is its URI. Unlike
     * getPromptBundle, the message type goes under type and the prompt type under
     * container_source, and chatItem must be non-null.
     */
    public static Bundle getAiActionBundle(Prompt prompt, List<AiAction> actions, ChatItem chatItem, AiChatManager chatManager, Activity activity) {
        Bundle bundle = getContentInfo(chatManager, activity);
        AiAction action = getFirstAction(actions);
        AiAction adAction = getFirstAdAction(actions);
        if (action != null) {
            bundle.putString("action", action.getType().toString());
            bundle.putString("action_target", action.getType().equals(AiAction.ActionType.PLAY) ? action.getContent() : action.getUri());
            bundle.putString("container_content_info", action.getTrackId());
        }
        if (adAction != null) {
            bundle.putString("url", adAction.getUri());
        }
        bundle.putString("type", chatItem.getMessage().getMessageType().toString());
        bundle.putString("container_source", prompt.getType().toString());

        return bundle;
    }

    /**
     * activity must be a SingleActivity or null; any other type fails the cast. A null activity
     * gives a null content_name and a content_position of "-1".
     */
    private static Bundle getContentInfo(AiChatManager chatManager, Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putString("content_id", chatManager.getCurrentContentId());
        bundle.putString("content_type", chatManager.getContentType());
        bundle.putString("content_name", getCurrentPlayableName((SingleActivity) activity));
        bundle.putString("content_position", String.valueOf(getCurrentPlayablePosition((SingleActivity) activity)));
        return bundle;
    }

    public static Bundle getAiInteractionBundle(String actionTarget, String action) {
        Bundle bundle = new Bundle();
        bundle.putString("action_target", actionTarget);
        bundle.putString("action", action);
        return bundle;
    }

    /**
     * -1 means there is no activity or no playback fragment.
     */
    private static int getCurrentPlayablePosition(SingleActivity activity) {
        return (activity != null && activity.getPlaybackFragment() != null) ?
                activity.getPlaybackFragment().getCurrentPosition() : -1;
    }

    public static String getCurrentPlayableName(SingleActivity activity) {
        return (activity != null && activity.getPlaybackFragment() != null) ?
                activity.getPlaybackFragment().getCurrentPlayback().getTitle() : null;
    }

    /**
     * Returns the index of the first direct child that itself holds focus; focus on a deeper
     * descendant does not count. With no focused child, or a null group, position is returned as
     * the fallback.
     */
    public static int findSelectedChild(ViewGroup group, int position) {
        if (group != null) {
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = group.getChildAt(i);
                if (child.isFocused()) {
                    return i;
                }
            }
        }
        return position;
    }

    /**
     * A URI starting with "<" has everything up to and including the first ">" dropped, so
     * "<x>Hello" gives "Hello". If there is no ">", indexOf gives -1, substring(0) runs, and the
     * whole URI is returned.
     */
    public static String getChatMessage(Prompt prompt) {
        if (prompt.getUri().startsWith("<")) {
            return prompt.getUri().substring(prompt.getUri().indexOf(">") + 1);
        }
        return prompt.getUri();
    }

    /**
     * Together with getFirstAction, this splits a list by the AD type and returns the earliest
     * entry of each kind. Both return null for an empty list or when nothing matches, and both
     * need a non-null list.
     */
    public static AiAction getFirstAdAction(List<AiAction> actions) {
        for (AiAction action : actions) {
            if (action.getType().equals(AiAction.ActionType.AD)) {
                return action;
            }
        }

        return null;
    }

    public static AiAction getFirstAction(List<AiAction> actions) {
        for (AiAction action : actions) {
            if (!action.getType().equals(AiAction.ActionType.AD)) {
                return action;
            }
        }
        return null;
    }
}
