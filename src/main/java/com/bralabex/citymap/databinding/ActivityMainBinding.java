/*
 * Abstract data binding type for the activity_main layout. It holds final references to the
 * layout's views, received through the constructor from a subclass that has already located them.
 * It also holds the bindable view model, which only the subclass's setViewModel assigns. The
 * static inflate and bind overloads create instances: the overloads without a component argument
 * pass DataBindingUtil's default component, and the rest hand the activity_main layout id to
 * ViewDataBinding's inflateInternal or bind.
 */
package com.bralabex.citymap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.mapboxsdk.maps.MapView;
import com.bralabex.citymap.R;
import com.bralabex.citymap.ui.components.CustomSearchView;
import com.bralabex.citymap.ui.components.MapPopupView;
import com.bralabex.citymap.ui.main.MainViewModel;

public abstract class ActivityMainBinding extends ViewDataBinding {
  @NonNull
  public final MapPopupView mapPopup;

  @NonNull
  public final MapView mapView;

  @NonNull
  public final ImageButton myLocation;

  @NonNull
  public final TextView osmAttribution;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final TextView routeDetails;

  @NonNull
  public final CustomSearchView search;

  @NonNull
  public final FrameLayout searchUnderlay;

  /**
   * Stays null until setViewModel assigns it; getViewModel returns it unchanged.
   */
  @Bindable
  protected MainViewModel mViewModel;

  /**
   * _localFieldCount sizes the observable slots the subclass tracks; the Impl passes 3, matching
   * its local field ids 0 to 2 in onFieldChange.
   */
  protected ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MapPopupView mapPopup, MapView mapView, ImageButton myLocation, TextView osmAttribution,
      ProgressBar progressBar, RecyclerView recyclerView, FrameLayout rootView,
      TextView routeDetails, CustomSearchView search, FrameLayout searchUnderlay) {
    super(_bindingComponent, _root, _localFieldCount);
    this.mapPopup = mapPopup;
    this.mapView = mapView;
    this.myLocation = myLocation;
    this.osmAttribution = osmAttribution;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.rootView = rootView;
    this.routeDetails = routeDetails;
    this.search = search;
    this.searchUnderlay = searchUnderlay;
  }

  public abstract void setViewModel(@Nullable MainViewModel viewModel);

  @Nullable
  public MainViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Delegates to the component overload with the default component so that callers need not pick
    // one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // The layout id is fixed here, so the returned binding always comes from activity_main,
    // attached to root only if attachToRoot is true.
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and attachToRoot false, so the inflated tree is never attached and the caller must
    // add binding.getRoot() to a parent.
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, null, false, component);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMainBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from activity_main; bind resolves the binding by that
    // layout id.
    return (ActivityMainBinding)bind(component, view, R.layout.activity_main);
  }
}
