/*
 * Gives typed access to the include_remote_form_step layout: a LinearLayout root with two
 * TextViews. Each inflate overload inflates the layout and passes the tree to bind. bind looks up
 * both TextViews before it constructs the binding. bind can also wrap a copy of this layout that
 * already sits inside a larger tree, given that copy's root view.
 */
package com.vellaren.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellaren.client.R;

public final class IncludeRemoteFormStepBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView step1Text;

  @NonNull
  public final TextView step2Text;

  private IncludeRemoteFormStepBinding(@NonNull LinearLayout rootView,
      @NonNull TextView step1Text, @NonNull TextView step2Text) {
    this.rootView = rootView;
    this.step1Text = step1Text;
    this.step2Text = step2Text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeRemoteFormStepBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached root with no parent layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeRemoteFormStepBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, the parent must be non-null, because only the addView call
    // attaches the root.
    View root = inflater.inflate(R.layout.include_remote_form_step, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeRemoteFormStepBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the ID of the view that was not found.
    int id;
    // step1Text is checked first. If both TextViews are absent, the error names step1Text.
    missingId: {
      id = R.id.step1Text;
      TextView step1Text = ViewBindings.findChildViewById(rootView, id);
      if (step1Text == null) {
        break missingId;
      }

      id = R.id.step2Text;
      TextView step2Text = ViewBindings.findChildViewById(rootView, id);
      if (step2Text == null) {
        break missingId;
      }

      // Throws ClassCastException if the root passed in is not a LinearLayout.
      return new IncludeRemoteFormStepBinding((LinearLayout) rootView, step1Text, step2Text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
