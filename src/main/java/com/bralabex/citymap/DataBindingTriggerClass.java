/*
 * Declares an empty public class with no fields or methods.
 */
package com.bralabex.citymap;

public class DataBindingTriggerClass {
}
