/*
 * Concrete data binding for the main activity layout: it maps the inflated view tree into fields,
 * records pending changes as bits in one long mask, and on each rebind recomputes only the view
 * properties whose inputs changed. Changes come from setViewModel or from three LiveData values of
 * the view model, which onFieldChange turns into bits. executeBindings then reads search-results
 * visibility, the route and search progress, and derives list visibility, elevations, underlay
 * colour, route-details visibility and progress-bar visibility. Reads and writes of the mask
 * happen under the instance lock.
 */
package com.bralabex.citymap.databinding;

import android.content.res.Resources;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ViewBindingAdapter;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.mapboxsdk.maps.MapView;
import com.bralabex.citymap.BR;
import com.bralabex.citymap.R;
import com.bralabex.citymap.location.Route;
import com.bralabex.citymap.ui.components.CustomSearchView;
import com.bralabex.citymap.ui.components.MapPopupView;
import com.bralabex.citymap.ui.main.MainViewModel;

public class ActivityMainBindingImpl extends ActivityMainBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views that have an id but no binding expression, mapped to binding slots 7 to 10;
     * mapBindings stores each found view at its slot.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.mapView, 7);
        sViewsWithIds.put(R.id.osm_attribution, 8);
        sViewsWithIds.put(R.id.route_details, 9);
        sViewsWithIds.put(R.id.search, 10);
    }

    @NonNull
    private final FrameLayout mboundView3;
    // all bits set
    private long mDirtyFlags = 0xffffffffffffffffL;

    /**
     * mapBindings scans the root for 11 views, slots 0 to 10, before the private constructor casts
     * them.
     */
    public ActivityMainBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }

    /**
     * The array casts must follow the abstract constructor's parameter order; slot 3 is a
     * FrameLayout with no public field, kept only in mboundView3.
     */
    private ActivityMainBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 3
                , (com.bralabex.citymap.ui.components.MapPopupView) bindings[2]
                , (com.mapbox.mapboxsdk.maps.MapView) bindings[7]
                , (android.widget.ImageButton) bindings[1]
                , (android.widget.TextView) bindings[8]
                , (android.widget.ProgressBar) bindings[6]
                , (androidx.recyclerview.widget.RecyclerView) bindings[5]
                , (android.widget.FrameLayout) bindings[0]
                , (android.widget.TextView) bindings[9]
                , (com.bralabex.citymap.ui.components.CustomSearchView) bindings[10]
                , (android.widget.FrameLayout) bindings[4]
        );
        // Slots not listed in sViewsWithIds are found through view tags, so those tags are cleared
        // once the views are mapped.
        this.mapPopup.setTag(null);
        this.mboundView3 = (android.widget.FrameLayout) bindings[3];
        this.mboundView3.setTag(null);
        this.myLocation.setTag(null);
        this.progressBar.setTag(null);
        this.recyclerView.setTag(null);
        this.rootView.setTag(null);
        this.searchUnderlay.setTag(null);
        setRootTag(root);
        // Replaces the all-bits-set start value with 0x10, so the first executeBindings computes
        // every property.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns instead of OR-ing: 0x10 alone suffices because each mask tested in
            // executeBindings (0x1f, 0x1b, 0x1a, 0x1e) includes it.
            mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Any bit not yet consumed by executeBindings counts as pending.
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Only BR.viewModel is accepted; any other id returns false and changes nothing.
        if (BR.viewModel == variableId) {
            setViewModel((com.bralabex.citymap.ui.main.MainViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.bralabex.citymap.ui.main.MainViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized (this) {
            // Bit 0x8 is, like 0x10, part of every mask, so a new view model recomputes all
            // properties.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.viewModel);
        // Rebinding is requested, not run here, so several setter calls can fold into one
        // executeBindings pass.
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local ids match the first argument of updateLiveDataRegistration in executeBindings: 0
        // search progress, 1 results visibility, 2 route; other ids return false.
        switch (localFieldId) {
            case 0:
                return onChangeViewModelSearchInProgress((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
            case 1:
                return onChangeViewModelSearchResultsVisible((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
            case 2:
                return onChangeViewModelRoute((androidx.lifecycle.MutableLiveData<com.bralabex.citymap.location.Route>) object, fieldId);
        }
        return false;
    }

    private boolean onChangeViewModelSearchInProgress(androidx.lifecycle.MutableLiveData<java.lang.Boolean> ViewModelSearchInProgress, int fieldId) {
        // Only a whole-value change (BR._all) marks bit 0x1; returning true tells the base class a
        // rebind is needed.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelSearchResultsVisible(androidx.lifecycle.MutableLiveData<java.lang.Boolean> ViewModelSearchResultsVisible, int fieldId) {
        // Sets bit 0x2, which is part of masks 0x1b, 0x1a and 0x1e, so results visibility drives
        // the list, elevations, underlay, progress bar and route details.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelRoute(androidx.lifecycle.MutableLiveData<com.bralabex.citymap.location.Route> ViewModelRoute, int fieldId) {
        // Sets bit 0x4, which only mask 0x1e contains, so a route change touches route-details
        // visibility alone.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    /**
     * Input bits: 0x1 search progress, 0x2 results visibility, 0x4 route, 0x8 view model set, 0x10
     * invalidate all. Bits from 0x20 up are branch markers set only in the local dirtyFlags, never
     * written back to mDirtyFlags.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Takes and clears the mask under the lock, so changes that arrive during this pass
            // set fresh bits for the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // A null view model leaves every LiveData read null, and safeUnbox turns null into false.
        com.bralabex.citymap.ui.main.MainViewModel viewModel = mViewModel;
        MutableLiveData<Boolean> viewModelSearchResultsVisible = null;
        Boolean viewModelSearchResultsVisibleGetValue = null;
        boolean searchResultsVisible = false;
        float mapPopupElevation = 0f;
        float myLocationElevation = 0f;
        int colorFromResource = 0;
        int recyclerViewVisibility = 0;
        boolean viewModelRouteGetValueNotNull = false;

        if ((dirtyFlags & 0x1fL) != 0) {
            // 0x1b combines 0x1, 0x2, 0x8 and 0x10, so results visibility is read even when only
            // search progress changed, because the progress bar depends on both.
            if ((dirtyFlags & 0x1bL) != 0) {
                if (viewModel != null) {
                    // read viewModel.searchResultsVisible
                    viewModelSearchResultsVisible = viewModel.getSearchResultsVisible();
                }
                // Registering under local id 1 routes later changes of this LiveData to
                // onFieldChange case 1.
                updateLiveDataRegistration(1, viewModelSearchResultsVisible);

                if (viewModelSearchResultsVisible != null) {
                    // read viewModel.searchResultsVisible.getValue()
                    viewModelSearchResultsVisibleGetValue = viewModelSearchResultsVisible.getValue();
                }
                // A missing value unboxes to false, so results count as hidden.
                searchResultsVisible = ViewDataBinding.safeUnbox(viewModelSearchResultsVisibleGetValue);
                if ((dirtyFlags & 0x1aL) != 0) {
                    if (searchResultsVisible) {
                        dirtyFlags |= 0x40L;
                        dirtyFlags |= 0x400L;
                        dirtyFlags |= 0x1000L;
                        dirtyFlags |= 0x4000L;
                    } else {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x200L;
                        dirtyFlags |= 0x800L;
                        dirtyFlags |= 0x2000L;
                    }
                }
                if ((dirtyFlags & 0x1bL) != 0) {
                    if (searchResultsVisible) {
                        // 0x100 marks that search progress must be read below; when results are
                        // hidden it stays unset, progress is never read, and the bar is hidden.
                        dirtyFlags |= 0x100L;
                    } else {
                        dirtyFlags |= 0x80L;
                    }
                }
                if ((dirtyFlags & 0x1aL) != 0) {
                    // Example: results visible gives VISIBLE, elevation_0 on both buttons and
                    // purple_700 underlay; hidden gives INVISIBLE, elevation_4 and transparent.
                    recyclerViewVisibility = searchResultsVisible ? View.VISIBLE : View.INVISIBLE;
                    Resources resources = mapPopup.getResources();
                    mapPopupElevation = searchResultsVisible ? resources.getDimension(R.dimen.elevation_0)
                            : resources.getDimension(R.dimen.elevation_4);
                    colorFromResource = getColorFromResource(searchUnderlay,
                            searchResultsVisible ? R.color.purple_700 : android.R.color.transparent);
                    if (searchResultsVisible) {
                        myLocationElevation = myLocation.getResources().getDimension(R.dimen.elevation_0);
                    } else {
                        myLocationElevation = myLocation.getResources().getDimension(R.dimen.elevation_4);
                    }
                }
            }
            // 0x1e combines 0x2, 0x4, 0x8 and 0x10, because route-details visibility depends on
            // both the route and results visibility.
            if ((dirtyFlags & 0x1eL) != 0) {
                MutableLiveData<Route> viewModelRoute = null;
                if (viewModel != null) {
                    // read viewModel.route
                    viewModelRoute = viewModel.getRoute();
                }
                updateLiveDataRegistration(2, viewModelRoute);

                Route viewModelRouteGetValue = null;
                if (viewModelRoute != null) {
                    // read viewModel.route.getValue()
                    viewModelRouteGetValue = viewModelRoute.getValue();
                }
                viewModelRouteGetValueNotNull = viewModelRouteGetValue != null;
                if (viewModelRouteGetValueNotNull) {
                    // 0x10000 signals that results visibility must be read for the route-details
                    // decision below.
                    dirtyFlags |= 0x10000L;
                } else {
                    dirtyFlags |= 0x8000L;
                }
            }
        }

        // route details are shown only while a route exists and no search results are visible
        boolean showRouteDetails = false;
        // Reached only when a route exists. This repeats the read above because that block runs
        // only under mask 0x1b: a route-only change (dirtyFlags 0x4) skips it, and without this
        // read searchResultsVisible would still be false.
        if ((dirtyFlags & 0x10000L) != 0) {
            if (viewModel != null) {
                viewModelSearchResultsVisible = viewModel.getSearchResultsVisible();
            }
            updateLiveDataRegistration(1, viewModelSearchResultsVisible);

            if (viewModelSearchResultsVisible != null) {
                viewModelSearchResultsVisibleGetValue = viewModelSearchResultsVisible.getValue();
            }
            searchResultsVisible = ViewDataBinding.safeUnbox(viewModelSearchResultsVisibleGetValue);
            if ((dirtyFlags & 0x1aL) != 0) {
                if (searchResultsVisible) {
                    dirtyFlags |= 0x40L;
                    dirtyFlags |= 0x400L;
                    dirtyFlags |= 0x1000L;
                    dirtyFlags |= 0x4000L;
                } else {
                    dirtyFlags |= 0x20L;
                    dirtyFlags |= 0x200L;
                    dirtyFlags |= 0x800L;
                    dirtyFlags |= 0x2000L;
                }
            }
            if ((dirtyFlags & 0x1bL) != 0) {
                if (searchResultsVisible) {
                    dirtyFlags |= 0x100L;
                } else {
                    dirtyFlags |= 0x80L;
                }
            }
            showRouteDetails = !searchResultsVisible;
        }

        int routeDetailsVisibility = 0;
        if ((dirtyFlags & 0x1eL) != 0) {
            // Example: route present and results hidden gives VISIBLE; a null route gives GONE
            // whatever the results flag.
            if (!viewModelRouteGetValueNotNull) {
                showRouteDetails = false;
            }
            if (showRouteDetails) {
                dirtyFlags |= 0x100000L;
            } else {
                dirtyFlags |= 0x80000L;
            }
            // GONE also frees the layout space, unlike the INVISIBLE used for the list and
            // progress bar.
            routeDetailsVisibility = showRouteDetails ? View.VISIBLE : View.GONE;
        }

        // the progress bar is shown only while results are visible and a search is running
        boolean searchInProgress = false;
        // Set only when results are visible, so search progress is read just when it can matter.
        if ((dirtyFlags & 0x100L) != 0) {
            MutableLiveData<Boolean> viewModelSearchInProgress = null;
            if (viewModel != null) {
                // read viewModel.searchInProgress
                viewModelSearchInProgress = viewModel.getSearchInProgress();
            }
            updateLiveDataRegistration(0, viewModelSearchInProgress);
            searchInProgress = ViewDataBinding.safeUnbox(
                    viewModelSearchInProgress != null ? viewModelSearchInProgress.getValue() : null);
        }

        int progressBarVisibility = 0;
        // Example: results visible and search running leaves 0, which equals View.VISIBLE; every
        // other combination gives INVISIBLE.
        if ((dirtyFlags & 0x1bL) != 0) {
            if (!searchResultsVisible) {
                searchInProgress = false;
            }
            if (searchInProgress) {
                dirtyFlags |= 0x40000L;
            } else {
                dirtyFlags |= 0x20000L;
            }
            if (!searchInProgress) {
                progressBarVisibility = View.INVISIBLE;
            }
        }

        // Each group writes only the properties whose inputs changed in this pass.
        if ((dirtyFlags & 0x1aL) != 0) {
            // View.setElevation exists from API 21, so older platforms keep the layout's
            // elevation.
            if (getBuildSdkInt() >= 21) {
                // api target v21
                this.mapPopup.setElevation(mapPopupElevation);
                this.myLocation.setElevation(myLocationElevation);
            }
            this.recyclerView.setVisibility(recyclerViewVisibility);
            ViewBindingAdapter.setBackground(this.searchUnderlay, Converters.convertColorToDrawable(colorFromResource));
        }
        if ((dirtyFlags & 0x1eL) != 0) {
            // Route-details visibility is applied to the FrameLayout in slot 3, not to the
            // routeDetails TextView directly.
            this.mboundView3.setVisibility(routeDetailsVisibility);
        }
        if ((dirtyFlags & 0x1bL) != 0) {
            this.progressBar.setVisibility(progressBarVisibility);
        }
    }
}
