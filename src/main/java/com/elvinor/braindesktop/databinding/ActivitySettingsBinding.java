/*
 * Binds R.layout.activity_settings, keeping its LinearLayout root in a private field. A
 * ScrollView, a TextView named contentTitle, three nav TextViews, three page LinearLayouts, a
 * search EditText and a sidebar LinearLayout go into public final fields. bind is the single place
 * that looks views up and the only caller of the private constructor; the inflate overloads just
 * produce a root and forward it. Every field is set once and is non-null for the life of the
 * binding.
 */
package com.elvinor.braindesktop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvinor.braindesktop.R;

@SuppressWarnings("unused")
public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ScrollView content;

  @NonNull
  public final TextView contentTitle;

  @NonNull
  public final TextView navAbout;

  @NonNull
  public final TextView navPersonalize;

  @NonNull
  public final TextView navSystem;

  @NonNull
  public final LinearLayout pageAbout;

  @NonNull
  public final LinearLayout pagePersonalize;

  @NonNull
  public final LinearLayout pageSystem;

  @NonNull
  public final EditText settingsSearch;

  @NonNull
  public final LinearLayout sidebar;

  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull ScrollView content,
      @NonNull TextView contentTitle, @NonNull TextView navAbout, @NonNull TextView navPersonalize,
      @NonNull TextView navSystem, @NonNull LinearLayout pageAbout,
      @NonNull LinearLayout pagePersonalize, @NonNull LinearLayout pageSystem,
      @NonNull EditText settingsSearch, @NonNull LinearLayout sidebar) {
    this.rootView = rootView;
    this.content = content;
    this.contentTitle = contentTitle;
    this.navAbout = navAbout;
    this.navPersonalize = navPersonalize;
    this.navSystem = navSystem;
    this.pageAbout = pageAbout;
    this.pagePersonalize = pagePersonalize;
    this.pageSystem = pageSystem;
    this.settingsSearch = settingsSearch;
    this.sidebar = sidebar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate with a null parent and attach false; the caller then has to attach the
    // returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false to inflate and calling addView separately keeps the returned view as the
    // layout's root while parent still provides layout params.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // attachToParent true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be reported by name.
    int id;
    // Ten lookups run from content to sidebar; the block exits on the first null, so with
    // pageAbout missing, the later page, search and sidebar views are never searched.
    missingId: {
      id = R.id.content;
      ScrollView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.contentTitle;
      TextView contentTitle = ViewBindings.findChildViewById(rootView, id);
      if (contentTitle == null) {
        break missingId;
      }

      id = R.id.navAbout;
      TextView navAbout = ViewBindings.findChildViewById(rootView, id);
      if (navAbout == null) {
        break missingId;
      }

      id = R.id.navPersonalize;
      TextView navPersonalize = ViewBindings.findChildViewById(rootView, id);
      if (navPersonalize == null) {
        break missingId;
      }

      id = R.id.navSystem;
      TextView navSystem = ViewBindings.findChildViewById(rootView, id);
      if (navSystem == null) {
        break missingId;
      }

      id = R.id.pageAbout;
      LinearLayout pageAbout = ViewBindings.findChildViewById(rootView, id);
      if (pageAbout == null) {
        break missingId;
      }

      id = R.id.pagePersonalize;
      LinearLayout pagePersonalize = ViewBindings.findChildViewById(rootView, id);
      if (pagePersonalize == null) {
        break missingId;
      }

      id = R.id.pageSystem;
      LinearLayout pageSystem = ViewBindings.findChildViewById(rootView, id);
      if (pageSystem == null) {
        break missingId;
      }

      id = R.id.settingsSearch;
      EditText settingsSearch = ViewBindings.findChildViewById(rootView, id);
      if (settingsSearch == null) {
        break missingId;
      }

      id = R.id.sidebar;
      LinearLayout sidebar = ViewBindings.findChildViewById(rootView, id);
      if (sidebar == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast; other root types throw ClassCastException
      // only after every child was found.
      return new ActivitySettingsBinding((LinearLayout) rootView, content, contentTitle, navAbout,
          navPersonalize, navSystem, pageAbout, pagePersonalize, pageSystem, settingsSearch,
          sidebar);
    }
    // getResourceName gives the full package-qualified name of id, which the message appends after
    // its fixed prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
