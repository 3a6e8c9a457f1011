/*
 * Gives typed access to the views of the activity_share_account layout: an EditText and two
 * TextViews under a LinearLayout root. Both inflate overloads build the view tree and pass it to
 * bind. bind can also be called on a tree that is already inflated. bind looks up every child
 * once, so the returned binding keeps the same view references for as long as it lives.
 */
package com.vellaren.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellaren.client.R;

public final class ActivityShareAccountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText accountField;

  @NonNull
  public final TextView btnSubmit;

  @NonNull
  public final TextView tipText;

  private ActivityShareAccountBinding(@NonNull LinearLayout rootView,
      @NonNull EditText accountField, @NonNull TextView btnSubmit, @NonNull TextView tipText) {
    this.rootView = rootView;
    this.accountField = accountField;
    this.btnSubmit = btnSubmit;
    this.tipText = tipText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShareAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShareAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout parameters are built for it. Attaching
    // happens separately through addView, so parent must be non-null whenever attachToParent is
    // true, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_share_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShareAccountBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the ID of the view that was not found.
    int id;
    // The lookups run in a fixed order and stop at the first miss. If both btnSubmit and tipText
    // are absent, the exception names btnSubmit only.
    missingId: {
      id = R.id.accountField;
      EditText accountField = ViewBindings.findChildViewById(rootView, id);
      if (accountField == null) {
        break missingId;
      }

      id = R.id.btnSubmit;
      TextView btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.tipText;
      TextView tipText = ViewBindings.findChildViewById(rootView, id);
      if (tipText == null) {
        break missingId;
      }

      // The layout's root must be a LinearLayout; any other root type throws ClassCastException
      // here, after every child lookup has succeeded.
      return new ActivityShareAccountBinding((LinearLayout) rootView, accountField, btnSubmit,
          tipText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
