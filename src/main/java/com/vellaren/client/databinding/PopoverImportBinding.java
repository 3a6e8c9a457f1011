/*
 * Binds the popover_import layout: a LinearLayout root holding four row containers that are looked
 * up by id. inflate creates the tree and delegates to bind. bind checks the rows one at a time and
 * throws on the first one that is absent. The root is exposed twice, through getRoot() and through
 * importPopoverRoot, and both refer to the same view.
 */
package com.vellaren.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellaren.client.R;

public final class PopoverImportBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout importPopoverRoot;

  @NonNull
  public final LinearLayout rowFile;

  @NonNull
  public final LinearLayout rowQq;

  @NonNull
  public final LinearLayout rowWechat;

  @NonNull
  public final LinearLayout rowWifi;

  private PopoverImportBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout importPopoverRoot, @NonNull LinearLayout rowFile,
      @NonNull LinearLayout rowQq, @NonNull LinearLayout rowWechat, @NonNull LinearLayout rowWifi) {
    this.rootView = rootView;
    this.importPopoverRoot = importPopoverRoot;
    this.rowFile = rowFile;
    this.rowQq = rowQq;
    this.rowWechat = rowWechat;
    this.rowWifi = rowWifi;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopoverImportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopoverImportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Same inflation rule as the other bindings: the parent supplies layout params only, and
    // attachment happens through addView. That needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.popover_import, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopoverImportBinding bind(@NonNull View rootView) {
    // On the first missing child view, breaks out with its id for the error message.
    int id;
    missingId: {
      // This is the root itself, cast, not a child lookup, so it can never be the missing view. A
      // root of another class throws ClassCastException here, before any row is looked up.
      LinearLayout importPopoverRoot = (LinearLayout) rootView;

      // Rows are checked in the order rowFile, rowQq, rowWechat, rowWifi. If both rowQq and
      // rowWifi are absent, the error names rowQq, because the scan stops at the first failure.
      id = R.id.rowFile;
      LinearLayout rowFile = ViewBindings.findChildViewById(rootView, id);
      if (rowFile == null) {
        break missingId;
      }

      id = R.id.rowQq;
      LinearLayout rowQq = ViewBindings.findChildViewById(rootView, id);
      if (rowQq == null) {
        break missingId;
      }

      id = R.id.rowWechat;
      LinearLayout rowWechat = ViewBindings.findChildViewById(rootView, id);
      if (rowWechat == null) {
        break missingId;
      }

      id = R.id.rowWifi;
      LinearLayout rowWifi = ViewBindings.findChildViewById(rootView, id);
      if (rowWifi == null) {
        break missingId;
      }

      // The first two arguments are the same object, so getRoot() and importPopoverRoot can be
      // used interchangeably.
      return new PopoverImportBinding((LinearLayout) rootView, importPopoverRoot, rowFile, rowQq,
          rowWechat, rowWifi);
    }
    // The failed id becomes a resource name in the message; a NullPointerException is raised
    // rather than any other exception type.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
