/*
 * Binds a loading overlay rooted at a FrameLayout. bind fetches a content LinearLayout, a
 * ProgressBar and a message TextView from the root's descendants and stores them in final fields,
 * or throws a NullPointerException naming the first id it could not find. There is no inflate
 * here, so callers pass a view that is already inflated.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class LoadingStateBinding implements ViewBinding {
  public final FrameLayout rootView;

  public final LinearLayout contentLayout;

  public final ProgressBar progressBar;

  public final TextView messageText;

  public LoadingStateBinding(FrameLayout rootView, LinearLayout contentLayout,
      ProgressBar progressBar, TextView messageText) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.progressBar = progressBar;
    this.messageText = messageText;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Lookups run in the order E1, d2, O3. When two ids are missing, say d2 and O3, the message
   * reports only d2, because the block exits at the first null.
   */
  public static LoadingStateBinding bind(View rootView) {
    // Each missing required view breaks out to the error below.
    int id;
    missingId: {
      id = R.id.E1;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.d2;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.O3;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      return new LoadingStateBinding((FrameLayout) rootView, contentLayout, progressBar,
          messageText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
