/*
 * Wraps one inflated item_wifi_received layout and exposes its root LinearLayout and three
 * TextViews as fields, so callers don't repeat id lookups. Both inflate overloads build the view
 * tree and hand it to bind. bind finds each child by id and builds the instance, and it can also
 * be called on a view inflated some other way. The constructor is private and only bind calls it,
 * so every instance holds views that bind has already checked to exist.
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

import com.vellaren.client.R;

public final class ItemWifiReceivedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView extBadge;

  @NonNull
  public final TextView fileName;

  @NonNull
  public final TextView fileSize;

  private ItemWifiReceivedBinding(@NonNull LinearLayout rootView, @NonNull TextView extBadge,
      @NonNull TextView fileName, @NonNull TextView fileSize) {
    this.rootView = rootView;
    this.extBadge = extBadge;
    this.fileName = fileName;
    this.fileSize = fileSize;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWifiReceivedBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the inflater creates no container-specific layout params for the
    // root and attaches it nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWifiReceivedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create matching layout params; false stops the
    // inflater from attaching, because attaching happens below through addView. When
    // attachToParent is true, parent must not be null, or addView throws.
    View root = inflater.inflate(R.layout.item_wifi_received, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWifiReceivedBinding bind(@NonNull View rootView) {
    // On the first missing child view, breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.extBadge;
      TextView extBadge = ViewBindings.findChildViewById(rootView, id);
      if (extBadge == null) {
        break missingId;
      }

      id = R.id.fileName;
      TextView fileName = ViewBindings.findChildViewById(rootView, id);
      if (fileName == null) {
        break missingId;
      }

      id = R.id.fileSize;
      TextView fileSize = ViewBindings.findChildViewById(rootView, id);
      if (fileSize == null) {
        break missingId;
      }

      // The cast runs only after all three children are found, and it throws ClassCastException if
      // the layout root is not a LinearLayout.
      return new ItemWifiReceivedBinding((LinearLayout) rootView, extBadge, fileName, fileSize);
    }
    // id still holds the id of the lookup that failed. getResourceName turns it into a readable
    // package:type/name string, so a missing fileSize view is reported by its resource name rather
    // than as a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
