/*
 * Wraps the taskbar layout so callers reach its buttons, clock, search pill, running-apps strip
 * and tray icons through typed fields instead of repeated ID lookups. Both inflate overloads build
 * the view tree and then pass it to bind. bind fetches every required child by ID and fails on the
 * first one it cannot find. As a result, a ViewTaskbarBinding that exists always has every field
 * filled. The fields are final and set once, so an instance describes one fixed view tree and
 * never gets rebound.
 */
package com.elvinor.braindesktop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvinor.braindesktop.R;

/**
 * Holding an instance keeps the whole inflated taskbar tree reachable through its fields, so a
 * caller should drop the binding when it drops the view.
 */
public final class ViewTaskbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final TextView clock;

  @NonNull
  public final View clusterLead;

  @NonNull
  public final View dockSep;

  @NonNull
  public final ImageButton downloadsButton;

  @NonNull
  public final ImageButton finderButton;

  @NonNull
  public final ImageButton homeButton;

  @NonNull
  public final LinearLayout navGroup;

  @NonNull
  public final LinearLayout runningApps;

  @NonNull
  public final HorizontalScrollView runningScroll;

  @NonNull
  public final TextView searchLabel;

  @NonNull
  public final LinearLayout searchPill;

  @NonNull
  public final ImageButton settingsButton;

  @NonNull
  public final ImageButton startButton;

  @NonNull
  public final ImageButton taskViewButton;

  /**
   * Not a child lookup: bind fills this with the root itself, so taskbar and getRoot() always
   * return the same object.
   */
  @NonNull
  public final LinearLayout taskbar;

  @NonNull
  public final LinearLayout taskbarCluster;

  @NonNull
  public final LinearLayout tray;

  @NonNull
  public final ImageView trayBattery;

  @NonNull
  public final TextView trayBatteryPct;

  @NonNull
  public final ImageView trayBell;

  @NonNull
  public final ImageView trayClip;

  @NonNull
  public final ImageView trayNet;

  @NonNull
  public final View traySpacer;

  @NonNull
  public final ImageView trayVolume;

  /**
   * Private, so bind is the only way to build an instance. Because bind null-checks each lookup
   * before calling here, the NonNull annotations on every field hold.
   */
  private ViewTaskbarBinding(@NonNull LinearLayout rootView, @NonNull ImageButton backButton,
      @NonNull TextView clock, @NonNull View clusterLead, @NonNull View dockSep,
      @NonNull ImageButton downloadsButton, @NonNull ImageButton finderButton,
      @NonNull ImageButton homeButton, @NonNull LinearLayout navGroup,
      @NonNull LinearLayout runningApps, @NonNull HorizontalScrollView runningScroll,
      @NonNull TextView searchLabel, @NonNull LinearLayout searchPill,
      @NonNull ImageButton settingsButton, @NonNull ImageButton startButton,
      @NonNull ImageButton taskViewButton, @NonNull LinearLayout taskbar,
      @NonNull LinearLayout taskbarCluster, @NonNull LinearLayout tray, @NonNull ImageView trayBattery,
      @NonNull TextView trayBatteryPct, @NonNull ImageView trayBell, @NonNull ImageView trayClip,
      @NonNull ImageView trayNet, @NonNull View traySpacer, @NonNull ImageView trayVolume) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.clock = clock;
    this.clusterLead = clusterLead;
    this.dockSep = dockSep;
    this.downloadsButton = downloadsButton;
    this.finderButton = finderButton;
    this.homeButton = homeButton;
    this.navGroup = navGroup;
    this.runningApps = runningApps;
    this.runningScroll = runningScroll;
    this.searchLabel = searchLabel;
    this.searchPill = searchPill;
    this.settingsButton = settingsButton;
    this.startButton = startButton;
    this.taskViewButton = taskViewButton;
    this.taskbar = taskbar;
    this.taskbarCluster = taskbarCluster;
    this.tray = tray;
    this.trayBattery = trayBattery;
    this.trayBatteryPct = trayBatteryPct;
    this.trayBell = trayBell;
    this.trayClip = trayClip;
    this.trayNet = trayNet;
    this.traySpacer = traySpacer;
    this.trayVolume = trayVolume;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTaskbarBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attachment, so the root is created without a parent ViewGroup and
    // nothing adds it to the hierarchy; the caller must do that.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTaskbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; parent is passed only so it can supply the layout
    // params for the root. Attachment, if requested, happens in the next step.
    View root = inflater.inflate(R.layout.view_taskbar, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attachment, so findings and failures are the same whether or not the
    // view was added to parent.
    return bind(root);
  }

  @NonNull
  public static ViewTaskbarBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the ID in id before searching, so after a break, id names exactly the view
    // that was absent. For example, if backButton is found but clock is not, the block exits with
    // id == R.id.clock. Only that first missing ID is reported, even when later ones are missing
    // too.
    missingId: {
      id = R.id.backButton;
      // Looks among the descendants of rootView. A null here means this layout variant lacks the
      // view, not that it is hidden.
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.clock;
      TextView clock = ViewBindings.findChildViewById(rootView, id);
      if (clock == null) {
        break missingId;
      }

      id = R.id.clusterLead;
      View clusterLead = ViewBindings.findChildViewById(rootView, id);
      if (clusterLead == null) {
        break missingId;
      }

      id = R.id.dockSep;
      View dockSep = ViewBindings.findChildViewById(rootView, id);
      if (dockSep == null) {
        break missingId;
      }

      id = R.id.downloadsButton;
      ImageButton downloadsButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadsButton == null) {
        break missingId;
      }

      id = R.id.finderButton;
      ImageButton finderButton = ViewBindings.findChildViewById(rootView, id);
      if (finderButton == null) {
        break missingId;
      }

      id = R.id.homeButton;
      ImageButton homeButton = ViewBindings.findChildViewById(rootView, id);
      if (homeButton == null) {
        break missingId;
      }

      id = R.id.navGroup;
      LinearLayout navGroup = ViewBindings.findChildViewById(rootView, id);
      if (navGroup == null) {
        break missingId;
      }

      id = R.id.runningApps;
      LinearLayout runningApps = ViewBindings.findChildViewById(rootView, id);
      if (runningApps == null) {
        break missingId;
      }

      id = R.id.runningScroll;
      HorizontalScrollView runningScroll = ViewBindings.findChildViewById(rootView, id);
      if (runningScroll == null) {
        break missingId;
      }

      id = R.id.searchLabel;
      TextView searchLabel = ViewBindings.findChildViewById(rootView, id);
      if (searchLabel == null) {
        break missingId;
      }

      id = R.id.searchPill;
      LinearLayout searchPill = ViewBindings.findChildViewById(rootView, id);
      if (searchPill == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      ImageButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.startButton;
      ImageButton startButton = ViewBindings.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }

      id = R.id.taskViewButton;
      ImageButton taskViewButton = ViewBindings.findChildViewById(rootView, id);
      if (taskViewButton == null) {
        break missingId;
      }

      // No lookup and no null check, because the root is the taskbar. If the root is not a
      // LinearLayout, this cast throws ClassCastException instead of the missing-ID error.
      LinearLayout taskbar = (LinearLayout) rootView;

      id = R.id.taskbarCluster;
      LinearLayout taskbarCluster = ViewBindings.findChildViewById(rootView, id);
      if (taskbarCluster == null) {
        break missingId;
      }

      id = R.id.tray;
      LinearLayout tray = ViewBindings.findChildViewById(rootView, id);
      if (tray == null) {
        break missingId;
      }

      id = R.id.trayBattery;
      ImageView trayBattery = ViewBindings.findChildViewById(rootView, id);
      if (trayBattery == null) {
        break missingId;
      }

      id = R.id.trayBatteryPct;
      TextView trayBatteryPct = ViewBindings.findChildViewById(rootView, id);
      if (trayBatteryPct == null) {
        break missingId;
      }

      id = R.id.trayBell;
      ImageView trayBell = ViewBindings.findChildViewById(rootView, id);
      if (trayBell == null) {
        break missingId;
      }

      id = R.id.trayClip;
      ImageView trayClip = ViewBindings.findChildViewById(rootView, id);
      if (trayClip == null) {
        break missingId;
      }

      id = R.id.trayNet;
      ImageView trayNet = ViewBindings.findChildViewById(rootView, id);
      if (trayNet == null) {
        break missingId;
      }

      id = R.id.traySpacer;
      View traySpacer = ViewBindings.findChildViewById(rootView, id);
      if (traySpacer == null) {
        break missingId;
      }

      id = R.id.trayVolume;
      ImageView trayVolume = ViewBindings.findChildViewById(rootView, id);
      if (trayVolume == null) {
        break missingId;
      }

      // Reached only when all 24 lookups succeeded. The root is cast again for the private
      // rootView field, so rootView and taskbar refer to the same object.
      return new ViewTaskbarBinding((LinearLayout) rootView, backButton, clock, clusterLead,
          dockSep, downloadsButton, finderButton, homeButton, navGroup, runningApps, runningScroll,
          searchLabel, searchPill, settingsButton, startButton, taskViewButton, taskbar,
          taskbarCluster, tray, trayBattery, trayBatteryPct, trayBell, trayClip, trayNet,
          traySpacer, trayVolume);
    }
    // Converts the numeric ID saved before the break into its readable package:type/entry name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so a layout missing any required view fails at bind time
    // rather than later at first field use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
