/*
 * Binds popover_menu by exposing only its root LinearLayout, under two names. No child is looked
 * up, so bind has no missing-view error path; it only checks for null and casts.
 */
package com.vellaren.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.vellaren.client.R;

public final class PopoverMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout menuPopoverRoot;

  private PopoverMenuBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout menuPopoverRoot) {
    this.rootView = rootView;
    this.menuPopoverRoot = menuPopoverRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopoverMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopoverMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.popover_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopoverMenuBinding bind(@NonNull View rootView) {
    // With no child lookup that could fail, this explicit check is the only guard against a null
    // root, and its message names the parameter.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // menuPopoverRoot is the root itself, so it and getRoot() return the same object. A root that
    // is not a LinearLayout throws ClassCastException here.
    LinearLayout menuPopoverRoot = (LinearLayout) rootView;

    return new PopoverMenuBinding((LinearLayout) rootView, menuPopoverRoot);
  }
}
