/*
 * Resolves the app's data-bound layouts for DataBindingUtil: a layout id and root-view tag give
 * the generated binding, a tag gives its layout id, and a binding-resource id gives its name. Only
 * activity_main is known, so every other id yields null, 0 or null.
 */
package com.bralabex.citymap;

import android.view.View;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.bralabex.citymap.databinding.ActivityMainBindingImpl;

/**
 * Maps the app's one data-bound layout, activity_main, to its binding.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  private static final String ACTIVITY_MAIN_TAG = "layout/activity_main_0";

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    if (layoutId == R.layout.activity_main) {
      if (ACTIVITY_MAIN_TAG.equals(view.getTag())) {
        return new ActivityMainBindingImpl(component, view);
      }
      // A layout id with the wrong root tag means the view was not inflated from the layout
      // variant this binding was generated for, so it fails loudly instead of binding the wrong
      // views.
      throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + view.getTag());
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // No layout here has several root views, so every call with an array returns null.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    return ACTIVITY_MAIN_TAG.equals(tag) ? R.layout.activity_main : 0;
  }

  @Override
  public String convertBrIdToString(int id) {
    return id == BR.viewModel ? "viewModel" : id == BR._all ? "_all" : null;
  }
}
