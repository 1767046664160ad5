/*
 * Binds R.layout.activity_main, keeping the root FrameLayout together with a RecyclerView, an
 * ImageView and two included layouts that are exposed as the nested bindings ViewStartMenuBinding
 * and ViewTaskbarBinding. bind resolves each view in order and builds the nested bindings from the
 * views it finds, so one call yields references for the whole tree. A missing view ends in a
 * NullPointerException naming it.
 */
package com.elvinor.braindesktop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvinor.braindesktop.R;

@SuppressWarnings("unused")
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView desktopGrid;

  @NonNull
  public final FrameLayout rootDesktop;

  @NonNull
  public final ViewStartMenuBinding startMenu;

  @NonNull
  public final ViewTaskbarBinding taskbar;

  @NonNull
  public final ImageView wallpaperImage;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView desktopGrid,
      @NonNull FrameLayout rootDesktop, @NonNull ViewStartMenuBinding startMenu,
      @NonNull ViewTaskbarBinding taskbar, @NonNull ImageView wallpaperImage) {
    this.rootView = rootView;
    this.desktopGrid = desktopGrid;
    this.rootDesktop = rootDesktop;
    this.startMenu = startMenu;
    this.taskbar = taskbar;
    this.wallpaperImage = wallpaperImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.desktopGrid;
      RecyclerView desktopGrid = ViewBindings.findChildViewById(rootView, id);
      if (desktopGrid == null) {
        break missingId;
      }

      // rootDesktop is not looked up: the root itself is used, so rootDesktop and getRoot() are
      // the same FrameLayout, and the cast throws ClassCastException if the root is another type.
      FrameLayout rootDesktop = (FrameLayout) rootView;

      id = R.id.startMenu;
      View startMenu = ViewBindings.findChildViewById(rootView, id);
      if (startMenu == null) {
        break missingId;
      }
      // The included view is wrapped by ViewStartMenuBinding.bind, so the field holds that nested
      // binding rather than the raw view; any exception from it propagates out of this bind.
      ViewStartMenuBinding startMenuBinding = ViewStartMenuBinding.bind(startMenu);

      id = R.id.taskbar;
      View taskbar = ViewBindings.findChildViewById(rootView, id);
      if (taskbar == null) {
        break missingId;
      }
      // The taskbar include is bound before wallpaperImage is looked up, so an exception from it
      // comes before the wallpaperImage check.
      ViewTaskbarBinding taskbarBinding = ViewTaskbarBinding.bind(taskbar);

      id = R.id.wallpaperImage;
      ImageView wallpaperImage = ViewBindings.findChildViewById(rootView, id);
      if (wallpaperImage == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, desktopGrid, rootDesktop,
          startMenuBinding, taskbarBinding, wallpaperImage);
    }
    // id here is whichever of desktopGrid, startMenu, taskbar or wallpaperImage was found missing
    // first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
