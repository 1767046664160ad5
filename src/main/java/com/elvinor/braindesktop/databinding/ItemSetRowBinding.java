/*
 * Binds the item_set_row layout: a LinearLayout root holding an icon, title and description text,
 * a nested rowMain LinearLayout, and two FrameLayout slots, rowExtra and rowTrailing. Inflation
 * always ends in bind, which searches the six children in alphabetical order and throws for the
 * first one absent, so no partly filled binding is ever returned. Unlike the root, rowMain is a
 * separate child found by id. Both FrameLayouts are exposed so callers can place their own views
 * in them.
 */
package com.elvinor.braindesktop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvinor.braindesktop.R;

public final class ItemSetRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView rowDesc;

  @NonNull
  public final FrameLayout rowExtra;

  @NonNull
  public final ImageView rowIcon;

  @NonNull
  public final LinearLayout rowMain;

  @NonNull
  public final TextView rowTitle;

  @NonNull
  public final FrameLayout rowTrailing;

  private ItemSetRowBinding(@NonNull LinearLayout rootView, @NonNull TextView rowDesc,
      @NonNull FrameLayout rowExtra, @NonNull ImageView rowIcon, @NonNull LinearLayout rowMain,
      @NonNull TextView rowTitle, @NonNull FrameLayout rowTrailing) {
    this.rootView = rootView;
    this.rowDesc = rowDesc;
    this.rowExtra = rowExtra;
    this.rowIcon = rowIcon;
    this.rowMain = rowMain;
    this.rowTitle = rowTitle;
    this.rowTrailing = rowTrailing;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSetRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the row is returned detached and without container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSetRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent shapes layout params only; the row joins the parent only through the
    // addView below.
    View root = inflater.inflate(R.layout.item_set_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSetRowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The check order is fixed: rowDesc, rowExtra, rowIcon, rowMain, rowTitle, rowTrailing; a
      // miss anywhere skips every later lookup.
      id = R.id.rowDesc;
      TextView rowDesc = ViewBindings.findChildViewById(rootView, id);
      if (rowDesc == null) {
        break missingId;
      }

      id = R.id.rowExtra;
      // The view type comes from the variable, so a view with this id that is not a FrameLayout
      // fails with ClassCastException rather than returning null.
      FrameLayout rowExtra = ViewBindings.findChildViewById(rootView, id);
      if (rowExtra == null) {
        break missingId;
      }

      id = R.id.rowIcon;
      ImageView rowIcon = ViewBindings.findChildViewById(rootView, id);
      if (rowIcon == null) {
        break missingId;
      }

      id = R.id.rowMain;
      // rowMain is searched like the other children, so, unlike the root, it can be the missing
      // view that ends the block.
      LinearLayout rowMain = ViewBindings.findChildViewById(rootView, id);
      if (rowMain == null) {
        break missingId;
      }

      id = R.id.rowTitle;
      TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
      if (rowTitle == null) {
        break missingId;
      }

      id = R.id.rowTrailing;
      FrameLayout rowTrailing = ViewBindings.findChildViewById(rootView, id);
      if (rowTrailing == null) {
        break missingId;
      }

      // Reaching this line means all six lookups succeeded; the cast also needs the root itself to
      // be a LinearLayout.
      return new ItemSetRowBinding((LinearLayout) rootView, rowDesc, rowExtra, rowIcon, rowMain,
          rowTitle, rowTrailing);
    }
    // Example: if every view up to rowMain is found but rowTitle is not, id is R.id.rowTitle,
    // rowTrailing is never searched, and the message names rowTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
