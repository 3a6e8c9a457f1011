/*
 * Binds the view_library_empty layout: a FrameLayout root with an icon, a title, a tip, an import
 * TextView and the LinearLayout holding them. inflate builds the tree and passes it to bind. bind
 * resolves each child by id, stops at the first one that is absent and reports it by resource
 * name. emptyRoot and getRoot() expose the same FrameLayout.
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

public final class ViewLibraryEmptyBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnImport;

  @NonNull
  public final LinearLayout emptyContent;

  @NonNull
  public final ImageView emptyIcon;

  @NonNull
  public final FrameLayout emptyRoot;

  @NonNull
  public final TextView emptyTip;

  @NonNull
  public final TextView emptyTitle;

  private ViewLibraryEmptyBinding(@NonNull FrameLayout rootView, @NonNull TextView btnImport,
      @NonNull LinearLayout emptyContent, @NonNull ImageView emptyIcon,
      @NonNull FrameLayout emptyRoot, @NonNull TextView emptyTip, @NonNull TextView emptyTitle) {
    this.rootView = rootView;
    this.btnImport = btnImport;
    this.emptyContent = emptyContent;
    this.emptyIcon = emptyIcon;
    this.emptyRoot = emptyRoot;
    this.emptyTip = emptyTip;
    this.emptyTitle = emptyTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewLibraryEmptyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewLibraryEmptyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attachment, when requested, happens through addView,
    // which requires a non-null parent.
    View root = inflater.inflate(R.layout.view_library_empty, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewLibraryEmptyBinding bind(@NonNull View rootView) {
    // On the first missing child view, breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.btnImport;
      // Each assignment casts the found view to the declared field type, so a view with this id
      // but a different class throws ClassCastException instead of the missing-view error.
      TextView btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      id = R.id.emptyContent;
      LinearLayout emptyContent = ViewBindings.findChildViewById(rootView, id);
      if (emptyContent == null) {
        break missingId;
      }

      id = R.id.emptyIcon;
      ImageView emptyIcon = ViewBindings.findChildViewById(rootView, id);
      if (emptyIcon == null) {
        break missingId;
      }

      // The root doubles as emptyRoot. Because this cast sits between lookups, a non-FrameLayout
      // root fails only after btnImport, emptyContent and emptyIcon have been found.
      FrameLayout emptyRoot = (FrameLayout) rootView;

      id = R.id.emptyTip;
      TextView emptyTip = ViewBindings.findChildViewById(rootView, id);
      if (emptyTip == null) {
        break missingId;
      }

      // emptyTitle is checked last, so it is reported only if every earlier lookup succeeded.
      id = R.id.emptyTitle;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      // rootView is passed both as the root and as emptyRoot, so both fields refer to one view.
      return new ViewLibraryEmptyBinding((FrameLayout) rootView, btnImport, emptyContent, emptyIcon,
          emptyRoot, emptyTip, emptyTitle);
    }
    // Example: if emptyTip is absent, id still holds emptyTip's id, the three views already found
    // are discarded, and the message names emptyTip.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
