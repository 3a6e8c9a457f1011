/*
 * Wraps the about-us screen's views: inflate builds R.layout.activity_about_us and hands the root
 * to bind, which looks up five child views by ID and passes them with the root to the private
 * constructor. Callers then reach the views through the public final fields and getRoot. Each of
 * these is non-null once bind returns, and a missing child instead ends bind with a
 * NullPointerException naming that ID.
 */
package com.vellaren.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellaren.client.R;

public final class ActivityAboutUsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView logoIcon;

  @NonNull
  public final LinearLayout privacyCard;

  @NonNull
  public final NestedScrollView scrollContent;

  @NonNull
  public final RecyclerView tableList;

  @NonNull
  public final LinearLayout tipsCard;

  private ActivityAboutUsBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView logoIcon,
      @NonNull LinearLayout privacyCard, @NonNull NestedScrollView scrollContent,
      @NonNull RecyclerView tableList, @NonNull LinearLayout tipsCard) {
    this.rootView = rootView;
    this.logoIcon = logoIcon;
    this.privacyCard = privacyCard;
    this.scrollContent = scrollContent;
    this.tableList = tableList;
    this.tipsCard = tipsCard;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutUsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutUsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only so it can build the root's layout params; attaching
    // is done separately by addView, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_about_us, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutUsBinding bind(@NonNull View rootView) {
    // Set before each lookup, so a break leaves it on the first view that was not found; with
    // logoIcon present and privacyCard absent, the message names privacyCard.
    int id;
    missingId: {
      id = R.id.logoIcon;
      ImageView logoIcon = ViewBindings.findChildViewById(rootView, id);
      if (logoIcon == null) {
        break missingId;
      }

      id = R.id.privacyCard;
      LinearLayout privacyCard = ViewBindings.findChildViewById(rootView, id);
      if (privacyCard == null) {
        break missingId;
      }

      id = R.id.scrollContent;
      NestedScrollView scrollContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollContent == null) {
        break missingId;
      }

      id = R.id.tableList;
      RecyclerView tableList = ViewBindings.findChildViewById(rootView, id);
      if (tableList == null) {
        break missingId;
      }

      id = R.id.tipsCard;
      LinearLayout tipsCard = ViewBindings.findChildViewById(rootView, id);
      if (tipsCard == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException instead of the
      // missing-ID error.
      return new ActivityAboutUsBinding((ConstraintLayout) rootView, logoIcon, privacyCard,
          scrollContent, tableList, tipsCard);
    }
    // Reached only by a break; getResourceName gives the package-qualified name of the stored ID
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
