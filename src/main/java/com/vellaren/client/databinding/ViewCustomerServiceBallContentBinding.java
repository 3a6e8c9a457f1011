/*
 * Inflates view_customer_service_ball_content directly into a caller-supplied container and binds
 * that container as the root. No child views are exposed, so the binding only holds the root.
 */
package com.vellaren.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.vellaren.client.R;

public final class ViewCustomerServiceBallContentBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private ViewCustomerServiceBallContentBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCustomerServiceBallContentBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // There is no overload without a parent, because the content is always added to one; the check
    // fails early with the parameter name.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent right away, so they become
    // its children.
    inflater.inflate(R.layout.view_customer_service_ball_content, parent);
    // This binds parent rather than the inflated view, so getRoot() returns the container the
    // caller passed in.
    return bind(parent);
  }

  @NonNull
  public static ViewCustomerServiceBallContentBinding bind(@NonNull View rootView) {
    // Only a null check runs here, since there are no children to look up.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ViewCustomerServiceBallContentBinding(rootView);
  }
}
