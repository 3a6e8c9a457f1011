/*
 * Gives typed access to the activity_wifi_import layout, whose NestedScrollView root holds five
 * TextViews, a RecyclerView, a ProgressBar and a LinearLayout. Both inflate overloads go through
 * bind, which finds all eight children by id before it builds the binding. Callers therefore get
 * either a full set of non-null views or an exception. The fields are public and final, so one
 * binding always refers to the same view objects.
 */
package com.vellaren.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellaren.client.R;

public final class ActivityWifiImportBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView btnCopy;

  @NonNull
  public final TextView copyTip;

  @NonNull
  public final TextView receivedEmpty;

  @NonNull
  public final RecyclerView receivedList;

  @NonNull
  public final ProgressBar uploadProgressBar;

  @NonNull
  public final LinearLayout uploadProgressBox;

  @NonNull
  public final TextView uploadStatusText;

  @NonNull
  public final TextView urlText;

  private ActivityWifiImportBinding(@NonNull NestedScrollView rootView, @NonNull TextView btnCopy,
      @NonNull TextView copyTip, @NonNull TextView receivedEmpty,
      @NonNull RecyclerView receivedList, @NonNull ProgressBar uploadProgressBar,
      @NonNull LinearLayout uploadProgressBox, @NonNull TextView uploadStatusText,
      @NonNull TextView urlText) {
    this.rootView = rootView;
    this.btnCopy = btnCopy;
    this.copyTip = copyTip;
    this.receivedEmpty = receivedEmpty;
    this.receivedList = receivedList;
    this.uploadProgressBar = uploadProgressBar;
    this.uploadProgressBox = uploadProgressBox;
    this.uploadStatusText = uploadStatusText;
    this.urlText = urlText;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWifiImportBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent: the root stays detached and has no container layout parameters
    // until something adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWifiImportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here. Only the addView below does, and only when attachToParent
    // is true, in which case parent must be non-null.
    View root = inflater.inflate(R.layout.activity_wifi_import, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWifiImportBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the ID of the view that was not found.
    int id;
    // Eight lookups run in field order from btnCopy to urlText. The first one that returns null
    // leaves the block, so a layout missing several ids reports only the earliest of them.
    missingId: {
      id = R.id.btnCopy;
      TextView btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.copyTip;
      TextView copyTip = ViewBindings.findChildViewById(rootView, id);
      if (copyTip == null) {
        break missingId;
      }

      id = R.id.receivedEmpty;
      TextView receivedEmpty = ViewBindings.findChildViewById(rootView, id);
      if (receivedEmpty == null) {
        break missingId;
      }

      id = R.id.receivedList;
      // findChildViewById is generic and takes its return type from this assignment. A view with
      // this id that is not a RecyclerView therefore throws ClassCastException here instead of
      // returning null.
      RecyclerView receivedList = ViewBindings.findChildViewById(rootView, id);
      if (receivedList == null) {
        break missingId;
      }

      id = R.id.uploadProgressBar;
      ProgressBar uploadProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (uploadProgressBar == null) {
        break missingId;
      }

      id = R.id.uploadProgressBox;
      LinearLayout uploadProgressBox = ViewBindings.findChildViewById(rootView, id);
      if (uploadProgressBox == null) {
        break missingId;
      }

      id = R.id.uploadStatusText;
      TextView uploadStatusText = ViewBindings.findChildViewById(rootView, id);
      if (uploadStatusText == null) {
        break missingId;
      }

      id = R.id.urlText;
      TextView urlText = ViewBindings.findChildViewById(rootView, id);
      if (urlText == null) {
        break missingId;
      }

      // The root must be a NestedScrollView; a different root type throws ClassCastException even
      // after all eight children were found.
      return new ActivityWifiImportBinding((NestedScrollView) rootView, btnCopy, copyTip,
          receivedEmpty, receivedList, uploadProgressBar, uploadProgressBox, uploadStatusText,
          urlText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
