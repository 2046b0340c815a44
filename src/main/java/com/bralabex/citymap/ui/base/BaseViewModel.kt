/*
 * Common ViewModel parent; BaseActivity subclasses expose one as viewModel.
 */
package com.bralabex.citymap.ui.base

import androidx.lifecycle.ViewModel

abstract class BaseViewModel: ViewModel()
