/*
 * Binds the item_taskbar layout, whose root is a single ImageButton with no children. The inflate
 * overloads create that button and hand it to bind, which checks for null and casts. Callers use
 * getRoot() to reach the button.
 */
package com.elvinor.braindesktop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.elvinor.braindesktop.R;

public final class ItemTaskbarBinding implements ViewBinding {
  @NonNull
  private final ImageButton rootView;

  private ItemTaskbarBinding(@NonNull ImageButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ImageButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTaskbarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, so no parent layout params are applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTaskbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, provides layout params; the button is added to it only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_taskbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTaskbarBinding bind(@NonNull View rootView) {
    // No child lookup touches rootView, so this check alone stops a null from being wrapped.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast needs the layout's root to be an ImageButton; otherwise it throws
    // ClassCastException.
    return new ItemTaskbarBinding((ImageButton) rootView);
  }
}
