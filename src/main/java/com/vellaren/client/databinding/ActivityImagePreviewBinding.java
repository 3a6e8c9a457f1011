/*
 * Binds the image preview layout, whose root frame is exposed both as `getRoot` and as
 * `previewRoot`, next to the zoomable image inside it. `inflate` builds the tree and `bind` checks
 * the one required child.
 */
package com.vellaren.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellaren.client.R;
import com.vellaren.client.ui.widget.ZoomableImageView;

public final class ActivityImagePreviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout previewRoot;

  @NonNull
  public final ZoomableImageView zoomImage;

  private ActivityImagePreviewBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout previewRoot, @NonNull ZoomableImageView zoomImage) {
    this.rootView = rootView;
    this.previewRoot = previewRoot;
    this.zoomImage = zoomImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImagePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImagePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout root itself, which `bind` needs to cast.
    View root = inflater.inflate(R.layout.activity_image_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImagePreviewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The root needs no lookup: it is cast directly, so `previewRoot` and `getRoot` return the
      // same view. A root that is not a `FrameLayout` throws `ClassCastException` here.
      FrameLayout previewRoot = (FrameLayout) rootView;

      id = R.id.zoomImage;
      // `zoomImage` is the only child looked up, so it is the only id the error below can name.
      ZoomableImageView zoomImage = ViewBindings.findChildViewById(rootView, id);
      if (zoomImage == null) {
        break missingId;
      }

      return new ActivityImagePreviewBinding((FrameLayout) rootView, previewRoot, zoomImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
