/*
 * Binds the remote source form layout, giving typed access to its connect button text view, the
 * LinearLayout that holds the fields, and the included step header. inflate inflates the layout
 * and calls bind. bind looks up each id in order, wraps the header in its own binding, and throws
 * if any view is absent.
 */
package com.vellaren.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellaren.client.R;

public final class ActivityRemoteSourceFormBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnConnect;

  /**
   * Typed as LinearLayout; a view with this id but another class makes the lookup assignment throw
   * ClassCastException.
   */
  @NonNull
  public final LinearLayout fieldsLayout;

  @NonNull
  public final IncludeRemoteFormStepBinding stepHeader;

  private ActivityRemoteSourceFormBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnConnect, @NonNull LinearLayout fieldsLayout,
      @NonNull IncludeRemoteFormStepBinding stepHeader) {
    this.rootView = rootView;
    this.btnConnect = btnConnect;
    this.fieldsLayout = fieldsLayout;
    this.stepHeader = stepHeader;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRemoteSourceFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRemoteSourceFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false whatever the flag says; the flag is carried out by the
    // addView call instead.
    View root = inflater.inflate(R.layout.activity_remote_source_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRemoteSourceFormBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run btnConnect, then fieldsLayout, then stepHeader; the first one that returns null
    // ends the block, and id keeps its value.
    missingId: {
      id = R.id.btnConnect;
      TextView btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.fieldsLayout;
      LinearLayout fieldsLayout = ViewBindings.findChildViewById(rootView, id);
      if (fieldsLayout == null) {
        break missingId;
      }

      id = R.id.stepHeader;
      View stepHeader = ViewBindings.findChildViewById(rootView, id);
      if (stepHeader == null) {
        break missingId;
      }
      // The header field holds this wrapping binding, not the raw view found above.
      IncludeRemoteFormStepBinding binding_stepHeader = IncludeRemoteFormStepBinding.bind(stepHeader);

      // The cast requires the root to be a FrameLayout.
      return new ActivityRemoteSourceFormBinding((FrameLayout) rootView, btnConnect, fieldsLayout,
          binding_stepHeader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
