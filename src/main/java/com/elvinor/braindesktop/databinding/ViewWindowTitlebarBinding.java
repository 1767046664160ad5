/*
 * Wraps the window title bar layout, giving typed access to its title text and its close,
 * maximize, minimize and snap-left/right buttons. The inflate overloads build the tree and hand it
 * to bind, which resolves each child by ID. bind throws on the first one that is absent, so a
 * returned instance always has all fields set.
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

public final class ViewWindowTitlebarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnMax;

  @NonNull
  public final ImageButton btnMin;

  @NonNull
  public final ImageButton btnSnapLeft;

  @NonNull
  public final ImageButton btnSnapRight;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final LinearLayout windowTitleBar;

  /**
   * Only bind calls this, after every lookup passed its null check, so no field is ever null.
   */
  private ViewWindowTitlebarBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnClose,
      @NonNull ImageButton btnMax, @NonNull ImageButton btnMin, @NonNull ImageButton btnSnapLeft,
      @NonNull ImageButton btnSnapRight, @NonNull TextView titleText,
      @NonNull LinearLayout windowTitleBar) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnMax = btnMax;
    this.btnMin = btnMin;
    this.btnSnapLeft = btnSnapLeft;
    this.btnSnapRight = btnSnapRight;
    this.titleText = titleText;
    this.windowTitleBar = windowTitleBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWindowTitlebarBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is left unattached and the caller must add it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWindowTitlebarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never delegated to the inflater; parent only supplies layout params here, and
    // attachToParent true requires parent to be non-null for the next line.
    View root = inflater.inflate(R.layout.view_window_titlebar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewWindowTitlebarBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each search, so on break it still holds the missing view's ID. For
    // example, if btnMin is absent, the exception names btnMin even though btnClose and btnMax
    // were found.
    missingId: {
      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnMax;
      ImageButton btnMax = ViewBindings.findChildViewById(rootView, id);
      if (btnMax == null) {
        break missingId;
      }

      id = R.id.btnMin;
      ImageButton btnMin = ViewBindings.findChildViewById(rootView, id);
      if (btnMin == null) {
        break missingId;
      }

      id = R.id.btnSnapLeft;
      ImageButton btnSnapLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnSnapLeft == null) {
        break missingId;
      }

      id = R.id.btnSnapRight;
      ImageButton btnSnapRight = ViewBindings.findChildViewById(rootView, id);
      if (btnSnapRight == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root is the title bar itself, so it is cast instead of searched; a root that is not a
      // LinearLayout throws ClassCastException here.
      LinearLayout windowTitleBar = (LinearLayout) rootView;

      return new ViewWindowTitlebarBinding((LinearLayout) rootView, btnClose, btnMax, btnMin,
          btnSnapLeft, btnSnapRight, titleText, windowTitleBar);
    }
    // Reached only through a break; the saved ID becomes its resource name for a readable
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
