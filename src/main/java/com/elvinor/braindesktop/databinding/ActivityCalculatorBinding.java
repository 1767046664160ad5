/*
 * Inflates R.layout.activity_calculator, or wraps a view tree inflated elsewhere, and keeps typed,
 * final references to its root LinearLayout and the child views calcDisplay, calcExpression and
 * calcKeys. Both inflate overloads end in bind, which is the only caller of the private
 * constructor, so every instance holds non-null views that were all found under one root.
 */
package com.elvinor.braindesktop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvinor.braindesktop.R;

@SuppressWarnings("unused")
public final class ActivityCalculatorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView calcDisplay;

  @NonNull
  public final TextView calcExpression;

  @NonNull
  public final LinearLayout calcKeys;

  private ActivityCalculatorBinding(@NonNull LinearLayout rootView,
      @NonNull TextView calcDisplay, @NonNull TextView calcExpression,
      @NonNull LinearLayout calcKeys) {
    this.rootView = rootView;
    this.calcDisplay = calcDisplay;
    this.calcExpression = calcExpression;
    this.calcKeys = calcKeys;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCalculatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCalculatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so inflate returns the layout's own root rather than parent; a
    // non-null parent still supplies the layout params for it.
    View root = inflater.inflate(R.layout.activity_calculator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCalculatorBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be reported by name.
    int id;
    // The first lookup that returns null breaks out with id still holding that view's id, so later
    // views are not searched.
    missingId: {
      id = R.id.calcDisplay;
      TextView calcDisplay = ViewBindings.findChildViewById(rootView, id);
      if (calcDisplay == null) {
        break missingId;
      }

      id = R.id.calcExpression;
      TextView calcExpression = ViewBindings.findChildViewById(rootView, id);
      if (calcExpression == null) {
        break missingId;
      }

      id = R.id.calcKeys;
      LinearLayout calcKeys = ViewBindings.findChildViewById(rootView, id);
      if (calcKeys == null) {
        break missingId;
      }

      return new ActivityCalculatorBinding((LinearLayout) rootView, calcDisplay, calcExpression,
          calcKeys);
    }
    // Reached only through a break; getResourceName turns the numeric id into its readable
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
