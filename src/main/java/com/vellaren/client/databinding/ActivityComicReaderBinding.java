/*
 * Binds the comic reader screen: inflate builds R.layout.activity_comic_reader, and bind resolves
 * twelve child views by ID plus the root itself, then passes all thirteen with the root to the
 * private constructor. Callers drive the reader's bars, pager, list and overlays through the
 * public final fields, each non-null once bind returns. Lookups run in a fixed order, and the
 * first absent ID aborts bind with a NullPointerException naming it.
 */
package com.vellaren.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.vellaren.client.R;
import com.vellaren.client.ui.reader.ReaderBottomBarView;
import com.vellaren.client.ui.reader.ReaderChromeBarLayout;
import com.vellaren.client.ui.reader.ReaderPullDismissView;
import com.vellaren.client.ui.reader.ReaderScrollFocusView;

public final class ActivityComicReaderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ReaderBottomBarView bottomBar;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final FrameLayout contentContainer;

  @NonNull
  public final LinearLayout fakeStatusBar;

  @NonNull
  public final TextView fakeStatusBattery;

  @NonNull
  public final FrameLayout loadingOverlay;

  @NonNull
  public final ReaderPullDismissView pullDismissView;

  /**
   * Same object as rootView, exposed under its own name rather than found by ID.
   */
  @NonNull
  public final FrameLayout readerRoot;

  @NonNull
  public final ReaderScrollFocusView scrollFocusView;

  @NonNull
  public final RecyclerView scrollList;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ReaderChromeBarLayout topBar;

  @NonNull
  public final ViewPager2 viewPager;

  private ActivityComicReaderBinding(@NonNull FrameLayout rootView,
      @NonNull ReaderBottomBarView bottomBar, @NonNull ImageButton btnClose,
      @NonNull FrameLayout contentContainer, @NonNull LinearLayout fakeStatusBar,
      @NonNull TextView fakeStatusBattery, @NonNull FrameLayout loadingOverlay,
      @NonNull ReaderPullDismissView pullDismissView, @NonNull FrameLayout readerRoot,
      @NonNull ReaderScrollFocusView scrollFocusView, @NonNull RecyclerView scrollList,
      @NonNull TextView titleText, @NonNull ReaderChromeBarLayout topBar,
      @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnClose = btnClose;
    this.contentContainer = contentContainer;
    this.fakeStatusBar = fakeStatusBar;
    this.fakeStatusBattery = fakeStatusBattery;
    this.loadingOverlay = loadingOverlay;
    this.pullDismissView = pullDismissView;
    this.readerRoot = readerRoot;
    this.scrollFocusView = scrollFocusView;
    this.scrollList = scrollList;
    this.titleText = titleText;
    this.topBar = topBar;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityComicReaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the tree with no parent, leaving the root detached and without layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityComicReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_comic_reader, parent, false);
    // Attachment is kept out of the inflate call and done by addView, so attachToParent true needs
    // a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityComicReaderBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up. If bottomBar and btnClose exist but contentContainer does
    // not, the break leaves id at R.id.contentContainer when the message is built.
    int id;
    missingId: {
      id = R.id.bottomBar;
      ReaderBottomBarView bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.fakeStatusBar;
      LinearLayout fakeStatusBar = ViewBindings.findChildViewById(rootView, id);
      if (fakeStatusBar == null) {
        break missingId;
      }

      id = R.id.fakeStatusBattery;
      TextView fakeStatusBattery = ViewBindings.findChildViewById(rootView, id);
      if (fakeStatusBattery == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.pullDismissView;
      ReaderPullDismissView pullDismissView = ViewBindings.findChildViewById(rootView, id);
      if (pullDismissView == null) {
        break missingId;
      }

      // The root is taken directly, with no lookup and no change to id, so it can never be the
      // reported missing view; the cast needs the inflated root to be a FrameLayout.
      FrameLayout readerRoot = (FrameLayout) rootView;

      id = R.id.scrollFocusView;
      ReaderScrollFocusView scrollFocusView = ViewBindings.findChildViewById(rootView, id);
      if (scrollFocusView == null) {
        break missingId;
      }

      id = R.id.scrollList;
      RecyclerView scrollList = ViewBindings.findChildViewById(rootView, id);
      if (scrollList == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.topBar;
      ReaderChromeBarLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The root goes in twice, once as rootView and once as readerRoot; the other twelve
      // arguments are the views checked above.
      return new ActivityComicReaderBinding((FrameLayout) rootView, bottomBar, btnClose,
          contentContainer, fakeStatusBar, fakeStatusBattery, loadingOverlay, pullDismissView,
          readerRoot, scrollFocusView, scrollList, titleText, topBar, viewPager);
    }
    // Only reached through a break; getResourceName turns the stored int into the
    // package-qualified name shown in the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
