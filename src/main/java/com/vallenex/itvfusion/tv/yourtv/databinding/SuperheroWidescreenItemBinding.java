/*
 * Wraps the superhero_widescreen_item layout so callers get its ten child views as typed, non-null
 * fields instead of repeated id lookups. Callers either inflate the layout through one of the two
 * inflate methods, which both end in bind, or hand an existing view tree to bind directly. bind
 * resolves each child by resource id in a fixed order and stops at the first absent one, throwing
 * a NullPointerException that names it, so a constructed binding never holds a null field. The
 * root view must itself be a LinearLayout, because bind casts it before building the instance.
 */
package com.vallenex.itvfusion.tv.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.widget.RecyclerDotsView;

/** Superhero layout for widescreen orientation */
public final class SuperheroWidescreenItemBinding implements ViewBinding {
  /**
   * Top view of the layout, handed out only through getRoot; the ten public fields are all views
   * found beneath it.
   */
  @NonNull private final LinearLayout rootView;

  @NonNull public final RecyclerDotsView recyclerDotsView;

  @NonNull public final TextView superheroItemChannelInfo;

  @NonNull public final ImageView superheroItemChannelLogo;

  @NonNull public final TextView superheroItemDescription;

  /**
   * The guidelines are required like every other child, so removing either from the layout makes
   * bind throw.
   */
  @NonNull public final Guideline superheroItemInfoEndGuideline;

  @NonNull public final Guideline superheroItemInfoStartGuideline;

  @NonNull public final TextView superheroItemProgramInfo;

  @NonNull public final TextView superheroItemSubtitle;

  @NonNull public final TextView superheroItemTitle;

  @NonNull public final TextView tvUiTag;

  /**
   * Private so that instances come only from bind, after every lookup has returned a non-null
   * view.
   */
  private SuperheroWidescreenItemBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerDotsView recyclerDotsView, @NonNull TextView superheroItemChannelInfo,
      @NonNull ImageView superheroItemChannelLogo, @NonNull TextView superheroItemDescription,
      @NonNull Guideline superheroItemInfoEndGuideline,
      @NonNull Guideline superheroItemInfoStartGuideline,
      @NonNull TextView superheroItemProgramInfo, @NonNull TextView superheroItemSubtitle,
      @NonNull TextView superheroItemTitle, @NonNull TextView tvUiTag) {
    this.rootView = rootView;
    this.recyclerDotsView = recyclerDotsView;
    this.superheroItemChannelInfo = superheroItemChannelInfo;
    this.superheroItemChannelLogo = superheroItemChannelLogo;
    this.superheroItemDescription = superheroItemDescription;
    this.superheroItemInfoEndGuideline = superheroItemInfoEndGuideline;
    this.superheroItemInfoStartGuideline = superheroItemInfoStartGuideline;
    this.superheroItemProgramInfo = superheroItemProgramInfo;
    this.superheroItemSubtitle = superheroItemSubtitle;
    this.superheroItemTitle = superheroItemTitle;
    this.tvUiTag = tvUiTag;
  }

  /**
   * Returns the same LinearLayout that bind received; the narrowed return type spares callers a
   * cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SuperheroWidescreenItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so layout attributes on the layout's root are not turned into
    // layout params until the caller adds the view to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SuperheroWidescreenItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false: parent is passed only so the root's layout params can be built for
    // it, and inflate then returns the layout's own root rather than parent, which is the view
    // bind must receive.
    View root = inflater.inflate(R.layout.superhero_widescreen_item, parent, false);
    // A true flag requires a non-null parent; attaching after inflation keeps the returned binding
    // rooted at the inflated view.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SuperheroWidescreenItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // Labelled block: each failed check breaks out with id still set to that lookup's resource,
    // skipping the constructor and landing on the exception after the block.
    missingId: {
      id = R.id.recycler_dots_view;
      RecyclerDotsView recyclerDotsView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerDotsView == null) {
        break missingId;
      }

      id = R.id.superhero_item_channel_info;
      TextView superheroItemChannelInfo = ViewBindings.findChildViewById(rootView, id);
      if (superheroItemChannelInfo == null) {
        break missingId;
      }

      id = R.id.superhero_item_channel_logo;
      ImageView superheroItemChannelLogo = ViewBindings.findChildViewById(rootView, id);
      if (superheroItemChannelLogo == null) {
        break missingId;
      }

      id = R.id.superhero_item_description;
      TextView superheroItemDescription = ViewBindings.findChildViewById(rootView, id);
      if (superheroItemDescription == null) {
        break missingId;
      }

      id = R.id.superhero_item_info_end_guideline;
      Guideline superheroItemInfoEndGuideline = ViewBindings.findChildViewById(rootView, id);
      if (superheroItemInfoEndGuideline == null) {
        break missingId;
      }

      id = R.id.superhero_item_info_start_guideline;
      Guideline superheroItemInfoStartGuideline = ViewBindings.findChildViewById(rootView, id);
      if (superheroItemInfoStartGuideline == null) {
        break missingId;
      }

      id = R.id.superhero_item_program_info;
      TextView superheroItemProgramInfo = ViewBindings.findChildViewById(rootView, id);
      if (superheroItemProgramInfo == null) {
        break missingId;
      }

      id = R.id.superhero_item_subtitle;
      TextView superheroItemSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (superheroItemSubtitle == null) {
        break missingId;
      }

      id = R.id.superhero_item_title;
      TextView superheroItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (superheroItemTitle == null) {
        break missingId;
      }

      id = R.id.tv_ui_tag;
      TextView tvUiTag = ViewBindings.findChildViewById(rootView, id);
      if (tvUiTag == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded; the cast then requires the root itself to be
      // a LinearLayout, or a ClassCastException is raised here.
      return new SuperheroWidescreenItemBinding((LinearLayout) rootView, recyclerDotsView,
          superheroItemChannelInfo, superheroItemChannelLogo, superheroItemDescription,
          superheroItemInfoEndGuideline, superheroItemInfoStartGuideline, superheroItemProgramInfo,
          superheroItemSubtitle, superheroItemTitle, tvUiTag);
    }
    // Example: if superhero_item_channel_logo is absent, the two lookups before it succeed, id
    // holds R.id.superhero_item_channel_logo at the break, and getResourceName yields a name of
    // the form package:id/superhero_item_channel_logo for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
