/*
 * Binds the item_terminal_tab layout: a LinearLayout root holding a title TextView and a close
 * ImageButton. Both inflate overloads build the tree and pass it to bind, which resolves the close
 * button first and the title second, throwing for the first one missing. A built instance
 * therefore always has both children set. Callers with an already inflated tab view call bind
 * directly.
 */
package com.elvinor.braindesktop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvinor.braindesktop.R;

public final class ItemTerminalTabBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton tabClose;

  @NonNull
  public final TextView tabTitle;

  private ItemTerminalTabBinding(@NonNull LinearLayout rootView, @NonNull ImageButton tabClose,
      @NonNull TextView tabTitle) {
    this.rootView = rootView;
    this.tabClose = tabClose;
    this.tabTitle = tabTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTerminalTabBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the tab detached, with no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTerminalTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching gives fitting layout params, while the flag
    // below decides whether the tab is added.
    View root = inflater.inflate(R.layout.item_terminal_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTerminalTabBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.tabClose;
      // The search covers descendants of rootView only; a view with this id that is not an
      // ImageButton fails with ClassCastException here.
      ImageButton tabClose = ViewBindings.findChildViewById(rootView, id);
      if (tabClose == null) {
        break missingId;
      }

      id = R.id.tabTitle;
      TextView tabTitle = ViewBindings.findChildViewById(rootView, id);
      if (tabTitle == null) {
        break missingId;
      }

      // Both children were found; the cast also needs the root to be a LinearLayout.
      return new ItemTerminalTabBinding((LinearLayout) rootView, tabClose, tabTitle);
    }
    // Example: a tab layout lacking tabTitle ends with id set to R.id.tabTitle, so the message
    // gives that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
