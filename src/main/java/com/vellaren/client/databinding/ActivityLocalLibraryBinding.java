/*
 * Binds the local library screen's layout. Plain views are looked up by id and typed. Several ids
 * mark included layouts: the view found there is passed to that layout's own binding class, so
 * nested bindings expose their children in turn. `bind` walks the ids in a fixed order, stops at
 * the first one not found and throws with its resource name. Only when all are found does it build
 * the binding. `rootLayout` is the root itself, so it is the same view `getRoot` returns.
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

import com.vellaren.client.R;

public final class ActivityLocalLibraryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field is final and non-null once `bind` returns, and refers to a view in the tree
   * under `rootView`.
   */
  @NonNull
  public final ImageButton btnAdd;

  @NonNull
  public final ImageButton btnFilter;

  @NonNull
  public final ImageButton btnGrid;

  @NonNull
  public final ImageButton btnList;

  @NonNull
  public final ImageButton btnRefresh;

  @NonNull
  public final ImageButton btnRemoteBack;

  @NonNull
  public final ImageButton btnRemoteDelete;

  @NonNull
  public final ImageButton btnRemoteRename;

  @NonNull
  public final ImageButton btnSort;

  @NonNull
  public final LinearLayout contentColumn;

  @NonNull
  public final FrameLayout contentPanel;

  /**
   * A nested binding for an included layout. Its own views are reached through it, not as fields
   * of this class.
   */
  @NonNull
  public final ViewLibraryEmptyBinding emptyView;

  @NonNull
  public final PopoverImportBinding importPopover;

  @NonNull
  public final LinearLayout mainRow;

  @NonNull
  public final PopoverMenuBinding menuPopover;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final RecyclerView recyclerViewList;

  @NonNull
  public final ViewRemoteImportOverlayBinding remoteImportOverlay;

  @NonNull
  public final ViewRemoteImportProgressBinding remoteImportProgress;

  @NonNull
  public final LinearLayout remoteNavRow;

  @NonNull
  public final TextView remotePathLabel;

  /**
   * The same object as `rootView`, set by a cast in `bind` rather than by a lookup.
   */
  @NonNull
  public final FrameLayout rootLayout;

  @NonNull
  public final ViewSelectionOverlayBinding selectionOverlay;

  @NonNull
  public final IncludeLibrarySideMenuBinding sideMenu;

  @NonNull
  public final LinearLayout toolbarArea;

  /**
   * Typed as plain `View`, so only `View` methods are available without a cast.
   */
  @NonNull
  public final View toolbarMask;

  @NonNull
  public final LinearLayout toolbarRow;

  @NonNull
  public final FrameLayout toolbarTopRow;

  /**
   * Private, so instances come only from `bind`, which passes a found, non-null view or nested
   * binding for every argument.
   */
  private ActivityLocalLibraryBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnAdd,
      @NonNull ImageButton btnFilter, @NonNull ImageButton btnGrid, @NonNull ImageButton btnList,
      @NonNull ImageButton btnRefresh, @NonNull ImageButton btnRemoteBack,
      @NonNull ImageButton btnRemoteDelete, @NonNull ImageButton btnRemoteRename,
      @NonNull ImageButton btnSort, @NonNull LinearLayout contentColumn,
      @NonNull FrameLayout contentPanel, @NonNull ViewLibraryEmptyBinding emptyView,
      @NonNull PopoverImportBinding importPopover, @NonNull LinearLayout mainRow,
      @NonNull PopoverMenuBinding menuPopover, @NonNull RecyclerView recyclerView,
      @NonNull RecyclerView recyclerViewList,
      @NonNull ViewRemoteImportOverlayBinding remoteImportOverlay,
      @NonNull ViewRemoteImportProgressBinding remoteImportProgress,
      @NonNull LinearLayout remoteNavRow, @NonNull TextView remotePathLabel,
      @NonNull FrameLayout rootLayout, @NonNull ViewSelectionOverlayBinding selectionOverlay,
      @NonNull IncludeLibrarySideMenuBinding sideMenu, @NonNull LinearLayout toolbarArea,
      @NonNull View toolbarMask, @NonNull LinearLayout toolbarRow,
      @NonNull FrameLayout toolbarTopRow) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.btnFilter = btnFilter;
    this.btnGrid = btnGrid;
    this.btnList = btnList;
    this.btnRefresh = btnRefresh;
    this.btnRemoteBack = btnRemoteBack;
    this.btnRemoteDelete = btnRemoteDelete;
    this.btnRemoteRename = btnRemoteRename;
    this.btnSort = btnSort;
    this.contentColumn = contentColumn;
    this.contentPanel = contentPanel;
    this.emptyView = emptyView;
    this.importPopover = importPopover;
    this.mainRow = mainRow;
    this.menuPopover = menuPopover;
    this.recyclerView = recyclerView;
    this.recyclerViewList = recyclerViewList;
    this.remoteImportOverlay = remoteImportOverlay;
    this.remoteImportProgress = remoteImportProgress;
    this.remoteNavRow = remoteNavRow;
    this.remotePathLabel = remotePathLabel;
    this.rootLayout = rootLayout;
    this.selectionOverlay = selectionOverlay;
    this.sideMenu = sideMenu;
    this.toolbarArea = toolbarArea;
    this.toolbarMask = toolbarMask;
    this.toolbarRow = toolbarRow;
    this.toolbarTopRow = toolbarTopRow;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLocalLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, layout parameters on the root are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLocalLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // `attachToRoot` false makes the call return the layout root rather than the parent, which
    // `bind` needs since it casts that root to `FrameLayout`.
    View root = inflater.inflate(R.layout.activity_local_library, parent, false);
    if (attachToParent) {
      // A null parent with `attachToParent` true throws here. The one-argument overload avoids
      // this by passing false.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLocalLibraryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run in this order, so when several views are missing the error names the earliest.
    // For example, with `btnGrid` and `btnSort` both absent, `id` is `R.id.btnGrid` at the break.
    missingId: {
      id = R.id.btnAdd;
      // `findChildViewById` is generic, so the assignment casts its result. A view with this id
      // but another type throws `ClassCastException` rather than reaching the null check.
      ImageButton btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.btnFilter;
      ImageButton btnFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnFilter == null) {
        break missingId;
      }

      id = R.id.btnGrid;
      ImageButton btnGrid = ViewBindings.findChildViewById(rootView, id);
      if (btnGrid == null) {
        break missingId;
      }

      id = R.id.btnList;
      ImageButton btnList = ViewBindings.findChildViewById(rootView, id);
      if (btnList == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      ImageButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btnRemoteBack;
      ImageButton btnRemoteBack = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoteBack == null) {
        break missingId;
      }

      id = R.id.btnRemoteDelete;
      ImageButton btnRemoteDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoteDelete == null) {
        break missingId;
      }

      id = R.id.btnRemoteRename;
      ImageButton btnRemoteRename = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoteRename == null) {
        break missingId;
      }

      id = R.id.btnSort;
      ImageButton btnSort = ViewBindings.findChildViewById(rootView, id);
      if (btnSort == null) {
        break missingId;
      }

      id = R.id.contentColumn;
      LinearLayout contentColumn = ViewBindings.findChildViewById(rootView, id);
      if (contentColumn == null) {
        break missingId;
      }

      id = R.id.contentPanel;
      FrameLayout contentPanel = ViewBindings.findChildViewById(rootView, id);
      if (contentPanel == null) {
        break missingId;
      }

      id = R.id.emptyView;
      // Found as a plain `View` because the id marks an included layout's root. The nested `bind`
      // below then resolves that layout's own children.
      View viewLibraryEmpty = ViewBindings.findChildViewById(rootView, id);
      if (viewLibraryEmpty == null) {
        break missingId;
      }
      ViewLibraryEmptyBinding emptyView = ViewLibraryEmptyBinding.bind(viewLibraryEmpty);

      id = R.id.importPopover;
      View popoverImport = ViewBindings.findChildViewById(rootView, id);
      if (popoverImport == null) {
        break missingId;
      }
      PopoverImportBinding importPopover = PopoverImportBinding.bind(popoverImport);

      id = R.id.mainRow;
      LinearLayout mainRow = ViewBindings.findChildViewById(rootView, id);
      if (mainRow == null) {
        break missingId;
      }

      id = R.id.menuPopover;
      View popoverMenu = ViewBindings.findChildViewById(rootView, id);
      if (popoverMenu == null) {
        break missingId;
      }
      PopoverMenuBinding menuPopover = PopoverMenuBinding.bind(popoverMenu);

      id = R.id.recyclerView;
      // `recyclerView` and `recyclerViewList` are distinct required ids, so a layout holding only
      // one of them fails here or at the next lookup.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.recyclerViewList;
      RecyclerView recyclerViewList = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewList == null) {
        break missingId;
      }

      id = R.id.remoteImportOverlay;
      View viewRemoteImportOverlay = ViewBindings.findChildViewById(rootView, id);
      if (viewRemoteImportOverlay == null) {
        break missingId;
      }
      // The same pattern as the other included layouts: presence is checked here, and the nested
      // binding resolves the rest.
      ViewRemoteImportOverlayBinding remoteImportOverlay = ViewRemoteImportOverlayBinding.bind(viewRemoteImportOverlay);

      id = R.id.remoteImportProgress;
      View viewRemoteImportProgress = ViewBindings.findChildViewById(rootView, id);
      if (viewRemoteImportProgress == null) {
        break missingId;
      }
      ViewRemoteImportProgressBinding remoteImportProgress = ViewRemoteImportProgressBinding.bind(viewRemoteImportProgress);

      id = R.id.remoteNavRow;
      LinearLayout remoteNavRow = ViewBindings.findChildViewById(rootView, id);
      if (remoteNavRow == null) {
        break missingId;
      }

      id = R.id.remotePathLabel;
      TextView remotePathLabel = ViewBindings.findChildViewById(rootView, id);
      if (remotePathLabel == null) {
        break missingId;
      }

      // The root is cast, not looked up, so a root that is not a `FrameLayout` throws
      // `ClassCastException` here rather than the missing-view error. The cast sits between
      // lookups, so it runs only when every earlier id was found.
      FrameLayout rootLayout = (FrameLayout) rootView;

      id = R.id.selectionOverlay;
      View viewSelectionOverlay = ViewBindings.findChildViewById(rootView, id);
      if (viewSelectionOverlay == null) {
        break missingId;
      }
      ViewSelectionOverlayBinding selectionOverlay = ViewSelectionOverlayBinding.bind(viewSelectionOverlay);

      id = R.id.sideMenu;
      // The found view is named `sideMenu` and its binding `sideMenuBinding`. The binding is what
      // goes into the `sideMenu` field.
      View sideMenu = ViewBindings.findChildViewById(rootView, id);
      if (sideMenu == null) {
        break missingId;
      }
      IncludeLibrarySideMenuBinding sideMenuBinding = IncludeLibrarySideMenuBinding.bind(sideMenu);

      id = R.id.toolbarArea;
      LinearLayout toolbarArea = ViewBindings.findChildViewById(rootView, id);
      if (toolbarArea == null) {
        break missingId;
      }

      id = R.id.toolbarMask;
      View toolbarMask = ViewBindings.findChildViewById(rootView, id);
      if (toolbarMask == null) {
        break missingId;
      }

      id = R.id.toolbarRow;
      LinearLayout toolbarRow = ViewBindings.findChildViewById(rootView, id);
      if (toolbarRow == null) {
        break missingId;
      }

      id = R.id.toolbarTopRow;
      FrameLayout toolbarTopRow = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTopRow == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. Arguments follow the constructor's parameter
      // order, alphabetical by id. Many neighbours share a type, so a swapped pair would still
      // compile.
      return new ActivityLocalLibraryBinding((FrameLayout) rootView, btnAdd, btnFilter, btnGrid,
          btnList, btnRefresh, btnRemoteBack, btnRemoteDelete, btnRemoteRename, btnSort,
          contentColumn, contentPanel, emptyView, importPopover, mainRow, menuPopover, recyclerView,
          recyclerViewList, remoteImportOverlay, remoteImportProgress, remoteNavRow,
          remotePathLabel, rootLayout, selectionOverlay, sideMenuBinding, toolbarArea, toolbarMask,
          toolbarRow, toolbarTopRow);
    }
    // `id` holds the last value assigned before the break, which is the missing view.
    // `getResourceName` turns it into a package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as `NullPointerException`, so callers catching that type also catch a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
