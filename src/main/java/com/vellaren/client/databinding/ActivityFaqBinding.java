/*
 * Binds the FAQ screen, whose layout root is a RecyclerView: inflate builds R.layout.activity_faq
 * and bind wraps that root, so getRoot and recyclerView return the same view and no ID lookup
 * takes place.
 */
package com.vellaren.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.vellaren.client.R;

public final class ActivityFaqBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView recyclerView;

  private ActivityFaqBinding(@NonNull RecyclerView rootView, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFaqBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFaqBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_faq, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFaqBinding bind(@NonNull View rootView) {
    // Fails fast with the parameter name when no root is given, since there are no child lookups
    // to report a missing ID.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Requires the root to be a RecyclerView; any other root throws ClassCastException.
    RecyclerView recyclerView = (RecyclerView) rootView;

    return new ActivityFaqBinding((RecyclerView) rootView, recyclerView);
  }
}
