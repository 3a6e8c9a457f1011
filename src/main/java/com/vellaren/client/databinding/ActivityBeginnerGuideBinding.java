/*
 * Binds the beginner-guide screen: inflate builds R.layout.activity_beginner_guide under an
 * optional parent, and bind finds nextButton, pager and stepText beneath the LinearLayout root
 * before storing them with it in final fields. The lookups run in that order and stop at the first
 * miss. That miss is reported as a NullPointerException carrying the view's resource name.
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
import androidx.viewpager2.widget.ViewPager2;

import com.vellaren.client.R;

public final class ActivityBeginnerGuideBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView nextButton;

  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final TextView stepText;

  private ActivityBeginnerGuideBinding(@NonNull LinearLayout rootView,
      @NonNull TextView nextButton, @NonNull ViewPager2 pager, @NonNull TextView stepText) {
    this.rootView = rootView;
    this.nextButton = nextButton;
    this.pager = pager;
    this.stepText = stepText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBeginnerGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBeginnerGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_beginner_guide, parent, false);
    // Attachment is done here rather than by the inflater; passing true without a parent fails on
    // addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBeginnerGuideBinding bind(@NonNull View rootView) {
    // Updated before each lookup so the failure path below reports whichever ID broke out of the
    // block.
    int id;
    missingId: {
      id = R.id.nextButton;
      TextView nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.stepText;
      TextView stepText = ViewBindings.findChildViewById(rootView, id);
      if (stepText == null) {
        break missingId;
      }

      // Requires a LinearLayout root; any other root type throws ClassCastException.
      return new ActivityBeginnerGuideBinding((LinearLayout) rootView, nextButton, pager, stepText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
