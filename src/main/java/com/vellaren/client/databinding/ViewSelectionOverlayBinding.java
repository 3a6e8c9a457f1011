/*
 * Holds typed references to the views of the selection overlay layout: a top bar with a close
 * button, a select-all circle and check, and a count label, plus a bottom bar of action containers
 * (collect, cover, delete, pin, rename, share) with two text labels. Callers get an instance
 * either by inflating the layout through inflate or by wrapping an already inflated view through
 * bind. Both paths end in bind, which looks up each of the fifteen required children by ID in a
 * fixed order. It builds the holder only if every child is found, and otherwise throws an
 * exception that names the first absent ID.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellaren.client.R;

/**
 * Instances cannot change after creation: every public field is final and is set once by the
 * private constructor, so the static factories are the only way to get one.
 */
public final class ViewSelectionOverlayBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it as a FrameLayout rather than a
   * plain View.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final TextView btnCloseSelection;

  @NonNull
  public final LinearLayout btnCollect;

  @NonNull
  public final LinearLayout btnCover;

  @NonNull
  public final LinearLayout btnDelete;

  @NonNull
  public final LinearLayout btnPin;

  @NonNull
  public final LinearLayout btnRename;

  @NonNull
  public final LinearLayout btnShare;

  @NonNull
  public final TextView collectLabel;

  @NonNull
  public final TextView pinLabel;

  @NonNull
  public final LinearLayout selectAllBar;

  @NonNull
  public final ImageView selectAllCheck;

  @NonNull
  public final FrameLayout selectAllCircle;

  @NonNull
  public final TextView selectionCountLabel;

  @NonNull
  public final FrameLayout topBar;

  /**
   * Private so that an instance exists only after bind has confirmed that every child view is
   * present.
   */
  private ViewSelectionOverlayBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout bottomBar, @NonNull TextView btnCloseSelection,
      @NonNull LinearLayout btnCollect, @NonNull LinearLayout btnCover,
      @NonNull LinearLayout btnDelete, @NonNull LinearLayout btnPin,
      @NonNull LinearLayout btnRename, @NonNull LinearLayout btnShare,
      @NonNull TextView collectLabel, @NonNull TextView pinLabel,
      @NonNull LinearLayout selectAllBar, @NonNull ImageView selectAllCheck,
      @NonNull FrameLayout selectAllCircle, @NonNull TextView selectionCountLabel,
      @NonNull FrameLayout topBar) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnCloseSelection = btnCloseSelection;
    this.btnCollect = btnCollect;
    this.btnCover = btnCover;
    this.btnDelete = btnDelete;
    this.btnPin = btnPin;
    this.btnRename = btnRename;
    this.btnShare = btnShare;
    this.collectLabel = collectLabel;
    this.pinLabel = pinLabel;
    this.selectAllBar = selectAllBar;
    this.selectAllCheck = selectAllCheck;
    this.selectAllCircle = selectAllCircle;
    this.selectionCountLabel = selectionCountLabel;
    this.topBar = topBar;
  }

  /**
   * Narrows the ViewBinding return type to FrameLayout, so callers can use FrameLayout methods on
   * the root without casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root gets no layout parameters derived from a
   * parent.
   */
  @NonNull
  public static ViewSelectionOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSelectionOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout root itself; attaching
    // is then done by hand. A parent passed with attachToParent false still supplies layout
    // parameters, and attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.view_selection_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSelectionOverlayBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so after a break it names the view that was not
    // found.
    int id;
    // Any break leaves this block early and skips construction, which sends control to the
    // exception below.
    missingId: {
      id = R.id.bottomBar;
      // Searches the descendants of rootView for the ID and yields null when there is no match.
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnCloseSelection;
      TextView btnCloseSelection = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSelection == null) {
        break missingId;
      }

      id = R.id.btnCollect;
      LinearLayout btnCollect = ViewBindings.findChildViewById(rootView, id);
      if (btnCollect == null) {
        break missingId;
      }

      id = R.id.btnCover;
      LinearLayout btnCover = ViewBindings.findChildViewById(rootView, id);
      if (btnCover == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      LinearLayout btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnPin;
      LinearLayout btnPin = ViewBindings.findChildViewById(rootView, id);
      if (btnPin == null) {
        break missingId;
      }

      id = R.id.btnRename;
      LinearLayout btnRename = ViewBindings.findChildViewById(rootView, id);
      if (btnRename == null) {
        break missingId;
      }

      id = R.id.btnShare;
      LinearLayout btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.collectLabel;
      TextView collectLabel = ViewBindings.findChildViewById(rootView, id);
      if (collectLabel == null) {
        break missingId;
      }

      id = R.id.pinLabel;
      TextView pinLabel = ViewBindings.findChildViewById(rootView, id);
      if (pinLabel == null) {
        break missingId;
      }

      id = R.id.selectAllBar;
      LinearLayout selectAllBar = ViewBindings.findChildViewById(rootView, id);
      if (selectAllBar == null) {
        break missingId;
      }

      id = R.id.selectAllCheck;
      ImageView selectAllCheck = ViewBindings.findChildViewById(rootView, id);
      if (selectAllCheck == null) {
        break missingId;
      }

      id = R.id.selectAllCircle;
      FrameLayout selectAllCircle = ViewBindings.findChildViewById(rootView, id);
      if (selectAllCircle == null) {
        break missingId;
      }

      id = R.id.selectionCountLabel;
      TextView selectionCountLabel = ViewBindings.findChildViewById(rootView, id);
      if (selectionCountLabel == null) {
        break missingId;
      }

      id = R.id.topBar;
      FrameLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeed; the cast throws a ClassCastException if the
      // root is not a FrameLayout.
      return new ViewSelectionOverlayBinding((FrameLayout) rootView, bottomBar, btnCloseSelection,
          btnCollect, btnCover, btnDelete, btnPin, btnRename, btnShare, collectLabel, pinLabel,
          selectAllBar, selectAllCheck, selectAllCircle, selectionCountLabel, topBar);
    }
    // Turns the numeric ID into its full resource name, in the form package:type/entry, so the
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // For example, if every view up to pinLabel is found but selectAllBar is not, the message ends
    // with the resource name of selectAllBar.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
