/*
 * Gives typed access to the six views of R.layout.activity_main, including two separate video
 * surfaces, a Media3 PlayerView and a platform VideoView, alongside an ImageView and a template
 * container. Inflation goes through bind, which checks that each view exists before the private
 * constructor stores it, so every public field of a built binding is non-null. The first absent
 * view ends construction with a NullPointerException naming its id.
 */
package me.selvenia.nsignage.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.selvenia.nsignage.R;
import me.selvenia.nsignage.view.ConnectionStatusIndicator;

/**
 * Layout binding for {@code R.layout.activity_main}.
 */
@SuppressWarnings("unused")
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConnectionStatusIndicator connectionStatusIndicator;

  @NonNull
  public final ProgressBar contentUpdateProgressBar;

  /**
   * Bound from the id exoplayer_view; the field name drops the underscore, so searching for the id
   * text will not find this field.
   */
  @NonNull
  public final PlayerView exoplayerView;

  @NonNull
  public final ImageView imageView;

  /**
   * Despite its name this is a platform VideoView, not the Media3 PlayerView held in
   * exoplayerView.
   */
  @NonNull
  public final VideoView playerView;

  @NonNull
  public final FrameLayout templateContainer;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConnectionStatusIndicator connectionStatusIndicator,
      @NonNull ProgressBar contentUpdateProgressBar, @NonNull PlayerView exoplayerView,
      @NonNull ImageView imageView, @NonNull VideoView playerView,
      @NonNull FrameLayout templateContainer) {
    this.rootView = rootView;
    this.connectionStatusIndicator = connectionStatusIndicator;
    this.contentUpdateProgressBar = contentUpdateProgressBar;
    this.exoplayerView = exoplayerView;
    this.imageView = imageView;
    this.playerView = playerView;
    this.templateContainer = templateContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to shape the layout params and the view is not attached here; the
    // explicit addView below attaches it when that is requested.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its id.
    int id;
    missingId: {
      // This order fixes which id is reported when several are missing; connectionStatusIndicator
      // is checked first.
      id = R.id.connectionStatusIndicator;
      ConnectionStatusIndicator connectionStatusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatusIndicator == null) {
        break missingId;
      }

      id = R.id.contentUpdateProgressBar;
      ProgressBar contentUpdateProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (contentUpdateProgressBar == null) {
        break missingId;
      }

      id = R.id.exoplayer_view;
      PlayerView exoplayerView = ViewBindings.findChildViewById(rootView, id);
      if (exoplayerView == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.playerView;
      VideoView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.templateContainer;
      FrameLayout templateContainer = ViewBindings.findChildViewById(rootView, id);
      if (templateContainer == null) {
        break missingId;
      }

      // Reached only once all six lookups return non-null; the root must be a ConstraintLayout or
      // the cast throws.
      return new ActivityMainBinding((ConstraintLayout) rootView, connectionStatusIndicator,
          contentUpdateProgressBar, exoplayerView, imageView, playerView, templateContainer);
    }
    // id still holds the value set just before the failed lookup, for example R.id.imageView if
    // the first three lookups passed and the fourth returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
