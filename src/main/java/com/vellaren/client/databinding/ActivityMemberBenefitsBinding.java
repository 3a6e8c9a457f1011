/*
 * Holds typed references to the views of the member benefits layout, so callers can reach them
 * without repeated lookups. Callers get an instance from an inflate method, which inflates the
 * layout and hands it to bind, or by calling bind directly on a view tree they already have. bind
 * finds each of the twenty child views by id in a fixed order. It builds the object only when
 * every view is found; otherwise it throws and names the first id it could not find. The instance
 * has no other state, and its fields are final, so they point at the same views for the object's
 * whole life.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellaren.client.R;

public final class ActivityMemberBenefitsBinding implements ViewBinding {
  /**
   * The root of the inflated tree is private and is reached only through getRoot, which returns it
   * typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView accountCopyBtn;

  @NonNull
  public final TextView accountNum;

  @NonNull
  public final LinearLayout benefitTable;

  @NonNull
  public final FrameLayout benefitTableWrap;

  @NonNull
  public final ConstraintLayout bottomBar;

  @NonNull
  public final TextView bottomPrice;

  @NonNull
  public final TextView bottomTip;

  @NonNull
  public final ImageView headerLogo;

  @NonNull
  public final ImageView memberBrand;

  @NonNull
  public final ConstraintLayout memberCard;

  /**
   * This field is typed as a plain View, so callers get only the base View methods unless they
   * cast.
   */
  @NonNull
  public final View memberColumnBorder;

  @NonNull
  public final TextView memberExpire;

  @NonNull
  public final TextView noticeText;

  @NonNull
  public final TextView openBtn;

  @NonNull
  public final LinearLayout planRow;

  @NonNull
  public final TextView privilegeDesc;

  @NonNull
  public final LinearLayout scrollContent;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView vipServiceLink;

  /**
   * The constructor is private, so instances come only from bind, which has already checked that
   * no argument is null.
   */
  private ActivityMemberBenefitsBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView accountCopyBtn, @NonNull TextView accountNum,
      @NonNull LinearLayout benefitTable, @NonNull FrameLayout benefitTableWrap,
      @NonNull ConstraintLayout bottomBar, @NonNull TextView bottomPrice,
      @NonNull TextView bottomTip, @NonNull ImageView headerLogo, @NonNull ImageView memberBrand,
      @NonNull ConstraintLayout memberCard, @NonNull View memberColumnBorder,
      @NonNull TextView memberExpire, @NonNull TextView noticeText, @NonNull TextView openBtn,
      @NonNull LinearLayout planRow, @NonNull TextView privilegeDesc,
      @NonNull LinearLayout scrollContent, @NonNull NestedScrollView scrollView,
      @NonNull Toolbar toolbar, @NonNull TextView vipServiceLink) {
    this.rootView = rootView;
    this.accountCopyBtn = accountCopyBtn;
    this.accountNum = accountNum;
    this.benefitTable = benefitTable;
    this.benefitTableWrap = benefitTableWrap;
    this.bottomBar = bottomBar;
    this.bottomPrice = bottomPrice;
    this.bottomTip = bottomTip;
    this.headerLogo = headerLogo;
    this.memberBrand = memberBrand;
    this.memberCard = memberCard;
    this.memberColumnBorder = memberColumnBorder;
    this.memberExpire = memberExpire;
    this.noticeText = noticeText;
    this.openBtn = openBtn;
    this.planRow = planRow;
    this.privilegeDesc = privilegeDesc;
    this.scrollContent = scrollContent;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
    this.vipServiceLink = vipServiceLink;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same ConstraintLayout that bind received, so callers can attach it to a window
    // or to a parent.
    return rootView;
  }

  @NonNull
  public static ActivityMemberBenefitsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is created detached and without layout params
    // from any parent, and the caller must attach it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMemberBenefitsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so LayoutInflater can build matching layout params from the root's
    // attributes; attachToRoot is always false here, and attaching is done below instead.
    View root = inflater.inflate(R.layout.activity_member_benefits, parent, false);
    // When attachToParent is true the parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind does the id checks, so a layout that lacks any required view fails here rather than
    // later, at first use.
    return bind(root);
  }

  @NonNull
  public static ActivityMemberBenefitsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Every lookup assigns id before it searches, so when a break leaves the block, id still holds
    // the id that was not found. The order of lookups therefore decides which name is reported
    // when several views are missing: with both accountNum and toolbar absent, the message names
    // accountNum.
    missingId: {
      id = R.id.accountCopyBtn;
      // findChildViewById searches the descendants of rootView and yields null when no view
      // carries the id. The result is assigned to the declared type, so a view with the right id
      // but a different class throws ClassCastException instead of reaching the missing-id branch.
      TextView accountCopyBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountCopyBtn == null) {
        break missingId;
      }

      id = R.id.accountNum;
      TextView accountNum = ViewBindings.findChildViewById(rootView, id);
      if (accountNum == null) {
        break missingId;
      }

      id = R.id.benefitTable;
      LinearLayout benefitTable = ViewBindings.findChildViewById(rootView, id);
      if (benefitTable == null) {
        break missingId;
      }

      id = R.id.benefitTableWrap;
      FrameLayout benefitTableWrap = ViewBindings.findChildViewById(rootView, id);
      if (benefitTableWrap == null) {
        break missingId;
      }

      id = R.id.bottomBar;
      ConstraintLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.bottomPrice;
      TextView bottomPrice = ViewBindings.findChildViewById(rootView, id);
      if (bottomPrice == null) {
        break missingId;
      }

      id = R.id.bottomTip;
      TextView bottomTip = ViewBindings.findChildViewById(rootView, id);
      if (bottomTip == null) {
        break missingId;
      }

      id = R.id.headerLogo;
      ImageView headerLogo = ViewBindings.findChildViewById(rootView, id);
      if (headerLogo == null) {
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

      id = R.id.memberColumnBorder;
      // memberColumnBorder is checked like the others, so even this plain View must be present in
      // the layout.
      View memberColumnBorder = ViewBindings.findChildViewById(rootView, id);
      if (memberColumnBorder == null) {
        break missingId;
      }

      id = R.id.memberExpire;
      TextView memberExpire = ViewBindings.findChildViewById(rootView, id);
      if (memberExpire == null) {
        break missingId;
      }

      id = R.id.noticeText;
      TextView noticeText = ViewBindings.findChildViewById(rootView, id);
      if (noticeText == null) {
        break missingId;
      }

      id = R.id.openBtn;
      TextView openBtn = ViewBindings.findChildViewById(rootView, id);
      if (openBtn == null) {
        break missingId;
      }

      id = R.id.planRow;
      LinearLayout planRow = ViewBindings.findChildViewById(rootView, id);
      if (planRow == null) {
        break missingId;
      }

      id = R.id.privilegeDesc;
      TextView privilegeDesc = ViewBindings.findChildViewById(rootView, id);
      if (privilegeDesc == null) {
        break missingId;
      }

      id = R.id.scrollContent;
      LinearLayout scrollContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollContent == null) {
        break missingId;
      }

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.vipServiceLink;
      TextView vipServiceLink = ViewBindings.findChildViewById(rootView, id);
      if (vipServiceLink == null) {
        break missingId;
      }

      // Reached only when all twenty lookups succeeded. The cast assumes the layout's root is a
      // ConstraintLayout; a different root type throws ClassCastException here instead of the
      // missing-view error.
      return new ActivityMemberBenefitsBinding((ConstraintLayout) rootView, accountCopyBtn,
          accountNum, benefitTable, benefitTableWrap, bottomBar, bottomPrice, bottomTip, headerLogo,
          memberBrand, memberCard, memberColumnBorder, memberExpire, noticeText, openBtn, planRow,
          privilegeDesc, scrollContent, scrollView, toolbar, vipServiceLink);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message; this
    // line is reached only through a break, so id always holds an id that was looked up.
    String missingId = rootView.getResources().getResourceName(id);
    // No binding is returned on this path, so callers never receive a partly filled object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
