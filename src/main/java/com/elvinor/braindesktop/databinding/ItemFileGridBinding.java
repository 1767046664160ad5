/*
 * Binds the item_file_grid layout: an icon, a name label and the LinearLayout root, which is
 * exposed a second time as fileItem. Inflation always ends in bind, which checks the two children
 * in order and throws for the first one missing. Because fileItem is the root itself, fileItem and
 * getRoot() refer to one object. Callers that hold a view that is already inflated go straight to
 * bind.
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

public final class ItemFileGridBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView fileIcon;

  @NonNull
  public final LinearLayout fileItem;

  @NonNull
  public final TextView fileName;

  private ItemFileGridBinding(@NonNull LinearLayout rootView, @NonNull ImageView fileIcon,
      @NonNull LinearLayout fileItem, @NonNull TextView fileName) {
    this.rootView = rootView;
    this.fileIcon = fileIcon;
    this.fileItem = fileItem;
    this.fileName = fileName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFileGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFileGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies layout params only; adding to it happens separately.
    View root = inflater.inflate(R.layout.item_file_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFileGridBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.fileIcon;
      // The result type is inferred from the variable, so a view with this id that is not an
      // ImageView fails with ClassCastException instead of returning null.
      ImageView fileIcon = ViewBindings.findChildViewById(rootView, id);
      if (fileIcon == null) {
        break missingId;
      }

      // fileItem comes from the root, not from a lookup, so this step can never leave the block;
      // it needs the root to be a LinearLayout.
      LinearLayout fileItem = (LinearLayout) rootView;

      id = R.id.fileName;
      TextView fileName = ViewBindings.findChildViewById(rootView, id);
      if (fileName == null) {
        break missingId;
      }

      return new ItemFileGridBinding((LinearLayout) rootView, fileIcon, fileItem, fileName);
    }
    // getResourceName gives the full package:type/entry form of the id that failed, naming the
    // view that the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
