/*
 * Binds the item_place layout: an icon, a label and the LinearLayout root, which is exposed a
 * second time as placeItem. Both inflate overloads build the tree and pass it to bind. bind checks
 * the two children in order and throws on the first one missing, so a built instance always has
 * all three references set. Code that already holds an inflated view calls bind directly.
 */
package com.elvinor.braindesktop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvinor.braindesktop.R;

public final class ItemPlaceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView placeIcon;

  @NonNull
  public final LinearLayout placeItem;

  @NonNull
  public final TextView placeLabel;

  private ItemPlaceBinding(@NonNull LinearLayout rootView, @NonNull ImageView placeIcon,
      @NonNull LinearLayout placeItem, @NonNull TextView placeLabel) {
    this.rootView = rootView;
    this.placeIcon = placeIcon;
    this.placeItem = placeItem;
    this.placeLabel = placeLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlaceBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent gives a detached tree without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; adding to it is left to the flag check
    // below.
    View root = inflater.inflate(R.layout.item_place, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlaceBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.placeIcon;
      // The lookup covers descendants of rootView only; a view with this id but a different type
      // fails at this assignment with ClassCastException.
      ImageView placeIcon = ViewBindings.findChildViewById(rootView, id);
      if (placeIcon == null) {
        break missingId;
      }

      // placeItem is taken from the root rather than searched for, so this step never leaves the
      // block but needs the root to be a LinearLayout.
      LinearLayout placeItem = (LinearLayout) rootView;

      id = R.id.placeLabel;
      TextView placeLabel = ViewBindings.findChildViewById(rootView, id);
      if (placeLabel == null) {
        break missingId;
      }

      return new ItemPlaceBinding((LinearLayout) rootView, placeIcon, placeItem, placeLabel);
    }
    // Example: if placeIcon resolves but placeLabel does not, id holds R.id.placeLabel and the
    // message gives its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
