/*
 * Binds the item_file_list layout: five children (date, icon, name, size and type views) plus the
 * LinearLayout root, which is exposed again as fileItem. Both inflate overloads end in bind, which
 * resolves the children in a fixed order and throws for the first absent one, so later ids are
 * never searched after a miss. Every field is non-null once construction succeeds. Callers that
 * hold an already inflated row view can skip inflation and call bind directly.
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

public final class ItemFileListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView fileDate;

  @NonNull
  public final ImageView fileIcon;

  @NonNull
  public final LinearLayout fileItem;

  @NonNull
  public final TextView fileName;

  @NonNull
  public final TextView fileSize;

  @NonNull
  public final TextView fileType;

  private ItemFileListBinding(@NonNull LinearLayout rootView, @NonNull TextView fileDate,
      @NonNull ImageView fileIcon, @NonNull LinearLayout fileItem, @NonNull TextView fileName,
      @NonNull TextView fileSize, @NonNull TextView fileType) {
    this.rootView = rootView;
    this.fileDate = fileDate;
    this.fileIcon = fileIcon;
    this.fileItem = fileItem;
    this.fileName = fileName;
    this.fileSize = fileSize;
    this.fileType = fileType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFileListBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFileListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent but not attaching keeps layout params correct while the caller
    // decides whether the view joins the parent now.
    View root = inflater.inflate(R.layout.item_file_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFileListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.fileDate;
      // Each lookup searches only below rootView, and the view type is taken from the variable, so
      // a wrong type with a matching id raises ClassCastException.
      TextView fileDate = ViewBindings.findChildViewById(rootView, id);
      if (fileDate == null) {
        break missingId;
      }

      id = R.id.fileIcon;
      ImageView fileIcon = ViewBindings.findChildViewById(rootView, id);
      if (fileIcon == null) {
        break missingId;
      }

      // fileItem is the root itself, so it needs no lookup and cannot fail; fileItem and getRoot()
      // return the same object.
      LinearLayout fileItem = (LinearLayout) rootView;

      id = R.id.fileName;
      TextView fileName = ViewBindings.findChildViewById(rootView, id);
      if (fileName == null) {
        break missingId;
      }

      id = R.id.fileSize;
      TextView fileSize = ViewBindings.findChildViewById(rootView, id);
      if (fileSize == null) {
        break missingId;
      }

      id = R.id.fileType;
      TextView fileType = ViewBindings.findChildViewById(rootView, id);
      if (fileType == null) {
        break missingId;
      }

      // Arguments follow constructor order: the root, then the fields in alphabetical order, with
      // fileItem between fileIcon and fileName.
      return new ItemFileListBinding((LinearLayout) rootView, fileDate, fileIcon, fileItem, fileName,
          fileSize, fileType);
    }
    // Example: with fileDate, fileIcon and fileName present but fileSize missing, id is
    // R.id.fileSize, fileType is never searched, and the message names fileSize.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
