/*
 * Binds the view_start_menu layout: a LinearLayout root holding nine named children, among them a
 * RecyclerView list, an EditText, two ImageButtons, three LinearLayout sections and two TextViews.
 * Both inflate overloads build the tree and pass it to bind. bind searches the children in
 * alphabetical order, from allAppsLabel to startFooter, and throws at the first one missing, so no
 * later child is searched after a miss. A built instance has every field set and stays tied to
 * that one tree. Code holding an already inflated view calls bind directly.
 */
package com.elvinor.braindesktop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvinor.braindesktop.R;

public final class ViewStartMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView allAppsLabel;

  @NonNull
  public final RecyclerView appList;

  @NonNull
  public final TextView pageDots;

  @NonNull
  public final ImageButton powerButton;

  @NonNull
  public final ImageButton promoClose;

  @NonNull
  public final LinearLayout promoRow;

  @NonNull
  public final LinearLayout promoSection;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final LinearLayout startFooter;

  private ViewStartMenuBinding(@NonNull LinearLayout rootView, @NonNull TextView allAppsLabel,
      @NonNull RecyclerView appList, @NonNull TextView pageDots, @NonNull ImageButton powerButton,
      @NonNull ImageButton promoClose, @NonNull LinearLayout promoRow,
      @NonNull LinearLayout promoSection, @NonNull EditText searchInput,
      @NonNull LinearLayout startFooter) {
    this.rootView = rootView;
    this.allAppsLabel = allAppsLabel;
    this.appList = appList;
    this.pageDots = pageDots;
    this.powerButton = powerButton;
    this.promoClose = promoClose;
    this.promoRow = promoRow;
    this.promoSection = promoSection;
    this.searchInput = searchInput;
    this.startFooter = startFooter;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewStartMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the tree is returned detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewStartMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params; adding the tree to it happens below and
    // only when attachToParent is true.
    View root = inflater.inflate(R.layout.view_start_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewStartMenuBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Every lookup searches only below rootView, so all nine ids must belong to descendants of the
    // root, never to the root itself.
    missingId: {
      id = R.id.allAppsLabel;
      TextView allAppsLabel = ViewBindings.findChildViewById(rootView, id);
      if (allAppsLabel == null) {
        break missingId;
      }

      id = R.id.appList;
      // The type comes from the variable, so a view with this id that is not a RecyclerView throws
      // ClassCastException instead of giving null.
      RecyclerView appList = ViewBindings.findChildViewById(rootView, id);
      if (appList == null) {
        break missingId;
      }

      id = R.id.pageDots;
      TextView pageDots = ViewBindings.findChildViewById(rootView, id);
      if (pageDots == null) {
        break missingId;
      }

      id = R.id.powerButton;
      ImageButton powerButton = ViewBindings.findChildViewById(rootView, id);
      if (powerButton == null) {
        break missingId;
      }

      id = R.id.promoClose;
      ImageButton promoClose = ViewBindings.findChildViewById(rootView, id);
      if (promoClose == null) {
        break missingId;
      }

      id = R.id.promoRow;
      // promoRow and promoSection are each looked up by their own id, so a layout holding only one
      // of them still fails at the other.
      LinearLayout promoRow = ViewBindings.findChildViewById(rootView, id);
      if (promoRow == null) {
        break missingId;
      }

      id = R.id.promoSection;
      LinearLayout promoSection = ViewBindings.findChildViewById(rootView, id);
      if (promoSection == null) {
        break missingId;
      }

      id = R.id.searchInput;
      // The field type is EditText, so the view with this id must be an EditText or a subclass of
      // it.
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.startFooter;
      LinearLayout startFooter = ViewBindings.findChildViewById(rootView, id);
      if (startFooter == null) {
        break missingId;
      }

      // Arguments follow constructor order: the root first, then the nine children in the order
      // they were checked.
      return new ViewStartMenuBinding((LinearLayout) rootView, allAppsLabel, appList, pageDots,
          powerButton, promoClose, promoRow, promoSection, searchInput, startFooter);
    }
    // Example: if the first four children resolve but promoClose does not, id is R.id.promoClose,
    // the last four are never searched, and the message names promoClose.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
