/*
 * Binds the remote browse layout: two text views, a RecyclerView and an included step header, all
 * under a FrameLayout root. bind checks each id in turn, wraps the header view in its own binding
 * and then builds the object. inflate only inflates the layout and hands it to bind.
 */
package com.vellaren.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellaren.client.R;

public final class ActivityRemoteBrowseBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnSelectPath;

  @NonNull
  public final TextView pathLabel;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Exposed as another binding rather than as a View, so the header's inner views are reached
   * through that binding's fields.
   */
  @NonNull
  public final IncludeRemoteFormStepBinding stepHeader;

  private ActivityRemoteBrowseBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnSelectPath, @NonNull TextView pathLabel,
      @NonNull RecyclerView recyclerView, @NonNull IncludeRemoteFormStepBinding stepHeader) {
    this.rootView = rootView;
    this.btnSelectPath = btnSelectPath;
    this.pathLabel = pathLabel;
    this.recyclerView = recyclerView;
    this.stepHeader = stepHeader;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRemoteBrowseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRemoteBrowseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached; the parent only supplies layout params, and attaching is done by
    // the addView below.
    View root = inflater.inflate(R.layout.activity_remote_browse, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRemoteBrowseBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is set before each lookup, so the message after the block names the view that was not
    // found.
    missingId: {
      id = R.id.btnSelectPath;
      TextView btnSelectPath = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectPath == null) {
        break missingId;
      }

      id = R.id.pathLabel;
      TextView pathLabel = ViewBindings.findChildViewById(rootView, id);
      if (pathLabel == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.stepHeader;
      // Looked up as a plain View because it is only passed on to
      // IncludeRemoteFormStepBinding.bind and is not stored directly.
      View stepHeader = ViewBindings.findChildViewById(rootView, id);
      if (stepHeader == null) {
        break missingId;
      }
      // Runs only after the header view itself was found; anything this call throws leaves the
      // method without reaching the missing-id message below.
      IncludeRemoteFormStepBinding binding_stepHeader = IncludeRemoteFormStepBinding.bind(stepHeader);

      return new ActivityRemoteBrowseBinding((FrameLayout) rootView, btnSelectPath, pathLabel,
          recyclerView, binding_stepHeader);
    }
    // Resolves the id that caused the break into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
