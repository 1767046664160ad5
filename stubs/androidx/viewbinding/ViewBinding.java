/*
 * Stand-in for androidx.viewbinding.ViewBinding, which no registry here serves: the one
 * member the generated binding classes implement, the root of the bound view tree.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
  View getRoot();
}
