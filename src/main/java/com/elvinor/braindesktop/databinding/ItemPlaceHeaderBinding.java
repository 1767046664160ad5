/*
 * Binds the item_place_header layout, whose root is a single TextView with no children to resolve.
 * The inflate overloads create that view and pass it to bind, which only checks for null and
 * casts. getRoot() is therefore the one view a caller works with.
 */
package com.elvinor.braindesktop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.elvinor.braindesktop.R;

public final class ItemPlaceHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemPlaceHeaderBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlaceHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlaceHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_place_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlaceHeaderBinding bind(@NonNull View rootView) {
    // With no child lookup to dereference rootView, this check is what stops a null root from
    // producing a binding around null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast needs the layout's root to be a TextView; any other type throws ClassCastException.
    return new ItemPlaceHeaderBinding((TextView) rootView);
  }
}
