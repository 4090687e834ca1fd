package com.dalnolio.truedx.android;

/**
 * This is a public class that supports data binding
 */
public class DataBindingInfo {

}
