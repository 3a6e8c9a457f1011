/*
 * Gives typed access to the five child views of the reader settings layout, whose root is a
 * NestedScrollView. The inflate methods inflate that layout and pass the result to bind. bind
 * looks up each view by id in order, then either builds the object or throws, naming the first id
 * that was absent.
 */
package com.vellaren.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellaren.client.R;

public final class ActivityReaderSettingsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout directionRow;

  @NonNull
  public final TextView habitsTitle;

  @NonNull
  public final LinearLayout statusBarRow;

  /**
   * Held as SwitchCompat, so the view with this id in the layout must be that class or a subclass,
   * or the lookup assignment throws.
   */
  @NonNull
  public final SwitchCompat statusBarSwitch;

  @NonNull
  public final LinearLayout turnRow;

  private ActivityReaderSettingsBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout directionRow, @NonNull TextView habitsTitle,
      @NonNull LinearLayout statusBarRow, @NonNull SwitchCompat statusBarSwitch,
      @NonNull LinearLayout turnRow) {
    this.rootView = rootView;
    this.directionRow = directionRow;
    this.habitsTitle = habitsTitle;
    this.statusBarRow = statusBarRow;
    this.statusBarSwitch = statusBarSwitch;
    this.turnRow = turnRow;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReaderSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the tree detached, with no parent and no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReaderSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_reader_settings, parent, false);
    // A true flag with a null parent would make addView fail, so callers who want the view
    // attached must supply the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReaderSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run in declaration order; if both directionRow and turnRow are missing, id still
    // holds directionRow's id when the block is left, so that is the name reported.
    missingId: {
      id = R.id.directionRow;
      LinearLayout directionRow = ViewBindings.findChildViewById(rootView, id);
      if (directionRow == null) {
        break missingId;
      }

      id = R.id.habitsTitle;
      TextView habitsTitle = ViewBindings.findChildViewById(rootView, id);
      if (habitsTitle == null) {
        break missingId;
      }

      id = R.id.statusBarRow;
      LinearLayout statusBarRow = ViewBindings.findChildViewById(rootView, id);
      if (statusBarRow == null) {
        break missingId;
      }

      id = R.id.statusBarSwitch;
      SwitchCompat statusBarSwitch = ViewBindings.findChildViewById(rootView, id);
      if (statusBarSwitch == null) {
        break missingId;
      }

      id = R.id.turnRow;
      LinearLayout turnRow = ViewBindings.findChildViewById(rootView, id);
      if (turnRow == null) {
        break missingId;
      }

      // The cast requires the bound root itself to be a NestedScrollView.
      return new ActivityReaderSettingsBinding((NestedScrollView) rootView, directionRow,
          habitsTitle, statusBarRow, statusBarSwitch, turnRow);
    }
    // Reached only after a break, with id naming the view that was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
