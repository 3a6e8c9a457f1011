/*
 * Gives typed access to the activity_user_agreement layout, a ScrollView whose one required child
 * is a TextView. Both inflate overloads inflate the layout and hand the tree to bind. bind either
 * returns the binding or throws NullPointerException naming the missing id.
 */
package com.vellaren.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellaren.client.R;

public final class ActivityUserAgreementBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView agreementText;

  private ActivityUserAgreementBinding(@NonNull ScrollView rootView,
      @NonNull TextView agreementText) {
    this.rootView = rootView;
    this.agreementText = agreementText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUserAgreementBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached tree: with no parent, the root gets no container layout parameters and
    // is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUserAgreementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_user_agreement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUserAgreementBinding bind(@NonNull View rootView) {
    // Only one view has to be found, so no labeled block is needed here. The id is still kept in a
    // variable so the error path can turn it into a resource name.
    int id = R.id.agreementText;
    TextView agreementText = ViewBindings.findChildViewById(rootView, id);
    if (agreementText == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // Throws ClassCastException if the inflated root is anything other than a ScrollView.
    return new ActivityUserAgreementBinding((ScrollView) rootView, agreementText);
  }
}
