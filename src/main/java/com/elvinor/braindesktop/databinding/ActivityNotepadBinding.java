/*
 * Holds the views of R.layout.activity_notepad: seven TextViews with btn names, an EditText, two
 * HorizontalScrollViews and a LinearLayout named tabs. All of them sit under a LinearLayout root
 * that is also exposed as notepadRoot. The inflate overloads build the tree and hand its root to
 * bind. bind finds each child by id in a fixed order and either returns a complete binding or
 * throws, naming the first absent view.
 */
package com.elvinor.braindesktop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvinor.braindesktop.R;

@SuppressWarnings("unused")
public final class ActivityNotepadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnNew;

  @NonNull
  public final TextView btnOpen;

  @NonNull
  public final TextView btnRedo;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final TextView btnSaveAs;

  @NonNull
  public final TextView btnTheme;

  @NonNull
  public final TextView btnUndo;

  @NonNull
  public final EditText editor;

  @NonNull
  public final LinearLayout notepadRoot;

  @NonNull
  public final HorizontalScrollView tabScroll;

  @NonNull
  public final LinearLayout tabs;

  @NonNull
  public final HorizontalScrollView toolbar;

  private ActivityNotepadBinding(@NonNull LinearLayout rootView, @NonNull TextView btnNew,
      @NonNull TextView btnOpen, @NonNull TextView btnRedo, @NonNull TextView btnSave,
      @NonNull TextView btnSaveAs, @NonNull TextView btnTheme, @NonNull TextView btnUndo,
      @NonNull EditText editor, @NonNull LinearLayout notepadRoot,
      @NonNull HorizontalScrollView tabScroll, @NonNull LinearLayout tabs,
      @NonNull HorizontalScrollView toolbar) {
    this.rootView = rootView;
    this.btnNew = btnNew;
    this.btnOpen = btnOpen;
    this.btnRedo = btnRedo;
    this.btnSave = btnSave;
    this.btnSaveAs = btnSaveAs;
    this.btnTheme = btnTheme;
    this.btnUndo = btnUndo;
    this.editor = editor;
    this.notepadRoot = notepadRoot;
    this.tabScroll = tabScroll;
    this.tabs = tabs;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNotepadBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attach; the root then has no layout params
    // from a container until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNotepadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false so the returned view is the inflated root; attaching, if
    // asked for, is done by the addView below and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_notepad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNotepadBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be reported by name.
    int id;
    // id is reassigned before every lookup, so after a break it holds exactly the id of the view
    // that was missing.
    missingId: {
      id = R.id.btnNew;
      TextView btnNew = ViewBindings.findChildViewById(rootView, id);
      if (btnNew == null) {
        break missingId;
      }

      id = R.id.btnOpen;
      TextView btnOpen = ViewBindings.findChildViewById(rootView, id);
      if (btnOpen == null) {
        break missingId;
      }

      id = R.id.btnRedo;
      TextView btnRedo = ViewBindings.findChildViewById(rootView, id);
      if (btnRedo == null) {
        break missingId;
      }

      id = R.id.btnSave;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnSaveAs;
      TextView btnSaveAs = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveAs == null) {
        break missingId;
      }

      id = R.id.btnTheme;
      TextView btnTheme = ViewBindings.findChildViewById(rootView, id);
      if (btnTheme == null) {
        break missingId;
      }

      id = R.id.btnUndo;
      TextView btnUndo = ViewBindings.findChildViewById(rootView, id);
      if (btnUndo == null) {
        break missingId;
      }

      // Declared as EditText, so a view of another type under this id throws ClassCastException at
      // this assignment instead of leaving the block.
      id = R.id.editor;
      EditText editor = ViewBindings.findChildViewById(rootView, id);
      if (editor == null) {
        break missingId;
      }

      // This is cast rather than searched for, so notepadRoot and getRoot() return the same
      // LinearLayout, and a root that is not a LinearLayout throws ClassCastException here.
      LinearLayout notepadRoot = (LinearLayout) rootView;

      id = R.id.tabScroll;
      HorizontalScrollView tabScroll = ViewBindings.findChildViewById(rootView, id);
      if (tabScroll == null) {
        break missingId;
      }

      id = R.id.tabs;
      LinearLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.toolbar;
      HorizontalScrollView toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // rootView is cast again for the private field; both references point to the one root
      // object.
      return new ActivityNotepadBinding((LinearLayout) rootView, btnNew, btnOpen, btnRedo, btnSave,
          btnSaveAs, btnTheme, btnUndo, editor, notepadRoot, tabScroll, tabs, toolbar);
    }
    // Of eleven ordered lookups only the first failure is reported; missing tabScroll and toolbar
    // yields a message about tabScroll alone.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
