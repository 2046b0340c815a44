/*
 * View binding for the item_poi layout: it holds a LinearLayout root and four child views found by
 * id. inflate always inflates without attaching, adds the root to the parent itself when asked,
 * and then calls bind. bind looks up each required child in turn and throws a NullPointerException
 * naming the first id that is absent, so a returned binding always has all four views.
 */
package com.bralabex.citymap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bralabex.citymap.R;

public final class ItemPoiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView address;

  @NonNull
  public final ImageView category;

  @NonNull
  public final TextView distance;

  @NonNull
  public final TextView name;

  /**
   * Private, so instances come only from bind after every view has been found.
   */
  private ItemPoiBinding(@NonNull LinearLayout rootView, @NonNull TextView address,
      @NonNull ImageView category, @NonNull TextView distance, @NonNull TextView name) {
    this.rootView = rootView;
    this.address = address;
    this.category = category;
    this.distance = distance;
    this.name = name;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPoiBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is never attached and its layout params are not resolved against a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPoiBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing the parent lets the root's layout params resolve against it while attaching is
    // deferred; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_poi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPoiBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found
    int id;
    // Each lookup sets id before searching, so after a break id names the view that was not found.
    missingId: {
      id = R.id.address;
      TextView address = rootView.findViewById(id);
      if (address == null) {
        break missingId;
      }

      id = R.id.category;
      ImageView category = rootView.findViewById(id);
      if (category == null) {
        break missingId;
      }

      id = R.id.distance;
      TextView distance = rootView.findViewById(id);
      if (distance == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new ItemPoiBinding((LinearLayout) rootView, address, category, distance, name);
    }
    // getResourceName gives the readable resource name of the id, so the message shows which view
    // is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
