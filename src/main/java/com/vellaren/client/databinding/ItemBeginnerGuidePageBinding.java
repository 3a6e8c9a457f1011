/*
 * Gives typed access to the item_beginner_guide_page layout. Its NestedScrollView root holds a
 * LinearLayout, a FrameLayout and two TextViews. Both inflate overloads delegate to bind, which
 * resolves all four children before the private constructor stores them, so every public field of
 * a returned binding is non-null. Callers that already have the page's view tree can call bind
 * directly instead of inflating again.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellaren.client.R;

public final class ItemBeginnerGuidePageBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout bulletContainer;

  @NonNull
  public final FrameLayout illustrationHost;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private ItemBeginnerGuidePageBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout bulletContainer, @NonNull FrameLayout illustrationHost,
      @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.bulletContainer = bulletContainer;
    this.illustrationHost = illustrationHost;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBeginnerGuidePageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent: the result is detached and has no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBeginnerGuidePageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true the parent must be non-null, since only the addView call attaches
    // the root.
    View root = inflater.inflate(R.layout.item_beginner_guide_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBeginnerGuidePageBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the ID of the view that was not found.
    int id;
    // The lookups go from bulletContainer to title and stop at the first miss. A layout missing
    // both subtitle and title reports subtitle.
    missingId: {
      id = R.id.bulletContainer;
      LinearLayout bulletContainer = ViewBindings.findChildViewById(rootView, id);
      if (bulletContainer == null) {
        break missingId;
      }

      id = R.id.illustrationHost;
      FrameLayout illustrationHost = ViewBindings.findChildViewById(rootView, id);
      if (illustrationHost == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must be a NestedScrollView, or this cast throws ClassCastException after all four
      // lookups have succeeded.
      return new ItemBeginnerGuidePageBinding((NestedScrollView) rootView, bulletContainer,
          illustrationHost, subtitle, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
