/*
 * Integer ids for binding variables, compared in setVariable and change callbacks.
 */
package com.bralabex.citymap;

public class BR {
public static final int _all = 0;
public static final int viewModel = 1;
}
