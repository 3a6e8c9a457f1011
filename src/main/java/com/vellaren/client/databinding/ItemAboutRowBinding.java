/*
 * Gives typed access to the item_about_row layout: a RelativeLayout root with two TextViews and a
 * plain View. Both inflate overloads inflate the layout and finish in bind. bind finds the three
 * children in order before it builds the binding. When rows are created one at a time, the
 * three-argument overload with attachToParent false returns a row sized for the given parent but
 * not yet added to it.
 */
package com.vellaren.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellaren.client.R;

public final class ItemAboutRowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView detail;

  /**
   * The field is typed as plain View, so the lookup accepts a view of any class with this id.
   */
  @NonNull
  public final View line;

  @NonNull
  public final TextView title;

  private ItemAboutRowBinding(@NonNull RelativeLayout rootView, @NonNull TextView detail,
      @NonNull View line, @NonNull TextView title) {
    this.rootView = rootView;
    this.detail = detail;
    this.line = line;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAboutRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAboutRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout parameters only. Attaching through addView needs a non-null parent.
    View root = inflater.inflate(R.layout.item_about_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAboutRowBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the ID of the view that was not found.
    int id;
    // The lookup order is detail, line, then title. The first one that returns null is the one the
    // exception names.
    missingId: {
      id = R.id.detail;
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; otherwise ClassCastException is thrown.
      return new ItemAboutRowBinding((RelativeLayout) rootView, detail, line, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
