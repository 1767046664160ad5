/*
 * Binds R.layout.activity_terminal, holding its LinearLayout root, two ImageButtons, a
 * LinearLayout and a FrameLayout. Both inflate overloads feed bind, which finds the four children
 * by id in order and throws a NullPointerException naming the first one it cannot find.
 */
package com.elvinor.braindesktop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvinor.braindesktop.R;

@SuppressWarnings("unused")
public final class ActivityTerminalBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnNewTab;

  @NonNull
  public final ImageButton btnRuntime;

  @NonNull
  public final LinearLayout tabStrip;

  @NonNull
  public final FrameLayout terminalHost;

  private ActivityTerminalBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnNewTab,
      @NonNull ImageButton btnRuntime, @NonNull LinearLayout tabStrip,
      @NonNull FrameLayout terminalHost) {
    this.rootView = rootView;
    this.btnNewTab = btnNewTab;
    this.btnRuntime = btnRuntime;
    this.tabStrip = tabStrip;
    this.terminalHost = terminalHost;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTerminalBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attach, leaving the caller to place the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTerminalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the inflated root, not parent, comes back; attachment happens through
    // addView, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_terminal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTerminalBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be reported by name.
    int id;
    // id is updated before each lookup and read after the block, so a break leaves it holding the
    // missing view's id.
    missingId: {
      id = R.id.btnNewTab;
      ImageButton btnNewTab = ViewBindings.findChildViewById(rootView, id);
      if (btnNewTab == null) {
        break missingId;
      }

      id = R.id.btnRuntime;
      ImageButton btnRuntime = ViewBindings.findChildViewById(rootView, id);
      if (btnRuntime == null) {
        break missingId;
      }

      id = R.id.tabStrip;
      LinearLayout tabStrip = ViewBindings.findChildViewById(rootView, id);
      if (tabStrip == null) {
        break missingId;
      }

      id = R.id.terminalHost;
      FrameLayout terminalHost = ViewBindings.findChildViewById(rootView, id);
      if (terminalHost == null) {
        break missingId;
      }

      // Reached only when all four views exist; the cast then requires the root element to be a
      // LinearLayout.
      return new ActivityTerminalBinding((LinearLayout) rootView, btnNewTab, btnRuntime, tabStrip,
          terminalHost);
    }
    // For example, if terminalHost alone is absent, the first three lookups succeed and the
    // message names terminalHost.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
