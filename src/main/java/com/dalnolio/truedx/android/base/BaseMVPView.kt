/*
 * Empty marker interface bounding the view types that presenters accept.
 */
package com.dalnolio.truedx.android.base

interface BaseMVPView
