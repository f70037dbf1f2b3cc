/*
 * Styles leanback guided action rows using a custom item layout that adds a toggle switch, an
 * input label and an inner container, and reads extra per-action settings from CustomGuidedAction:
 * switch state, edit hint, input filters, check mark drawable, IME option and unfocused background
 * color. onCreateView loads the resources and font sizes that binding and recoloring use later, so
 * it must run before any row is bound. Focus and press callbacks recolor title and check mark,
 * move the caret to the end of editable titles, and flip toggle switches. The first time an
 * editable action gains focus, opening its edit mode is scheduled on a main-thread handler, and
 * onDestroyView clears anything still pending.
 */
package com.vallenex.itvfusion.tv.yourtv.common;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.itvfusion.tv.yourtv.R;

public class CustomGuidedActionsStylist extends GuidedActionsStylist {

    /**
     * Set by the first focused editable action and never reset here, so the automatic edit-mode
     * opening is attempted at most once per stylist.
     */
    private boolean editActionOpened = false;
    /**
     * Filled in onCreateView; setTextColor dereferences it, so binding before onCreateView would
     * fail.
     */
    private Resources res;
    private float multiLineTitleFontSize;
    private float singleLineTitleFontSize;
    /**
     * Consumed by the first focused editable action; because editActionOpened is also set then, a
     * true value suppresses automatic opening for this stylist entirely.
     */
    private boolean disableFirstEditActionOpened;
    /**
     * Bound to the main looper so the delayed openInEditMode runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final boolean autoPopSoftKeyboard =  ItvFusionApp.getInstance().getResources().getBoolean(R.bool.auto_pop_keyboard_for_guided_actions);

    public CustomGuidedActionsStylist() {
        // By default the back key does not collapse an expanded sub-action list.
        setBackKeyToCollapseSubActions(false);
    }

    public CustomGuidedActionsStylist(boolean backKeyToCollapseSub) {
        setBackKeyToCollapseSubActions(backKeyToCollapseSub);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(onProvideItemLayoutId(), parent, false);
        // Always builds this class's ViewHolder, which the casts in binding and press handling
        // rely on; the flag marks rows created inside the sub-actions grid.
        return new ViewHolder(v, parent == getSubActionsGridView());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        res = inflater.getContext().getResources();
        multiLineTitleFontSize = res.getDimension(R.dimen.lb_guidedactions_item_title_font_size_multiline);
        singleLineTitleFontSize = res.getDimension(R.dimen.lb_guidedactions_item_title_font_size);
        return super.onCreateView(inflater, container);
    }

    @Override
    public void onBindViewHolder(GuidedActionsStylist.ViewHolder viewHolder, GuidedAction action) {
        // Filters left over from a recycled row would also apply to the new title set by the base
        // bind, so they are cleared before it.
        viewHolder.getEditableTitleView().setFilters(new InputFilter[0]);
        super.onBindViewHolder(viewHolder, action);
        boolean isToggle = false;
        CharSequence inputLabel = null;
        int hint = 0;
        InputFilter[] filters = null;

        // Plain GuidedActions keep the defaults: no switch, no hint, no label and no extra
        // filters.
        if (action instanceof CustomGuidedAction) {
            CustomGuidedAction customGuidedAction = (CustomGuidedAction) action;
            isToggle = customGuidedAction.isToggleButton();
            hint = customGuidedAction.getEditTextHint();
            inputLabel = customGuidedAction.getInputLabelText();
            filters = customGuidedAction.getEditTextFilters();
        }

        ViewHolder holder = (ViewHolder) viewHolder;
        // The checked state is set even when the switch is hidden, so it stays in step with the
        // action.
        holder.mSwitchView.setVisibility(isToggle ? View.VISIBLE : View.GONE);
        holder.mSwitchView.setChecked(action.isChecked());

        if(action.isEditable()) {
            if(hint != 0) {
                holder.getEditableTitleView().setHint(hint);
            }

            if(filters != null) {
                holder.getEditableTitleView().setFilters(filters);
            }
        }
        else {
            // Clears a hint a recycled row may have kept from an earlier editable action.
            holder.getEditableTitleView().setHint("");
        }

        if(holder.getTitleView() != null) {
            if (!action.isEnabled()) {
                // Disabled actions get their whole title wrapped in a bold span, replacing the
                // plain text set by the base bind.
                SpannableStringBuilder spannable = new SpannableStringBuilder();
                spannable.append(action.getTitle());
                spannable.setSpan(new StyleSpan(Typeface.BOLD),
                        0, action.getTitle().length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                holder.getTitleView().setText(spannable);
            }

            // getDimension returns pixels, hence the pixel unit here.
            holder.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_PX, action.hasMultilineDescription() ?
                    multiLineTitleFontSize : singleLineTitleFontSize);

            // Only for numeric or text password variants does the title view take the action's
            // input type, so the value is shown masked.
            if (action.isPINVariant(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                    || action.isPINVariant(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                holder.getTitleView().setInputType(action.getInputType());
            }
        }

        holder.mInputLabel.setText(inputLabel);
        // A null or empty label hides the label view instead of leaving blank space.
        holder.mInputLabel.setVisibility(TextUtils.isEmpty(inputLabel)? View.GONE : View.VISIBLE);
        // Recycled rows take the colors for their current focus state.
        setTextColor(holder, holder.itemView.isFocused());
    }

    @Override
    public void onBindCheckMarkView(GuidedActionsStylist.ViewHolder vh, GuidedAction action) {
        super.onBindCheckMarkView(vh, action);

        if (action instanceof CustomGuidedAction) {
            CustomGuidedAction customGuidedAction = (CustomGuidedAction) action;
            Drawable customCheckMark = customGuidedAction.getCustomCheckMark();
            // Without a custom drawable the check mark set by the base bind stays.
            if (customCheckMark != null) {
                vh.getCheckmarkView().setImageDrawable(customCheckMark);
            }
        }
    }

    @Override
    public void onAnimateItemFocused(GuidedActionsStylist.ViewHolder viewHolder, boolean focused) {
        super.onAnimateItemFocused(viewHolder, focused);

        setSelection(viewHolder);

        GuidedAction guidedAction = viewHolder.getAction();
        // For example, with disableFirstEditActionOpened true, the first focus sets
        // editActionOpened and clears the flag without posting, so no later focus opens edit mode
        // either; with autoPopSoftKeyboard false the flag is still set.
        if(!editActionOpened && guidedAction.isEditable() && focused) {
            editActionOpened = true;
            if(autoPopSoftKeyboard) {
                if (!disableFirstEditActionOpened) {
                    // Opens edit mode 800 ms after focus; the posted runnable is removed in
                    // onDestroyView if still pending.
                    handler.postDelayed(
                            () -> openInEditMode(guidedAction),
                            800
                    );
                } else {
                    disableFirstEditActionOpened = false;
                }
            }
        }

        setTextColor(viewHolder, focused);
        // Redraws the check mark so the new color filter shows.
        viewHolder.getCheckmarkView().invalidate();
    }

    @Override
    public void onAnimateItemPressed(GuidedActionsStylist.ViewHolder viewHolder, boolean pressed) {
        // On release, toggle actions flip their switch and store the new switch state as the
        // action's checked state; on press the caret is moved instead.
        if(!pressed) {
            if(viewHolder.getAction() instanceof CustomGuidedAction) {
                ViewHolder holder = (ViewHolder) viewHolder;
                CustomGuidedAction customGuidedAction = (CustomGuidedAction) holder.getAction();
                if(customGuidedAction.isToggleButton()) {
                    holder.mSwitchView.toggle();
                    customGuidedAction.setChecked(holder.mSwitchView.isChecked());
                }
            }
        } else {
            setSelection(viewHolder);
        }
    }

    /**
     * Adds the switch, input label and inner container found in the item layout.
     */
    public static class ViewHolder extends GuidedActionsStylist.ViewHolder {
        private final Switch mSwitchView;
        private final TextView mInputLabel;
        private final View innerContainer;

        public ViewHolder(View v) {
            this(v, false);
        }

        public ViewHolder(View v, boolean isSubAction) {
            super(v, isSubAction);
            mSwitchView = v.findViewById(R.id.guidedactions_switch);
            mInputLabel = v.findViewById(R.id.input_label);
            innerContainer = v.findViewById(R.id.guidedactions_inner_container);
        }
    }

    /**
     * Places the caret of the editable title after the last character of the title text, so typing
     * appends.
     */
    private void setSelection(GuidedActionsStylist.ViewHolder viewHolder) {
        GuidedAction guidedAction = viewHolder.getAction();

        if(guidedAction.isEditable()) {
            TextView title = viewHolder.getTitleView();
            if(title != null)
                viewHolder.getEditableTitleView().setSelection(title.getText().length());
        }
    }

    @Override
    protected void setupImeOptions(GuidedActionsStylist.ViewHolder vh, GuidedAction action) {
        // Custom actions set only their own IME option, and only when editable; other actions use
        // the base setup.
        if (action instanceof CustomGuidedAction) {
            CustomGuidedAction customGuidedAction = (CustomGuidedAction) action;
            if(customGuidedAction.isEditable()) {
                vh.getEditableTitleView().setImeOptions(customGuidedAction.getImeOption());
            }
        }
        else {
            super.setupImeOptions(vh, action);
        }
    }

    @Override
    public int onProvideItemLayoutId() {
        // This layout supplies the switch, input label and inner container ids looked up in
        // ViewHolder.
        return R.layout.guidedactions_item;
    }

    /**
     * Has to be set before the first editable action gets focus to have any effect.
     */
    public void setDisableFirstEditActionOpened(boolean disableFirstEditActionOpened) {
        this.disableFirstEditActionOpened = disableFirstEditActionOpened;
    }

    private void setTextColor(GuidedActionsStylist.ViewHolder viewHolder, boolean hasFocus) {
        @ColorRes
        int color = hasFocus ? R.color.common_background : R.color.white_text;

        viewHolder.getTitleView().setTextColor(res.getColor(color));
        viewHolder.getCheckmarkView().setColorFilter(res.getColor(color));

        GuidedAction item = viewHolder.getAction();

        if(viewHolder instanceof ViewHolder && item instanceof CustomGuidedAction) {
            int unfocusedBgColor = ((CustomGuidedAction) item).getUnfocusedBgColor();
            ViewHolder holder = ((ViewHolder) viewHolder);

            // An unfocused background color of 0 counts as unset; for example, a nonzero color
            // shows only while unfocused, and focusing makes the container transparent again.
            if(unfocusedBgColor != 0 && !hasFocus) {
                holder.innerContainer.setBackgroundColor(unfocusedBgColor);
            }
            else {
                holder.innerContainer.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the pending edit-mode opening so it cannot run after the view is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
