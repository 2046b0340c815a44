/*
 * A bottom popup for a map point of interest that shows its name, categories, address with
 * distance, optional image, detail tags and a route button. It grows and shrinks between HIDDEN,
 * LOADING, COLLAPSED and EXPANDED heights. displayPoi fills the views, measures the collapsed and
 * expanded heights, loads the image and animates to COLLAPSED. Touches seen in
 * onInterceptTouchEvent feed onTouch, which resizes the popup as the finger drags, or scrolls the
 * place layout inside an expanded popup that is too short for its content. On release,
 * chooseNewState picks the state that animateToState runs to. MapPopupViewListener is told of
 * height changes, state changes, taps and route requests.
 */
package com.bralabex.citymap.ui.components

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.location.Location
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.loader.ImageLoader
import com.bralabex.citymap.R
import com.bralabex.citymap.dpToPixel
import com.bralabex.citymap.getFormattedDistance
import com.bralabex.citymap.data.poi.CityPoi

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Acts as its own touch handler, its own click handler for the popup, image and route button, and
 * the PlaceTagListener of every tag it adds.
 */
class MapPopupView : LinearLayout, View.OnTouchListener,
    View.OnClickListener, PlaceTagListener {

    /**
     * Besides the resting states, state can be CHANGING while a finger drags the popup or
     * ANIMATING while a height animation runs.
     */
    private var state: MapPopupState = MapPopupState.HIDDEN
    private lateinit var popup: ViewGroup
    private lateinit var placeLayout: ViewGroup
    private lateinit var tvName: TextView
    private lateinit var tvCategories: TextView
    private lateinit var addressLayout: ViewGroup
    private lateinit var tvAddress: TextView
    private lateinit var infoLayout: ViewGroup
    private lateinit var progressBar: ProgressBar
    private lateinit var arrowView: View
    private lateinit var splitterView: View
    private lateinit var topImageView: ShapeableImageView
    private lateinit var routeButton: ImageButton
    private lateinit var routeProgressBar: ProgressBar
    private var poi: CityPoi? = null

    /**
     * Drag bookkeeping recorded by startMovingPopup on ACTION_DOWN and read by onTouch,
     * handlePlaceInfoScroll and shouldHandlePlaceTagClick until the finger lifts.
     */
    private var initialPanY = 0f
    private var initialHeight = 0
    private var initialTopMargin = 0
    /**
     * The state before the drag and the state the drag is heading for; toState is null until a
     * move first picks a direction.
     */
    private var fromState = MapPopupState.HIDDEN
    private var toState: MapPopupState? = null
    private var movingUp = false
    /**
     * Once a move scrolls the place layout, this stays true so later moves in the same gesture
     * keep scrolling rather than resizing the popup.
     */
    private var handledByPlaceInfoScroll = false
    /**
     * The image height runs from this minimum at the collapsed height up to maxImageHeight at the
     * expanded height. calculateHeights resets the maximum to 240dp in portrait and 160dp in
     * landscape.
     */
    private val minImageHeight = 90.0f.dpToPixel(context).toInt()
    private var maxImageHeight = 240.0f.dpToPixel(context).toInt()
    private var displaysImage = false
    private var animator: ValueAnimator? = null
    var listener: MapPopupViewListener? = null

    // Heights
    var collapsedHeight = getHeightForState(MapPopupState.LOADING)
        private set
    /**
     * Both heights start at the LOADING height because that branch of getHeightForState uses only
     * the context. These initializers run before the init block, when the layout is not yet
     * inflated.
     */
    var expandedHeight = getHeightForState(MapPopupState.LOADING)
        private set

    /**
     * Written as a side effect of getHeightForState(EXPANDED). It holds the full measured content
     * height, which may exceed expandedHeight when the parent is too short.
     */
    var expandedContentHeight = 0

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    }

    /**
     * Runs after the property initializers above, so every lateinit view is bound here before any
     * public method can be called.
     */
    init {
        init(context)
    }

    /**
     * Updates the arrow and splitter only on a real change. CHANGING and ANIMATING leave both as
     * they were, so they do not flicker during drags and animations.
     */
    private fun setState(value: MapPopupState) {
        if (state != value) {
            state = value
            if (value == MapPopupState.COLLAPSED && canBeExpanded) {
                arrowView.visibility = View.VISIBLE
                splitterView.visibility = View.INVISIBLE
            } else {
                if (state != MapPopupState.CHANGING && state != MapPopupState.ANIMATING) {
                    arrowView.visibility = View.INVISIBLE
                    splitterView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Expanding is allowed only when at least one tag was added to the info layout.
     */
    private val canBeExpanded: Boolean get() = infoLayout.childCount > 0

    val displaysName: Boolean get() = poi?.displayName?.isNotEmpty() ?: false
    /**
     * Derived from the current poi, not from the text views, so they agree with what displayPoi
     * will show even before layout.
     */
    val displaysCategory: Boolean get() = poi?.getCategories()?.joinToString(" • ")?.isNotEmpty() ?: false

    /**
     * Inflates the popup into this layout and binds the child views. It sets the rounded top
     * corners used while the popup is not expanded beyond the content height.
     */
    private fun init(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.layout_map_popup, this)

        popup = findViewById<ViewGroup>(R.id.popup)
        placeLayout = findViewById<ViewGroup>(R.id.place_layout)
        tvName = findViewById<TextView>(R.id.name)
        tvCategories = findViewById<TextView>(R.id.category)
        addressLayout = findViewById<ViewGroup>(R.id.address_layout)
        tvAddress = findViewById<TextView>(R.id.address)
        infoLayout = findViewById<ViewGroup>(R.id.info)
        progressBar = findViewById<ProgressBar>(R.id.place_progress_bar)
        arrowView = findViewById<View>(R.id.arrow)
        splitterView = findViewById<View>(R.id.splitter)
        topImageView = findViewById<ShapeableImageView>(R.id.top_poi_image)
        routeButton = findViewById<ImageButton>(R.id.route)
        routeProgressBar = findViewById<ProgressBar>(R.id.route_progress)

        setupImageCorners(10.0f.dpToPixel(context))
        popup.setOnClickListener(this)
        topImageView.setOnClickListener(this)
        routeButton.setOnClickListener(this)
        // Stops ancestors from intercepting the image's touches, so a tap reaches the image's
        // click listener. Returning false lets normal click handling continue.
        topImageView.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                topImageView.parent.requestDisallowInterceptTouchEvent(true)
                return false
            }
        })
    }

    /**
     * Order matters. The tags and route-button margins must be set before calculateHeights
     * measures them, and the heights must exist before animateToState reads collapsedHeight.
     */
    fun displayPoi(poi: CityPoi, myLocation: Location?) {
        // The old image is dropped only when the URL differs, so refreshing the same poi keeps the
        // image on screen.
        val imageChanged = this.poi?.imageUrl != poi.imageUrl
        if (imageChanged) {
            hideImage()
        }

        this.poi = poi

        tvName.text = poi.displayName
        tvName.visibility = if (tvName.text.isEmpty()) View.GONE else View.VISIBLE

        val categories = poi.getCategories().joinToString(" • ")
        if (categories.isNotEmpty()) {
            tvCategories.text = categories
            tvCategories.visibility = View.VISIBLE
        } else {
            tvCategories.visibility = View.GONE
        }

        displayAddress(poi.address, myLocation, false)

        if (!poi.description.isNullOrBlank()) {
            val descriptionTagView =
                PlaceTagView(context, PlaceTagView.PlaceTagType.DESCRIPTION, poi.description!!)
            infoLayout.addView(descriptionTagView)
        }

        // Clears the tags of the previous poi. addTag then skips null or blank values, so a poi
        // with none of these fields leaves the popup unable to expand.
        infoLayout.removeAllViews()

        addTag(PlaceTagView.PlaceTagType.DESCRIPTION, poi.description)
        addTag(PlaceTagView.PlaceTagType.OPENING_HOURS, poi.openingHours)
        if (poi.wifi) {
            addTag(PlaceTagView.PlaceTagType.WIFI, context.getString(R.string.wifi))
        }
        addTag(PlaceTagView.PlaceTagType.PHONE, poi.phone)
        addTag(PlaceTagView.PlaceTagType.WEBSITE, poi.website)
        addTag(PlaceTagView.PlaceTagType.EMAIL, poi.email)

        // The placeLayout scroll offset is reset to 0 before animating, so a new poi never opens
        // with its content scrolled.
        setupRouteButton(myLocation)
        calculateHeights()
        displayImage()
        setPlaceLayoutMargin(0)
        animateToState(MapPopupState.COLLAPSED)
    }

    /**
     * Also called on its own once an address arrives. The default recalculateHeight then
     * re-measures, re-animates to COLLAPSED and re-lays out the route button, because the address
     * line can change the popup's height.
     */
    fun displayAddress(address: String, myLocation: Location?, recalculateHeight: Boolean = true) {
        poi?.let {
            poi!!.address = address
            // An address that is blank or equal to the name is not shown. Only the distance is
            // shown when a location is known. Otherwise the line is hidden, or a generic building
            // label is used when name and categories are both gone.
            if (address.isBlank() || address == poi!!.name) {
                // Display just distance if exists
                if (myLocation != null) {
                    tvAddress.text = myLocation.getFormattedDistance(poi!!.location, context)
                    // Add margin to have some space under distance text height
                    setupAddressLayout(true, LayoutParams.WRAP_CONTENT, 6f.dpToPixel(context).toInt())
                } else {
                    // Example: with no name, no categories and no location, the popup would hold
                    // no text at all, so the building label fills the address line.
                    if (tvName.visibility == View.GONE) {
                        if (tvCategories.visibility == View.GONE) {
                            tvAddress.text = context.getString(R.string.building)
                            setupAddressLayout(true, LayoutParams.WRAP_CONTENT, 6f.dpToPixel(context).toInt())
                        } else {
                            // The hidden line keeps a fixed 16dp height instead of collapsing, so
                            // the popup does not jump when text appears later.
                            setupAddressLayout(false, (16f).dpToPixel(context).toInt(), 0)
                        }
                    } else {
                        setupAddressLayout(false, (16f).dpToPixel(context).toInt(), 0)
                    }
                }
            } else if (myLocation != null) {
                tvAddress.text =
                    myLocation.getFormattedDistance(poi!!.location, context) + " • " + address
                setupAddressLayout(true, LayoutParams.WRAP_CONTENT, 0)
            } else {
                tvAddress.text = address
                setupAddressLayout(true, LayoutParams.WRAP_CONTENT, 0)
            }
            if (recalculateHeight) {
                calculateHeights()
                animateToState(MapPopupState.COLLAPSED)
                setupRouteButton(myLocation)
            }
        }
    }

    /**
     * Switches to the spinner layout before animating, so the 72dp LOADING height is what the
     * popup shrinks or grows to.
     */
    fun displayLoading() {
        setupForState(MapPopupState.LOADING)
        animateToState(MapPopupState.LOADING)
    }

    /**
     * Repeated calls while hidden do nothing. Otherwise the HIDDEN animation end clears poi and
     * fades out the image.
     */
    fun hide() {
        if (state != MapPopupState.HIDDEN) {
            animateToState(MapPopupState.HIDDEN)
        }
    }

    fun showRouteProgress() {
        routeProgressBar.visibility = View.VISIBLE
    }

    fun hideRouteProgress() {
        routeProgressBar.visibility = View.GONE
    }

    /**
     * Only sets child visibility. Heights are computed separately by getHeightForState, which
     * measures whatever this leaves visible.
     */
    private fun setupForState(state: MapPopupState) {
        when (state) {
            MapPopupState.COLLAPSED -> {
                placeLayout.visibility = View.VISIBLE
                infoLayout.visibility = View.GONE
                progressBar.visibility = View.GONE
            }

            MapPopupState.EXPANDED -> {
                placeLayout.visibility = View.VISIBLE
                infoLayout.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }

            // placeLayout becomes INVISIBLE rather than GONE, so it keeps its space while the
            // spinner shows. The image is removed at once without a fade.
            MapPopupState.LOADING -> {
                placeLayout.visibility = View.INVISIBLE
                progressBar.visibility = View.VISIBLE
                routeButton.visibility = View.GONE // Hide instantly
                hideImage()
            }

            else -> {}
        }
    }

    /**
     * Each tag gets this view as listener, so tag clicks can be vetoed through
     * shouldHandlePlaceTagClick.
     */
    private fun addTag(type: PlaceTagView.PlaceTagType, text: String?) {
        if (!text.isNullOrBlank()) {
            val tagView = PlaceTagView(context, type, text)
            tagView.listener = this
            infoLayout.addView(tagView)
        }
    }

    /* UI helpers */

    private fun setupImageCorners(cornerRadius: Float) {
        topImageView.shapeAppearanceModel = topImageView.shapeAppearanceModel.toBuilder()
            .setTopLeftCorner(CornerFamily.ROUNDED, cornerRadius)
            .setTopRightCorner(CornerFamily.ROUNDED, cornerRadius)
            .build()
    }

    /// Sets up address layout height (wrap content or exact) and visibility
    /// Uses View.INVISIBLE instead of View.GONE to keep it's height and reduce UI jumps (when view appears)
    /// BottomMargin has also to be set because of INVISIBLE trick, to align two lines when one is hidden
    private fun setupAddressLayout(visible: Boolean, height: Int, bottomMargin: Int) {
        // Changes the existing layout params in place. The caller's later measure or requestLayout
        // is what applies them.
        addressLayout.layoutParams.height = height
        addressLayout.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        val layoutParams = addressLayout.layoutParams as MarginLayoutParams
        layoutParams.bottomMargin = bottomMargin
    }

    /// Sets up route button top margins
    /// And route button right margin, for address and name
    private fun setupRouteButton(myLocation: Location?) {
        // Reserves the button's width, its right margin and 16dp more, so text on the name,
        // category or address lines does not run under the route button.
        var margin = routeButton.width + (routeButton.layoutParams as MarginLayoutParams).rightMargin
        margin += (16f).dpToPixel(context).toInt()
        // Without a location, no route can be requested, so the button is hidden and the text
        // lines get back their plain margins.
        if (myLocation == null) {
            // Hide route button
            routeButton.visibility = View.GONE
            // Reset margins to 16dp
            var layoutParams = tvName.layoutParams as MarginLayoutParams
            layoutParams.rightMargin = (16f).dpToPixel(context).toInt()
            layoutParams = tvCategories.layoutParams as MarginLayoutParams
            layoutParams.rightMargin = (16f).dpToPixel(context).toInt()
            layoutParams = addressLayout.layoutParams as MarginLayoutParams
            layoutParams.rightMargin = 0
        } else {
            // Show route button and change margins
            routeButton.visibility = View.VISIBLE
            if (displaysName) {
                var layoutParams = tvName.layoutParams as MarginLayoutParams
                layoutParams.rightMargin = margin
                layoutParams = tvCategories.layoutParams as MarginLayoutParams
                layoutParams.rightMargin = margin
                layoutParams = addressLayout.layoutParams as MarginLayoutParams
                layoutParams.rightMargin = 0
            } else {
                val layoutParams = addressLayout.layoutParams as MarginLayoutParams
                layoutParams.rightMargin = margin
            }
        }

        // Adjust margin on top
        val routeButtonTopMargin = if (displaysCategory) 28.0f else 20.0f
        (routeButton.layoutParams as MarginLayoutParams).topMargin =
            routeButtonTopMargin.dpToPixel(context).toInt()
        // Adjust progress bar
        val routeProgressTopMargin = if (!displaysCategory) 20.0f else 28.0f
        (routeProgressBar.layoutParams as MarginLayoutParams).topMargin =
            routeProgressTopMargin.dpToPixel(context).toInt()
    }

    /**
     * Landscape is detected by comparing the display's height and width in pixels.
     */
    private fun calculateHeights() {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(metrics)
        if (metrics.heightPixels > metrics.widthPixels) {
            // Portrait
            maxImageHeight = (240f).dpToPixel(context).toInt()
        } else {
            // Landscape
            maxImageHeight = (160f).dpToPixel(context).toInt()
        }
        // Each state is set up and measured in turn, so collapsedHeight is measured without the
        // info tags and expandedHeight with them. The views are left in the EXPANDED setup, and
        // the popup's own height keeps the extra content clipped.
        setupForState(MapPopupState.COLLAPSED)
        collapsedHeight = getHeightForState(MapPopupState.COLLAPSED)
        setupForState(MapPopupState.EXPANDED)
        expandedHeight = getHeightForState(MapPopupState.EXPANDED)
    }

    /**
     * The animation runs from the popup's current layout height, so it can start mid-drag or
     * mid-animation. Each frame goes through changeHeight, which also resizes the image.
     */
    private fun animateToState(targetState: MapPopupState) {
        val toHeight =
            if (targetState == MapPopupState.EXPANDED) expandedHeight else if (targetState == MapPopupState.COLLAPSED) collapsedHeight else getHeightForState(
                targetState
            )
        // While ANIMATING, onTouch ignores touches and shouldHandlePlaceTagClick may block clicks,
        // until the end callback sets the target state.
        setState(MapPopupState.ANIMATING)
        val anim = ValueAnimator.ofInt(popup.layoutParams.height, toHeight)
        animator = anim
        anim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                val value = valueAnimator.animatedValue as Int
                changeHeight(value)
            }
        })

        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // A newer animation has taken over, and only its end sets the state.
                if (animation !== animator) return
                // Reaching HIDDEN forgets the poi, so a later displayPoi treats any image URL as
                // new.
                if (targetState == MapPopupState.HIDDEN) {
                    poi = null
                    hideImage(true)
                }
                // Square corners are used only when the content is taller than the expanded popup,
                // meaning the image sits directly above scrollable content. Otherwise the corners
                // are rounded by 10dp.
                if (targetState == MapPopupState.EXPANDED && expandedContentHeight > expandedHeight) {
                    setupImageCorners(0f)
                } else {
                    setupImageCorners(10f.dpToPixel(context))
                }
                setState(targetState)
                listener?.onMapPopupStateChanged(targetState)
            }
        })

        anim.setDuration(200)
        anim.start()
    }

    /**
     * Both measuring branches give the popup this view's width as a limit and leave the height
     * free. The result is the natural content height for whatever setupForState made visible.
     */
    private fun getHeightForState(state: MapPopupState): Int {
        when (state) {
            MapPopupState.HIDDEN -> return 0
            MapPopupState.LOADING -> return 72f.dpToPixel(context).toInt()
            // The expanded height is capped so the popup and the full image fit in the parent with
            // at least 68dp to spare. Example: parent 1000, content 800, image 240 gives remaining
            // space of -40, which is below 68dp, so the result is 1000 - 240 = 760. Without an
            // image URL, the image height counts as 0.
            MapPopupState.EXPANDED -> {
                popup.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.UNSPECIFIED
                )
                val infoHeight = (popup.measuredHeight)
                expandedContentHeight = infoHeight
                val parentHeight = (parent as ViewGroup).height
                val imageHeight = if (poi?.imageUrl != null) maxImageHeight else 0
                val remainingSpace = parentHeight - (infoHeight + imageHeight)
                if (remainingSpace < 68f.dpToPixel(context)) {
                    return parentHeight - imageHeight
                } else {
                    return infoHeight
                }
            }

            else -> {
                popup.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.UNSPECIFIED
                )
                return popup.measuredHeight
            }
        }
    }

    /**
     * Called both by animation frames and by drags. It clamps the height to expandedHeight and
     * reports the combined popup and image height to the listener.
     */
    private fun changeHeight(requestedValue: Int) {
        val value = min(requestedValue, expandedHeight)
        popup.layoutParams.height = value
        popup.requestLayout()

        // Set image height
        if (value > collapsedHeight) {
            // Above the collapsed height, the image grows in proportion to the popup. Example: min
            // 90, max 240, collapsed 200, expanded 600, value 400 gives delta = 200 / (400 / 150)
            // = 75, so the image is 165. At or below collapsedHeight the image height is left
            // alone.
            val imageHeightDelta = maxImageHeight - minImageHeight
            val delta = (value - collapsedHeight) / ((expandedHeight - collapsedHeight).toFloat() / imageHeightDelta)
            topImageView.layoutParams.height = minImageHeight + delta.toInt()
            topImageView.requestLayout()
        }
        // Uses the image's laid-out height, which may trail the height just requested by one
        // layout pass.
        val imageHeight = if (topImageView.visibility == View.VISIBLE) topImageView.height else 0
        listener?.onMapPopupHeightChanged(value + imageHeight)
    }

    /**
     * Shifts placeLayout vertically inside the popup. A negative top margin scrolls the content up
     * when the expanded popup is too short for it.
     */
    private fun setPlaceLayoutMargin(marginTop: Int) {
        Log.d("Margin", "${marginTop}")
        (placeLayout.layoutParams as MarginLayoutParams).setMargins(0, marginTop, 0, 0)
        placeLayout.requestLayout()
    }

    /* Image */
    private fun displayImage() {
        // With no URL the image is hidden at once. Otherwise it loads asynchronously and becomes
        // visible only in onResourceReady.
        val url = poi?.imageUrl
        if (url == null) {
            hideImage()
            return
        }
        displaysImage = true
        loadImage(url)
    }

    /**
     * Requests a center-cropped image sized to this view's width and the image's current layout
     * height.
     */
    private fun loadImage(url: String) {
        Glide.with(context)
            .load(url)
            .apply(RequestOptions().transform(CenterCrop()))
            .override(
                width,
                topImageView.layoutParams.height
            )
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    hideImage()
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // The load may finish after another poi was shown, so the image is revealed
                    // only if the URL still belongs to the current poi. Returning false in both
                    // callbacks lets Glide handle the target itself.
                    if (poi?.imageUrl == url) {
                        topImageView.visibility = View.VISIBLE
                        popup.setBackgroundColor(Color.WHITE)
                    }
                    return false
                }
            }).into(topImageView)
    }

    /**
     * The animated path fades alpha from 1 to 0 over 100ms and then does the same reset as the
     * immediate path.
     */
    private fun hideImage(animated: Boolean = false) {
        displaysImage = false
        if (animated) {
            val anim = ValueAnimator.ofFloat(1f, 0f)
            anim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                    val value = valueAnimator.animatedValue as Float
                    topImageView.alpha = value
                }
            })

            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    hideImageView()
                }
            })
            anim.setDuration(100)
            anim.start()

        } else {
            hideImageView()
        }
    }

    /**
     * Restores full alpha, the shadow background and the minimum height, so the next image starts
     * from the collapsed size.
     */
    private fun hideImageView() {
        topImageView.visibility = View.GONE
        topImageView.alpha = 1f
        popup.background = ContextCompat.getDrawable(context, R.drawable.bg_bottom_sheet_shadow)
        topImageView.layoutParams.height = minImageHeight
        topImageView.requestLayout()
    }

    /* Touch listener */
    // This is called first and determines what view touch event should be sent to
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Touches inside the image's bounds go straight to it. Every other touch is also passed to
        // onTouch, but never consumed here, so children still receive it.
        val imageRect = Rect(
            topImageView.left,
            topImageView.top,
            topImageView.right,
            topImageView.bottom
        )
        if (imageRect.contains(event.x.toInt(), event.y.toInt())) {
            return false // Do not intercept touch event, let it be sent to topImageView
        }
        onTouch(popup, event)
        return false
    }

    // This is called to handle the event without the need for a child View to do it
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // If loading... just handle event and do nothing
        if (state == MapPopupState.LOADING || state == MapPopupState.ANIMATING) {
            return true
        }

        // ACTION_DOWN only records the starting point. Returning false keeps later events flowing
        // to children such as the tags and buttons.
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (state != MapPopupState.CHANGING) {
                startMovingPopup(event)
            }
            return false
        }
        // Dragging up increases the height. Example: start at 300 with rawY 800, finger at 700
        // gives 400, clamped to between 0 and expandedHeight.
        val popupHeight = (initialHeight + (initialPanY - event.rawY).toInt())
        val newHeight = min(max(0, popupHeight), expandedHeight)
        if (event.action == MotionEvent.ACTION_MOVE) {
            // The direction is updated only when the height actually moves, so the last real
            // direction decides the state on release.
            if (newHeight != popup.layoutParams.height) {
                movingUp = newHeight > popup.layoutParams.height
            }

            // An expanded popup with overflowing content scrolls its content first. Once scrolling
            // has started, it keeps handling moves for the rest of the gesture.
            if (handlePlaceInfoScroll(event) || (handledByPlaceInfoScroll && newHeight != popup.layoutParams.height)) {
                handledByPlaceInfoScroll = true
                return true
            }

            // Only a collapsed popup with tags may grow. Growing from any other state just
            // restores the starting state.
            if (newHeight > initialHeight) {
                // Changing to expanded state or canceling move up
                if (fromState == MapPopupState.COLLAPSED && canBeExpanded) {
                    if (toState != MapPopupState.EXPANDED) {
                        toState = MapPopupState.EXPANDED
                    }
                    changeHeight(newHeight)
                } else {
                    setState(fromState)
                }
            } else { // Changing to collapsed or hidden or canceling move down
                // Shrinking heads toward COLLAPSED from EXPANDED or toward HIDDEN from COLLAPSED.
                // From any other state the drag is dropped.
                if (fromState == MapPopupState.EXPANDED) {
                    if (toState == null) {
                        toState = MapPopupState.COLLAPSED
                    }
                } else {
                    if (fromState == MapPopupState.COLLAPSED) {
                        if (toState != MapPopupState.HIDDEN) {
                            toState = MapPopupState.HIDDEN
                        }
                    } else {
                        setState(fromState)
                        return false
                    }
                }
                changeHeight(newHeight)
            }
        } else {
            // A release after content scrolling just restores the old state. A resize moved by
            // more than 10dp picks a new state. A smaller move animates back to fromState.
            if (event.action == MotionEvent.ACTION_UP) {
                if (handledByPlaceInfoScroll) { // Stop handling move
                    setState(fromState)
                    handledByPlaceInfoScroll = false
                } else {
                    if (state == MapPopupState.CHANGING) { // Save new state
                        val delta = abs(initialHeight - newHeight)
                        if (delta > 10f.dpToPixel(context)) {
                            setPlaceLayoutMargin(0)
                            val newState = chooseNewState(newHeight, movingUp)
                            animateToState(newState)
                        } else { // Cancel change of state change
                            toState = fromState // Sometimes toState == fromState already, for case when we don't change state
                            animateToState(fromState)
                        }
                    } // else nothing to do
                }
            }
        }
        return false
    }

    /**
     * Snapshots the finger position, the height, the state and the content offset that later moves
     * and clicks are measured against.
     */
    private fun startMovingPopup(event: MotionEvent) {
        initialPanY = event.rawY
        initialHeight = popup.height
        fromState = state
        toState = null
        setState(MapPopupState.CHANGING)
        handledByPlaceInfoScroll = false
        initialTopMargin = (placeLayout.layoutParams as MarginLayoutParams).topMargin
    }

    /**
     * Works only for a drag that started EXPANDED with content taller than the popup. The top
     * margin stays between height minus content height and 0. Example: height 600, content 800
     * gives a range of -200 to 0, so dragging up 50 from 0 sets -50.
     */
    private fun handlePlaceInfoScroll(event: MotionEvent): Boolean {
        if (fromState != MapPopupState.EXPANDED) return false
        val layoutPlaceParams = placeLayout.layoutParams as MarginLayoutParams
        val margin = layoutPlaceParams.topMargin
        val height = popup.height
        if (expandedHeight < expandedContentHeight) {
            val delta = (initialPanY - event.rawY).toInt() // Difference in px
            val minMargin = height - expandedContentHeight // Max negative
            Log.d("Margin","Min margin: ${minMargin} Initial: ${initialPanY} Current: ${event.rawY}")
            // Scrolls only while there is room in the drag's direction. Up needs the margin above
            // its minimum, and down needs it below 0. Otherwise the move falls through to resizing
            // the popup.
            if ((margin > height - expandedContentHeight && delta > 0) || (margin < 0 && delta <= 0)) {
                // Scroll place layout within the popup area
                setPlaceLayoutMargin(min(max(initialTopMargin - delta, minMargin), 0))
                return true
            }
        }
        return false
    }

    /**
     * Below collapsedHeight, moving up snaps to COLLAPSED and moving down hides. Example:
     * collapsed 200, expanded 600, release at 150 moving down gives HIDDEN. From collapsedHeight
     * to expandedHeight, moving up expands if tags exist, else it collapses. Any other height
     * gives HIDDEN.
     */
    private fun chooseNewState(newHeight: Int, movingUp: Boolean): MapPopupState {
        if (newHeight >= 0 && newHeight < collapsedHeight) {
            return if (movingUp) // collapsed
                MapPopupState.COLLAPSED
            else // Hidden
                MapPopupState.HIDDEN
        } else if (collapsedHeight <= newHeight && expandedHeight >= newHeight) {
            // Expanded or collapsed
            if (movingUp && canBeExpanded) // expanded
                return MapPopupState.EXPANDED
            else // collapsed
                return MapPopupState.COLLAPSED
        }
        return MapPopupState.HIDDEN
    }

    /**
     * A tap on the image opens it in a full-screen viewer that animates from topImageView. A route
     * tap passes the same drag and animation check as the tag clicks.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.popup) {
            listener?.onMapPopupClicked()
        } else if (v.id == R.id.top_poi_image) {
            // Using StfalconImageViewer for showing photo
            // The image still fades out after the popup has hidden and cleared poi.
            val imageUrl = poi?.imageUrl ?: return
            val images = listOf<String>(imageUrl)
            val loader = object : ImageLoader<String> {
                override fun loadImage(imageView: ImageView, url: String) {
                    Glide.with(context)
                        .load(imageUrl)
                        .into(imageView)
                }
            }
            StfalconImageViewer.Builder<String>(context, images, loader)
                .withTransitionFrom(topImageView)
                .show()
        } else if (v.id == R.id.route) {
            if (shouldHandlePlaceTagClick()) {
                listener?.onMapPopupRouteClicked(poi!!)
            }
        }
    }

    /**
     * Clicks are refused while hidden, during an animation between different states, or when the
     * content has been scrolled more than 10dp since the last touch down, so a drag that ends on a
     * tag or button is not taken as a tap.
     */
    override fun shouldHandlePlaceTagClick(): Boolean {
        if (state == MapPopupState.HIDDEN) return false
        if (state == MapPopupState.ANIMATING) {
            if (fromState != toState) return false
        }
        val layoutPlaceParams = placeLayout.layoutParams as MarginLayoutParams
        val margin = layoutPlaceParams.topMargin
        val marginDelta = abs(initialTopMargin - margin)
        return marginDelta <=  10f.dpToPixel(context)
    }
}
