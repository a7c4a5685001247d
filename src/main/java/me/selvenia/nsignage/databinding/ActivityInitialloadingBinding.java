/*
 * Wraps the views of the initial-loading layout so callers reach them through typed fields instead
 * of repeated lookups. Either inflate overload builds the view tree from
 * R.layout.activity_initialloading and hands its root to bind. bind finds the nine child views by
 * id, checks that each is present and builds the binding through the private constructor. Because
 * bind is the only path to the constructor, every public field of an instance is non-null. A
 * missing view ends in a NullPointerException naming the absent id, and a root that is not a
 * ConstraintLayout fails the cast in bind.
 */
package me.selvenia.nsignage.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.selvenia.nsignage.R;
import me.selvenia.nsignage.view.ConnectionStatusIndicator;

/**
 * Layout binding for {@code R.layout.activity_initialloading}.
 */
@SuppressWarnings("unused")
public final class ActivityInitialloadingBinding implements ViewBinding {
  /**
   * Kept private and returned only through getRoot, whose ConstraintLayout return type narrows the
   * View declared by ViewBinding.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout centerContainer;

  @NonNull
  public final FrameLayout centerContainerHost;

  @NonNull
  public final ConnectionStatusIndicator connectionStatusIndicator;

  @NonNull
  public final TextView downloadDetailsTextView;

  @NonNull
  public final ProgressBar downloadProgressBar;

  @NonNull
  public final ImageView logoImageView;

  @NonNull
  public final TextView pairingCodeTextView;

  @NonNull
  public final TextView statusMessageTextView;

  @NonNull
  public final TextView versionTextView;

  /**
   * Private, so bind is the only caller and runs its null checks first; the views are stored here
   * without being checked again.
   */
  private ActivityInitialloadingBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout centerContainer, @NonNull FrameLayout centerContainerHost,
      @NonNull ConnectionStatusIndicator connectionStatusIndicator,
      @NonNull TextView downloadDetailsTextView, @NonNull ProgressBar downloadProgressBar,
      @NonNull ImageView logoImageView, @NonNull TextView pairingCodeTextView,
      @NonNull TextView statusMessageTextView, @NonNull TextView versionTextView) {
    this.rootView = rootView;
    this.centerContainer = centerContainer;
    this.centerContainerHost = centerContainerHost;
    this.connectionStatusIndicator = connectionStatusIndicator;
    this.downloadDetailsTextView = downloadDetailsTextView;
    this.downloadProgressBar = downloadProgressBar;
    this.logoImageView = logoImageView;
    this.pairingCodeTextView = pairingCodeTextView;
    this.statusMessageTextView = statusMessageTextView;
    this.versionTextView = versionTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInitialloadingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is attached
    // nowhere; the caller must place it, for example with setContentView(binding.getRoot()).
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInitialloadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false so the inflater can build layout params that
    // suit the parent, while attaching stays under this method's control and happens only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_initialloading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the root whether or not it was just added to the parent, so both inflate paths
    // share one set of checks.
    return bind(root);
  }

  @NonNull
  public static ActivityInitialloadingBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its id.
    int id;
    // The labeled block lets any failed lookup jump past the constructor call to the error path
    // below, with id still holding the value set for that lookup.
    missingId: {
      // Lookups run in the same order as the constructor arguments, so when several views are
      // missing only the first in this order is reported, starting with centerContainer.
      id = R.id.centerContainer;
      LinearLayout centerContainer = ViewBindings.findChildViewById(rootView, id);
      if (centerContainer == null) {
        break missingId;
      }

      id = R.id.centerContainerHost;
      FrameLayout centerContainerHost = ViewBindings.findChildViewById(rootView, id);
      if (centerContainerHost == null) {
        break missingId;
      }

      id = R.id.connectionStatusIndicator;
      ConnectionStatusIndicator connectionStatusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatusIndicator == null) {
        break missingId;
      }

      id = R.id.downloadDetailsTextView;
      TextView downloadDetailsTextView = ViewBindings.findChildViewById(rootView, id);
      if (downloadDetailsTextView == null) {
        break missingId;
      }

      id = R.id.downloadProgressBar;
      ProgressBar downloadProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressBar == null) {
        break missingId;
      }

      id = R.id.logoImageView;
      ImageView logoImageView = ViewBindings.findChildViewById(rootView, id);
      if (logoImageView == null) {
        break missingId;
      }

      id = R.id.pairingCodeTextView;
      TextView pairingCodeTextView = ViewBindings.findChildViewById(rootView, id);
      if (pairingCodeTextView == null) {
        break missingId;
      }

      id = R.id.statusMessageTextView;
      TextView statusMessageTextView = ViewBindings.findChildViewById(rootView, id);
      if (statusMessageTextView == null) {
        break missingId;
      }

      id = R.id.versionTextView;
      TextView versionTextView = ViewBindings.findChildViewById(rootView, id);
      if (versionTextView == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded. The cast assumes the layout's root element
      // is a ConstraintLayout; any other root throws ClassCastException here instead of the
      // missing-view error.
      return new ActivityInitialloadingBinding((ConstraintLayout) rootView, centerContainer,
          centerContainerHost, connectionStatusIndicator, downloadDetailsTextView,
          downloadProgressBar, logoImageView, pairingCodeTextView, statusMessageTextView,
          versionTextView);
    }
    // getResourceName returns the full "package:type/entry" form, for example
    // "me.selvenia.nsignage:id/centerContainer".
    String missingId = rootView.getResources().getResourceName(id);
    // Callers that guard against a broken layout must catch NullPointerException; for example, if
    // only pairingCodeTextView is absent, the first six lookups pass and the message ends in
    // "id/pairingCodeTextView".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
