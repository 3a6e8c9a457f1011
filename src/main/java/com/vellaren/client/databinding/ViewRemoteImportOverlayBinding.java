/*
 * Binds view_remote_import_overlay: a FrameLayout root holding a top bar, a bottom bar, select-all
 * controls, a count label and close and import controls. inflate builds the tree and delegates to
 * bind. bind resolves eight children in a fixed order and throws on the first one that is absent.
 * The fields are final and public, so callers read these views directly.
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

public final class ViewRemoteImportOverlayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final TextView btnCloseSelection;

  @NonNull
  public final LinearLayout btnImport;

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

  private ViewRemoteImportOverlayBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout bottomBar, @NonNull TextView btnCloseSelection,
      @NonNull LinearLayout btnImport, @NonNull LinearLayout selectAllBar,
      @NonNull ImageView selectAllCheck, @NonNull FrameLayout selectAllCircle,
      @NonNull TextView selectionCountLabel, @NonNull FrameLayout topBar) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnCloseSelection = btnCloseSelection;
    this.btnImport = btnImport;
    this.selectAllBar = selectAllBar;
    this.selectAllCheck = selectAllCheck;
    this.selectAllCircle = selectAllCircle;
    this.selectionCountLabel = selectionCountLabel;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewRemoteImportOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewRemoteImportOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent shapes only the layout params; addView performs the attach and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.view_remote_import_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewRemoteImportOverlayBinding bind(@NonNull View rootView) {
    // On the first missing child view, breaks out with its id for the error message.
    int id;
    missingId: {
      // The eight lookups run in the order bottomBar, btnCloseSelection, btnImport, selectAllBar,
      // selectAllCheck, selectAllCircle, selectionCountLabel, topBar. Only the first failure is
      // reported, so fixing one missing id can expose the next.
      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnCloseSelection;
      TextView btnCloseSelection = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSelection == null) {
        break missingId;
      }

      id = R.id.btnImport;
      // btnImport is declared here as a LinearLayout. Since each assignment casts to the field
      // type, a btnImport of another class throws ClassCastException.
      LinearLayout btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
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
      // Example: if selectAllCircle is absent, the five views found before it are dropped, id
      // keeps selectAllCircle's id, and that name goes into the exception.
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

      // Unlike some sibling layouts, the root here is not bound as a named field of its own; the
      // cast still requires a FrameLayout root.
      return new ViewRemoteImportOverlayBinding((FrameLayout) rootView, bottomBar,
          btnCloseSelection, btnImport, selectAllBar, selectAllCheck, selectAllCircle,
          selectionCountLabel, topBar);
    }
    // The last id tried becomes the package:type/name string in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
