/*
 * Binds view_remote_import_progress: a FrameLayout root holding a ProgressBar, a title, a percent
 * label and a cancel TextView. inflate creates the tree and passes it to bind. bind checks the
 * four children in a fixed order and throws on the first one that is absent. Once built, an
 * instance points at exactly these views.
 */
package com.vellaren.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellaren.client.R;

public final class ViewRemoteImportProgressBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnCancelImport;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView progressPercent;

  @NonNull
  public final TextView progressTitle;

  private ViewRemoteImportProgressBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnCancelImport, @NonNull ProgressBar progressBar,
      @NonNull TextView progressPercent, @NonNull TextView progressTitle) {
    this.rootView = rootView;
    this.btnCancelImport = btnCancelImport;
    this.progressBar = progressBar;
    this.progressPercent = progressPercent;
    this.progressTitle = progressTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewRemoteImportProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewRemoteImportProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. addView performs the attach when attachToParent is
    // true, so parent must be non-null in that case.
    View root = inflater.inflate(R.layout.view_remote_import_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewRemoteImportProgressBinding bind(@NonNull View rootView) {
    // On the first missing child view, breaks out with its id for the error message.
    int id;
    missingId: {
      // Lookups run btnCancelImport, progressBar, progressPercent, progressTitle; if several are
      // absent, the earliest one in this order is the one reported.
      id = R.id.btnCancelImport;
      TextView btnCancelImport = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelImport == null) {
        break missingId;
      }

      id = R.id.progressBar;
      // Assigning to a ProgressBar casts the found view, so a view with this id but another class
      // fails with ClassCastException rather than the missing-view error.
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressPercent;
      TextView progressPercent = ViewBindings.findChildViewById(rootView, id);
      if (progressPercent == null) {
        break missingId;
      }

      id = R.id.progressTitle;
      TextView progressTitle = ViewBindings.findChildViewById(rootView, id);
      if (progressTitle == null) {
        break missingId;
      }

      // The cast needs a FrameLayout root, and it runs only after all four children are found.
      return new ViewRemoteImportProgressBinding((FrameLayout) rootView, btnCancelImport,
          progressBar, progressPercent, progressTitle);
    }
    // Example: if only progressTitle is absent, the three earlier views are discarded and the
    // message names progressTitle's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
