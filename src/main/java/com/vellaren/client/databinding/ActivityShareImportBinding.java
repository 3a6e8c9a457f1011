/*
 * Gives typed access to the activity_share_import layout: a ScrollView holding three ImageViews
 * and two TextViews. Either inflate overload ends in bind, which finds all five children by id
 * before it constructs the binding. A binding that is returned therefore never holds a null view.
 * Callers that already have the inflated tree call bind directly and skip inflation.
 */
package com.vellaren.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellaren.client.R;

public final class ActivityShareImportBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView guideImage1;

  @NonNull
  public final ImageView guideImage2;

  @NonNull
  public final ImageView guideImage3;

  @NonNull
  public final TextView step2;

  @NonNull
  public final TextView step3;

  private ActivityShareImportBinding(@NonNull ScrollView rootView, @NonNull ImageView guideImage1,
      @NonNull ImageView guideImage2, @NonNull ImageView guideImage3, @NonNull TextView step2,
      @NonNull TextView step3) {
    this.rootView = rootView;
    this.guideImage1 = guideImage1;
    this.guideImage2 = guideImage2;
    this.guideImage3 = guideImage3;
    this.step2 = step2;
    this.step3 = step3;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShareImportBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToParent false, the result is a detached root with no layout
    // parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShareImportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the root. Attaching happens only through
    // addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_share_import, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShareImportBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the ID of the view that was not found.
    int id;
    // The views are checked in declaration order, from guideImage1 to step3. The first null leaves
    // the block, so only that view is reported even when later ones are also absent.
    missingId: {
      id = R.id.guideImage1;
      ImageView guideImage1 = ViewBindings.findChildViewById(rootView, id);
      if (guideImage1 == null) {
        break missingId;
      }

      id = R.id.guideImage2;
      ImageView guideImage2 = ViewBindings.findChildViewById(rootView, id);
      if (guideImage2 == null) {
        break missingId;
      }

      id = R.id.guideImage3;
      ImageView guideImage3 = ViewBindings.findChildViewById(rootView, id);
      if (guideImage3 == null) {
        break missingId;
      }

      id = R.id.step2;
      TextView step2 = ViewBindings.findChildViewById(rootView, id);
      if (step2 == null) {
        break missingId;
      }

      id = R.id.step3;
      TextView step3 = ViewBindings.findChildViewById(rootView, id);
      if (step3 == null) {
        break missingId;
      }

      // rootView must itself be a ScrollView, or this cast throws ClassCastException before the
      // binding is built.
      return new ActivityShareImportBinding((ScrollView) rootView, guideImage1, guideImage2,
          guideImage3, step2, step3);
    }
    // The message carries the resource name, for example "com.vellaren.client:id/step2", rather
    // than the numeric id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
