/*
 * Binds the feedback screen's layout to typed view fields. `inflate` builds the view tree from the
 * layout resource and hands its root to `bind`. `bind` looks up each required child by id and
 * either returns a binding that holds all of them or throws, naming the first id it could not
 * find. All fields are final, so a binding refers to one view tree for its whole life.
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

public final class ActivityFeedbackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnSubmit;

  @NonNull
  public final EditText contactField;

  @NonNull
  public final EditText feedbackContent;

  @NonNull
  public final TextView feedbackPlaceholder;

  private ActivityFeedbackBinding(@NonNull LinearLayout rootView, @NonNull TextView btnSubmit,
      @NonNull EditText contactField, @NonNull EditText feedbackContent,
      @NonNull TextView feedbackPlaceholder) {
    this.rootView = rootView;
    this.btnSubmit = btnSubmit;
    this.contactField = contactField;
    this.feedbackContent = feedbackContent;
    this.feedbackPlaceholder = feedbackPlaceholder;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // `attachToRoot` is passed as false so the call returns the inflated root rather than the
    // parent, which `bind` needs; any attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_feedback, parent, false);
    if (attachToParent) {
      // A null parent with `attachToParent` true throws here. The one-argument overload avoids
      // this by passing false.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFeedbackBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnSubmit;
      TextView btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.contactField;
      EditText contactField = ViewBindings.findChildViewById(rootView, id);
      if (contactField == null) {
        break missingId;
      }

      id = R.id.feedbackContent;
      EditText feedbackContent = ViewBindings.findChildViewById(rootView, id);
      if (feedbackContent == null) {
        break missingId;
      }

      id = R.id.feedbackPlaceholder;
      TextView feedbackPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (feedbackPlaceholder == null) {
        break missingId;
      }

      // The root is cast to `LinearLayout`, so a root of another type throws `ClassCastException`
      // instead of the missing-view error.
      return new ActivityFeedbackBinding((LinearLayout) rootView, btnSubmit, contactField,
          feedbackContent, feedbackPlaceholder);
    }
    // If the contact field is absent, `id` still holds `R.id.contactField` when the break leaves
    // the block, so the message names that resource and the later lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
