/*
 * Search bar built from an inflated layout with a back/marker button, a text field and a clear
 * button, which reports user actions to a SearchListener. Each typed change is sent as a query
 * unless noQuery marks it as programmatic. The keyboard's search key confirms the search. Touching
 * the field, or pressing back while inactive, starts a search. The active and stopSearchOnClear
 * flags decide what the back and clear buttons do, and update lets the host set them from outside.
 */
package com.bralabex.citymap.ui.components

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.bralabex.citymap.R
import com.bralabex.citymap.hideKeyboard
import com.bralabex.citymap.showKeyboard

class CustomSearchView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null,
                       defStyleAttr: Int = 0)
    :LinearLayout(context, attributeSet, defStyleAttr) {

    private lateinit var backButton: ImageButton
    private lateinit var clearButton: ImageButton
    private lateinit var searchEditText: EditText

    /**
     * The setter raises noQuery first, so the watcher skips the one change it causes and sends no
     * query.
     */
    var text: String
        get() = searchEditText.text.toString()
        set(value) {
            noQuery = true
            searchEditText.setText(value)
        }

    var searchListener: SearchListener? = null
    var active = false
    /**
     * One-shot flag, read and reset by the text watcher.
     */
    var noQuery = false
    /**
     * When true, clear ends the search instead of only emptying the field. startSearch resets it
     * to false, and update sets it when no results are visible.
     */
    var stopSearchOnClear = false

    init {
        val inflater = context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        inflater.inflate(R.layout.layout_search, this)

        clearButton = findViewById(R.id.clear)
        clearButton.visibility = View.INVISIBLE

        backButton = findViewById(R.id.back_button)

        searchEditText = findViewById(R.id.search_field)
        // The cursor is shown only while searching; startSearch turns it on, and confirmSearch and
        // stopSearch turn it off.
        searchEditText.isCursorVisible = false

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // text set programmatically does not trigger a query
                if(noQuery){
                    // Returning early also skips the clear-button visibility update, so the clear
                    // handler sets that button itself.
                    noQuery = false
                    return
                }

                val queryString = s.toString()
                searchListener?.onSearchQuery(queryString)
                clearButton.visibility = if (queryString.isEmpty()) INVISIBLE else VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        searchEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the search action is consumed; other actions fall through to default
                // handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    confirmSearch()
                    searchListener?.onSearchConfirmed()
                    return true
                }
                return false
            }
        })

        searchEditText.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                // Once a gesture, on its first event
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    startSearch()
                    searchListener?.onSearchStarted()
                    backButton.setImageResource(R.drawable.arrow_left)
                }
                // Returning false leaves the touch to the field itself, so it still takes focus
                // and places the cursor.
                return false
            }
        })

        clearButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Right after startSearch this is false, so clear only empties the field until
                // update reports that no results are visible.
                if(stopSearchOnClear){
                    stopSearch()
                }else{
                    // Keeps the search active: the keyboard stays up and the listener receives the
                    // empty query once.
                    text = ""
                    clearButton.visibility = GONE
                    showKeyboard(searchEditText, context)
                    searchListener?.onSearchQuery("")
                }
            }
        })

        backButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // While active the host decides what back does; otherwise the button starts a
                // search the same way a touch on the field does.
                if(active){
                    searchListener?.onSearchBack()
                }else{
                    startSearch()
                    searchListener?.onSearchStarted()
                    backButton.setImageResource(R.drawable.arrow_left)
                }
            }
        })
    }

    fun startSearch(){
        searchEditText.requestFocus()
        searchEditText.isCursorVisible = true
        showKeyboard(searchEditText, context)

        active = true
        stopSearchOnClear = false
    }

    fun confirmSearch(){
        searchEditText.isCursorVisible = false
        searchEditText.clearFocus()
        hideKeyboard(searchEditText, context)
    }

    fun stopSearch(){
        searchEditText.isCursorVisible = false
        // Unlike the text setter, this goes through the watcher, so unless noQuery is set the
        // listener gets an empty query before onSearchCancelled.
        searchEditText.setText(null)
        searchEditText.clearFocus()
        clearButton.visibility = GONE
        hideKeyboard(searchEditText, context)
        searchListener?.onSearchCancelled()
        // The marker icon marks the idle state; starting a search swaps in the back arrow.
        backButton.setImageResource(R.drawable.map_marker_small)
        active = false
    }

    fun update(active: Boolean, searchResultsVisible: Boolean){
        // With no visible results, the clear button will end the search.
        stopSearchOnClear = !searchResultsVisible

        this.active = active
        // When active is false, the icon and cursor are left as they are.
        if(active) {
            backButton.setImageResource(R.drawable.arrow_left)
            if (searchResultsVisible) {
                searchEditText.isCursorVisible = true
            }
        }
    }

}
