/*
 * Gives typed access to the fourteen child views of the settings layout under a FrameLayout root,
 * among them a custom DraggableCircleView from the app's tool package. Callers inflate through one
 * of the inflate methods or pass an existing tree to bind. bind finds each view by id in
 * declaration order and builds the object only when all are present; otherwise it throws with the
 * name of the first absent id. The fields are final and are set once, in the private constructor.
 */
package com.vellaren.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellaren.client.R;
import com.vellaren.client.tool.DraggableCircleView;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Private; callers reach it through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView accountCopyBtn;

  @NonNull
  public final TextView accountNum;

  /**
   * Typed as the app's own view class, so the layout must declare this class or a subclass at this
   * id.
   */
  @NonNull
  public final DraggableCircleView customerServiceBall;

  @NonNull
  public final ImageView headerLogo;

  @NonNull
  public final FrameLayout listPanel;

  @NonNull
  public final TextView memberBenefitBtn;

  @NonNull
  public final ImageView memberBrand;

  @NonNull
  public final ConstraintLayout memberCard;

  @NonNull
  public final TextView memberExpire;

  @NonNull
  public final LinearLayout readStatsBar;

  @NonNull
  public final TextView readStatsValue;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView todayStatsValue;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Reached only from bind, after every lookup has returned non-null.
   */
  private ActivitySettingsBinding(@NonNull FrameLayout rootView,
      @NonNull TextView accountCopyBtn, @NonNull TextView accountNum,
      @NonNull DraggableCircleView customerServiceBall, @NonNull ImageView headerLogo,
      @NonNull FrameLayout listPanel, @NonNull TextView memberBenefitBtn,
      @NonNull ImageView memberBrand, @NonNull ConstraintLayout memberCard,
      @NonNull TextView memberExpire, @NonNull LinearLayout readStatsBar,
      @NonNull TextView readStatsValue, @NonNull RecyclerView recyclerView,
      @NonNull TextView todayStatsValue, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.accountCopyBtn = accountCopyBtn;
    this.accountNum = accountNum;
    this.customerServiceBall = customerServiceBall;
    this.headerLogo = headerLogo;
    this.listPanel = listPanel;
    this.memberBenefitBtn = memberBenefitBtn;
    this.memberBrand = memberBrand;
    this.memberCard = memberCard;
    this.memberExpire = memberExpire;
    this.readStatsBar = readStatsBar;
    this.readStatsValue = readStatsValue;
    this.recyclerView = recyclerView;
    this.todayStatsValue = todayStatsValue;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and a false attach mean the caller receives a detached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but without attaching lets LayoutInflater build the root's layout
    // params from that parent; the attach, when asked for, happens in the addView below.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // The parent must be non-null whenever this flag is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each id assignment comes before its lookup, so a break carries the missing view's id out of
    // the block; with both readStatsValue and toolbar absent, readStatsValue is reported because
    // it is checked first.
    missingId: {
      id = R.id.accountCopyBtn;
      TextView accountCopyBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountCopyBtn == null) {
        break missingId;
      }

      id = R.id.accountNum;
      TextView accountNum = ViewBindings.findChildViewById(rootView, id);
      if (accountNum == null) {
        break missingId;
      }

      id = R.id.customerServiceBall;
      // A view with this id that is not a DraggableCircleView causes a ClassCastException on
      // assignment rather than the missing-id error.
      DraggableCircleView customerServiceBall = ViewBindings.findChildViewById(rootView, id);
      if (customerServiceBall == null) {
        break missingId;
      }

      id = R.id.headerLogo;
      ImageView headerLogo = ViewBindings.findChildViewById(rootView, id);
      if (headerLogo == null) {
        break missingId;
      }

      id = R.id.listPanel;
      FrameLayout listPanel = ViewBindings.findChildViewById(rootView, id);
      if (listPanel == null) {
        break missingId;
      }

      id = R.id.memberBenefitBtn;
      TextView memberBenefitBtn = ViewBindings.findChildViewById(rootView, id);
      if (memberBenefitBtn == null) {
        break missingId;
      }

      id = R.id.memberBrand;
      ImageView memberBrand = ViewBindings.findChildViewById(rootView, id);
      if (memberBrand == null) {
        break missingId;
      }

      id = R.id.memberCard;
      ConstraintLayout memberCard = ViewBindings.findChildViewById(rootView, id);
      if (memberCard == null) {
        break missingId;
      }

      id = R.id.memberExpire;
      TextView memberExpire = ViewBindings.findChildViewById(rootView, id);
      if (memberExpire == null) {
        break missingId;
      }

      id = R.id.readStatsBar;
      LinearLayout readStatsBar = ViewBindings.findChildViewById(rootView, id);
      if (readStatsBar == null) {
        break missingId;
      }

      id = R.id.readStatsValue;
      TextView readStatsValue = ViewBindings.findChildViewById(rootView, id);
      if (readStatsValue == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      // The RecyclerView is only found here; this class sets no adapter or layout manager on it.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.todayStatsValue;
      TextView todayStatsValue = ViewBindings.findChildViewById(rootView, id);
      if (todayStatsValue == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast assumes a FrameLayout root; any other root class throws ClassCastException before
      // construction.
      return new ActivitySettingsBinding((FrameLayout) rootView, accountCopyBtn, accountNum,
          customerServiceBall, headerLogo, listPanel, memberBenefitBtn, memberBrand, memberCard,
          memberExpire, readStatsBar, readStatsValue, recyclerView, todayStatsValue, toolbar);
    }
    // getResourceName converts the failing id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // No binding is returned on this path, so a caller never holds an instance with a missing
    // view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
