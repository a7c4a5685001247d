/*
 * Binds the two views of R.layout.secondary_presentation, a Media3 PlayerView and a FrameLayout
 * container, under a ConstraintLayout root. inflate builds the tree and delegates to bind, which
 * looks up both views. It fails with a NullPointerException naming the first absent id, and
 * otherwise passes the views to the private constructor, so each field of a finished binding is
 * non-null.
 */
package me.selvenia.nsignage.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.selvenia.nsignage.R;

/**
 * Layout binding for {@code R.layout.secondary_presentation}.
 */
@SuppressWarnings("unused")
public final class SecondaryPresentationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Bound from the id secondary_exoplayer_view, in its camel-case form, while
   * secondaryTemplateContainer below keeps its id unchanged.
   */
  @NonNull
  public final PlayerView secondaryExoplayerView;

  @NonNull
  public final FrameLayout secondaryTemplateContainer;

  private SecondaryPresentationBinding(@NonNull ConstraintLayout rootView,
      @NonNull PlayerView secondaryExoplayerView,
      @NonNull FrameLayout secondaryTemplateContainer) {
    this.rootView = rootView;
    this.secondaryExoplayerView = secondaryExoplayerView;
    this.secondaryTemplateContainer = secondaryTemplateContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SecondaryPresentationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SecondaryPresentationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the layout params fit it; the explicit addView below does any
    // attaching.
    View root = inflater.inflate(R.layout.secondary_presentation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SecondaryPresentationBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its id.
    int id;
    missingId: {
      // Checked before the container, so a layout lacking both views reports
      // secondary_exoplayer_view.
      id = R.id.secondary_exoplayer_view;
      PlayerView secondaryExoplayerView = ViewBindings.findChildViewById(rootView, id);
      if (secondaryExoplayerView == null) {
        break missingId;
      }

      id = R.id.secondaryTemplateContainer;
      FrameLayout secondaryTemplateContainer = ViewBindings.findChildViewById(rootView, id);
      if (secondaryTemplateContainer == null) {
        break missingId;
      }

      return new SecondaryPresentationBinding((ConstraintLayout) rootView,
          secondaryExoplayerView, secondaryTemplateContainer);
    }
    // Reached only through a break, so id names the lookup that returned null; a complete layout
    // returns from inside the block and never gets here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
