/*
 * Gives typed access to the include_library_side_menu layout. Its FrameLayout root holds two
 * ImageViews, a FrameLayout, a TextView and two LinearLayouts. Both inflate overloads go through
 * bind, which resolves all six children by id before the private constructor stores them. A
 * returned binding therefore has every field non-null. bind also accepts a tree that is already
 * inflated, so a layout embedded in another one can be wrapped from its root view.
 */
package com.vellaren.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellaren.client.R;

public final class IncludeLibrarySideMenuBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final FrameLayout menuLocalDisk;

  @NonNull
  public final TextView menuLocalTitle;

  @NonNull
  public final LinearLayout menuSettings;

  @NonNull
  public final ImageView selectionHighlight;

  @NonNull
  public final LinearLayout shelfList;

  private IncludeLibrarySideMenuBinding(@NonNull FrameLayout rootView, @NonNull ImageView logo,
      @NonNull FrameLayout menuLocalDisk, @NonNull TextView menuLocalTitle,
      @NonNull LinearLayout menuSettings, @NonNull ImageView selectionHighlight,
      @NonNull LinearLayout shelfList) {
    this.rootView = rootView;
    this.logo = logo;
    this.menuLocalDisk = menuLocalDisk;
    this.menuLocalTitle = menuLocalTitle;
    this.menuSettings = menuSettings;
    this.selectionHighlight = selectionHighlight;
    this.shelfList = shelfList;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeLibrarySideMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent. The root stays detached and gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeLibrarySideMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the root. The explicit addView does that
    // instead, and it requires a non-null parent.
    View root = inflater.inflate(R.layout.include_library_side_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeLibrarySideMenuBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the ID of the view that was not found.
    int id;
    // Six lookups run in field order, from logo to shelfList, and stop at the first null. Only
    // that first missing id appears in the exception message.
    missingId: {
      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.menuLocalDisk;
      // The FrameLayout type comes from this assignment, so a view with this id of a different
      // class throws ClassCastException rather than yielding null.
      FrameLayout menuLocalDisk = ViewBindings.findChildViewById(rootView, id);
      if (menuLocalDisk == null) {
        break missingId;
      }

      id = R.id.menuLocalTitle;
      TextView menuLocalTitle = ViewBindings.findChildViewById(rootView, id);
      if (menuLocalTitle == null) {
        break missingId;
      }

      id = R.id.menuSettings;
      LinearLayout menuSettings = ViewBindings.findChildViewById(rootView, id);
      if (menuSettings == null) {
        break missingId;
      }

      id = R.id.selectionHighlight;
      ImageView selectionHighlight = ViewBindings.findChildViewById(rootView, id);
      if (selectionHighlight == null) {
        break missingId;
      }

      id = R.id.shelfList;
      LinearLayout shelfList = ViewBindings.findChildViewById(rootView, id);
      if (shelfList == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other root type throws ClassCastException here.
      return new IncludeLibrarySideMenuBinding((FrameLayout) rootView, logo, menuLocalDisk,
          menuLocalTitle, menuSettings, selectionHighlight, shelfList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
