/*
 * Wraps the view tree of R.layout.activity_file_manager: a LinearLayout root holding five
 * ImageButtons, one Button, an EditText, a RecyclerView, a HorizontalScrollView, two TextViews and
 * four nested LinearLayouts, each kept in a public final field. Callers either inflate through one
 * of the two inflate overloads or pass an existing root to bind. Both inflate overloads end in
 * bind, which resolves every child by id before the private constructor runs. An instance
 * therefore never exists with a missing view, and bind throws instead of returning a partial
 * binding.
 */
package com.elvinor.braindesktop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvinor.braindesktop.R;

@SuppressWarnings("unused")
public final class ActivityFileManagerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnForward;

  @NonNull
  public final Button btnGrant;

  @NonNull
  public final ImageButton btnRefresh;

  @NonNull
  public final ImageButton btnUp;

  @NonNull
  public final ImageButton btnView;

  @NonNull
  public final LinearLayout crumbBar;

  @NonNull
  public final HorizontalScrollView crumbScroll;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final RecyclerView fileList;

  @NonNull
  public final EditText filterInput;

  @NonNull
  public final LinearLayout listHeader;

  @NonNull
  public final LinearLayout permBanner;

  @NonNull
  public final LinearLayout placesPane;

  @NonNull
  public final TextView statusText;

  private ActivityFileManagerBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnForward, @NonNull Button btnGrant, @NonNull ImageButton btnRefresh,
      @NonNull ImageButton btnUp, @NonNull ImageButton btnView, @NonNull LinearLayout crumbBar,
      @NonNull HorizontalScrollView crumbScroll, @NonNull TextView emptyText,
      @NonNull RecyclerView fileList, @NonNull EditText filterInput,
      @NonNull LinearLayout listHeader, @NonNull LinearLayout permBanner,
      @NonNull LinearLayout placesPane, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnForward = btnForward;
    this.btnGrant = btnGrant;
    this.btnRefresh = btnRefresh;
    this.btnUp = btnUp;
    this.btnView = btnView;
    this.crumbBar = crumbBar;
    this.crumbScroll = crumbScroll;
    this.emptyText = emptyText;
    this.fileList = fileList;
    this.filterInput = filterInput;
    this.listHeader = listHeader;
    this.permBanner = permBanner;
    this.placesPane = placesPane;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFileManagerBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's own layout attributes are not turned into layout params
    // against any container; the caller is left to attach the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFileManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and adding the view afterwards keeps the return value the
    // inflated root; passing parent still lets its layout params be built.
    View root = inflater.inflate(R.layout.activity_file_manager, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFileManagerBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be reported by name.
    int id;
    // Views are checked in a fixed order, alphabetical by id, and the block exits at the first one
    // not found, so if both btnGrant and statusText are missing only btnGrant is reported.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnForward;
      ImageButton btnForward = ViewBindings.findChildViewById(rootView, id);
      if (btnForward == null) {
        break missingId;
      }

      id = R.id.btnGrant;
      // Each local's declared type must match the view in the layout; the assignment from the
      // generic lookup casts it, so an ImageButton under btnGrant would throw ClassCastException
      // rather than break out.
      Button btnGrant = ViewBindings.findChildViewById(rootView, id);
      if (btnGrant == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      ImageButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btnUp;
      ImageButton btnUp = ViewBindings.findChildViewById(rootView, id);
      if (btnUp == null) {
        break missingId;
      }

      id = R.id.btnView;
      ImageButton btnView = ViewBindings.findChildViewById(rootView, id);
      if (btnView == null) {
        break missingId;
      }

      id = R.id.crumbBar;
      LinearLayout crumbBar = ViewBindings.findChildViewById(rootView, id);
      if (crumbBar == null) {
        break missingId;
      }

      id = R.id.crumbScroll;
      HorizontalScrollView crumbScroll = ViewBindings.findChildViewById(rootView, id);
      if (crumbScroll == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.fileList;
      RecyclerView fileList = ViewBindings.findChildViewById(rootView, id);
      if (fileList == null) {
        break missingId;
      }

      id = R.id.filterInput;
      EditText filterInput = ViewBindings.findChildViewById(rootView, id);
      if (filterInput == null) {
        break missingId;
      }

      id = R.id.listHeader;
      LinearLayout listHeader = ViewBindings.findChildViewById(rootView, id);
      if (listHeader == null) {
        break missingId;
      }

      id = R.id.permBanner;
      LinearLayout permBanner = ViewBindings.findChildViewById(rootView, id);
      if (permBanner == null) {
        break missingId;
      }

      id = R.id.placesPane;
      LinearLayout placesPane = ViewBindings.findChildViewById(rootView, id);
      if (placesPane == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // Casting rootView requires the root element to be a LinearLayout; bind on any other root
      // throws ClassCastException after all lookups succeed.
      return new ActivityFileManagerBinding((LinearLayout) rootView, btnBack, btnForward, btnGrant,
          btnRefresh, btnUp, btnView, crumbBar, crumbScroll, emptyText, fileList, filterInput,
          listHeader, permBanner, placesPane, statusText);
    }
    // Only reached by a break, with id holding the missing view's id; the NullPointerException
    // message carries its full resource name from getResourceName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
