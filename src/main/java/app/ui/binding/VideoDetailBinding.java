/*
 * Binds a video detail screen rooted at a LinearLayout. inflate builds layout v and passes it to
 * bind, which finds a header layout, three image views, a VideoView, two text views and a footer
 * FrameLayout among the root's descendants. bind fills all eight fields, or throws a
 * NullPointerException naming the first id it could not find. Ids are checked in the order u1, W1,
 * X1, Y1, b2, H2, T2, o4.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class VideoDetailBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final LinearLayout headerLayout;

  public final ImageView imageLeft;

  public final ImageView imageCenter;

  public final ImageView imageRight;

  public final VideoView videoView;

  public final TextView titleText;

  public final TextView descriptionText;

  public final FrameLayout footerLayout;

  public VideoDetailBinding(LinearLayout rootView, LinearLayout headerLayout, ImageView imageLeft,
      ImageView imageCenter, ImageView imageRight, VideoView videoView, TextView titleText,
      TextView descriptionText, FrameLayout footerLayout) {
    this.rootView = rootView;
    this.headerLayout = headerLayout;
    this.imageLeft = imageLeft;
    this.imageCenter = imageCenter;
    this.imageRight = imageRight;
    this.videoView = videoView;
    this.titleText = titleText;
    this.descriptionText = descriptionText;
    this.footerLayout = footerLayout;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * attachToParent true needs a non-null parent, since addView is called on it. With false, parent
   * only supplies layout params and may be null.
   */
  public static VideoDetailBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is passed as false so that inflate returns the new root rather than parent,
    // because bind needs the new root as its argument.
    View root = inflater.inflate(R.layout.v, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static VideoDetailBinding bind(View rootView) {
    // Each missing required view breaks out to the error below.
    int id;
    missingId: {
      id = R.id.u1;
      LinearLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.W1;
      // The three images are separate lookups. With X1 absent, for example, W1 has already been
      // found, Y1 is never searched, and the message names X1.
      ImageView imageLeft = ViewBindings.findChildViewById(rootView, id);
      if (imageLeft == null) {
        break missingId;
      }

      id = R.id.X1;
      ImageView imageCenter = ViewBindings.findChildViewById(rootView, id);
      if (imageCenter == null) {
        break missingId;
      }

      id = R.id.Y1;
      ImageView imageRight = ViewBindings.findChildViewById(rootView, id);
      if (imageRight == null) {
        break missingId;
      }

      id = R.id.b2;
      VideoView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      id = R.id.H2;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.T2;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.o4;
      FrameLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after all eight lookups succeed, so a root of another type
      // with every view present fails with a ClassCastException.
      return new VideoDetailBinding((LinearLayout) rootView, headerLayout, imageLeft, imageCenter,
          imageRight, videoView, titleText, descriptionText, footerLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
