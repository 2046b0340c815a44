/*
 * A clickable row that shows an icon and text for one place detail. displayTag sets the type and
 * the text, and colours the text blue for email, phone and website tags. Tapping one of those
 * three opens a dialer, mail app or browser through an intent, and a toast appears if no app can
 * handle it. An optional listener can stop click handling. displayTag must run before any click is
 * handled, because type and text are lateinit.
 */
package com.bralabex.citymap.ui.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bralabex.citymap.R
import com.bralabex.citymap.addRipple

class PlaceTagView : FrameLayout,
    View.OnClickListener {

    /**
     * Each kind of detail a tag can show; imageResId picks the icon drawn at the start of the row.
     */
    enum class PlaceTagType {
        DESCRIPTION,
        EMAIL,
        PHONE,
        WEBSITE,
        WIFI,
        OPENING_HOURS;

        val imageResId: Int
            get() = when (this) {
                DESCRIPTION -> R.drawable.information_outline
                EMAIL -> R.drawable.ic_post_15
                PHONE -> R.drawable.phone
                WEBSITE -> R.drawable.web
                WIFI -> R.drawable.wifi
                OPENING_HOURS -> R.drawable.clock_outline
            }
    }

    /**
     * A null listener lets every click through; only a listener that returns false from
     * shouldHandlePlaceTagClick suppresses it.
     */
    var listener: PlaceTagListener? = null
    private lateinit var type: PlaceTagType
    private lateinit var text: String
    private lateinit var imageView: ImageView
    private lateinit var textView: TextView

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    constructor(context: Context, type: PlaceTagType, text: String) : super(context) {
        init(context)
        displayTag(type, text)
    }

    /**
     * The layout is inflated with this view as its root, so tag_image and tag_text become children
     * and findViewById can reach them. The view registers itself as its own click listener.
     */
    private fun init(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.layout_place_tag, this)
        imageView = findViewById(R.id.tag_image)
        textView = findViewById(R.id.tag_text)
        setOnClickListener(this)
    }

    /**
     * This can be called again on an existing view to rebind it. Both branches set a text colour,
     * so a reused view does not keep the previous colour.
     */
    fun displayTag(type: PlaceTagType, text: String) {
        this.type = type
        this.text = text

        imageView.setImageResource(type.imageResId)
        textView.text = text

        // Only these three types lead to an action in onClick, so only they get the link colour
        // and addRipple.
        if (type == PlaceTagType.EMAIL || type == PlaceTagType.PHONE || type == PlaceTagType.WEBSITE) {
            textView.setTextColor(context.getColor(R.color.mapbox_blue))
            addRipple()
        } else {
            textView.setTextColor(context.getColor(R.color.black))
        }
    }

    override fun onClick(v: View?) {
        // The comparison with false means a null listener (null is not false) still lets the click
        // go ahead.
        if (listener?.shouldHandlePlaceTagClick() == false) {
            return
        }

        // Description, wifi and opening-hours tags do nothing when tapped.
        when (type) {
            PlaceTagType.EMAIL -> {
                sendEmail()
            }
            PlaceTagType.PHONE -> {
                makeCall()
            }
            PlaceTagType.WEBSITE -> {
                openWebsite()
            }
            else -> {
            }
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; it does not place the call. The text
     * is used as the tel: URI as it stands.
     */
    private fun makeCall() {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:$text")
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.no_dial_app, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * ACTION_SENDTO with a mailto: URI is matched only by apps that can send messages to that
     * address.
     */
    private fun sendEmail() {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:$text")
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.no_mail_app, Toast.LENGTH_SHORT).show()
        }
    }

    private fun openWebsite() {
        val intent = Intent(Intent.ACTION_VIEW)
        // An address without a scheme is opened as http.
        intent.data = Uri.parse(if (text.contains("://")) text else "http://$text")
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.no_browser_app, Toast.LENGTH_SHORT).show()
        }
    }
}
