/*
 * Base activity that detects the soft keyboard by comparing the root view's height with the
 * visible window frame on each global layout pass. attachKeyboardListener must be given a root
 * view before any keyboard hooks fire. detachKeyboardListener, also run from onDestroy, removes
 * the listener. Subclasses override the hooks and supply a view model.
 */
package com.bralabex.citymap.ui.base

import android.graphics.Rect
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity: AppCompatActivity() {

    private var rootView: View? = null
    private var keyboardListenersAttached = false
    var keyboardShown = false
        private set

    private val keyboardLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener{

        override fun onGlobalLayout() {

            val rect = Rect()
            rootView?.getWindowVisibleDisplayFrame(rect)
            val screenHeight = rootView?.rootView?.height ?: 0

            // Height hidden below the visible frame. For example, a 2000 px root with a visible
            // frame from 0 to 1200 gives 800, which counts as an open keyboard.
            val keypadHeight = screenHeight - (rect.bottom - rect.top)

            // The keyboardShown checks fire each hook only on a change. A height of exactly 500
            // changes nothing either way.
            if (!keyboardShown &&  keypadHeight > 500) {
                // keyboard is opened
                keyboardShown = true
                onShowKeyboard()
            }
            else if (keyboardShown && keypadHeight < 500) {
                // keyboard is closed
                keyboardShown = false
               onHideKeyboard()
            }

            // Called on every layout pass, whether or not the keyboard state changed.
            onLayoutChanged()
        }
    }

    protected abstract val viewModel: BaseViewModel

    override fun onDestroy() {
        super.onDestroy()
        detachKeyboardListener()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId){
            // The toolbar's home/up button behaves like back.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    fun attachKeyboardListener(rootView: View){
        // Keeps the same listener from being registered twice.
        if(keyboardListenersAttached){
            return
        }
        this.rootView = rootView
        rootView.viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutListener)
        keyboardListenersAttached = true
    }

    fun detachKeyboardListener(){
        if(keyboardListenersAttached){
            rootView?.viewTreeObserver?.removeOnGlobalLayoutListener(keyboardLayoutListener)
            rootView = null
            keyboardListenersAttached = false
        }
    }

    protected open fun onLayoutChanged(){}

    protected open fun onShowKeyboard(){}
    protected open fun onHideKeyboard(){}
}
