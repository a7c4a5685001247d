/*
 * Gives typed access to the progress bar and status text of R.layout.activity_update, whose root
 * is a LinearLayout rather than a ConstraintLayout. Either inflate overload passes its root to
 * bind, which must find both views before the private constructor runs, so both public fields are
 * non-null in any instance. If a view is absent, bind throws a NullPointerException naming its id.
 */
package me.selvenia.nsignage.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.selvenia.nsignage.R;

@SuppressWarnings("unused")
public final class ActivityUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar updateProgressBar;

  @NonNull
  public final TextView updateStatusText;

  private ActivityUpdateBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar updateProgressBar, @NonNull TextView updateStatusText) {
    this.rootView = rootView;
    this.updateProgressBar = updateProgressBar;
    this.updateStatusText = updateStatusText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout params here and is added to explicitly below, so a null
    // parent is allowed only while attachToParent is false.
    View root = inflater.inflate(R.layout.activity_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUpdateBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its id.
    int id;
    missingId: {
      // updateProgressBar is looked up first, so if both views are absent the error names it, not
      // updateStatusText.
      id = R.id.updateProgressBar;
      ProgressBar updateProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (updateProgressBar == null) {
        break missingId;
      }

      id = R.id.updateStatusText;
      TextView updateStatusText = ViewBindings.findChildViewById(rootView, id);
      if (updateStatusText == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout, the same type that getRoot
      // returns.
      return new ActivityUpdateBinding((LinearLayout) rootView, updateProgressBar, updateStatusText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
