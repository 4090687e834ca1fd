/*
 * Presenter contract whose contravariant view parameter accepts subtypes of the bound.
 */
package com.dalnolio.truedx.android.base

interface BaseMVPPresenter<in T: BaseMVPView>{

    fun setView(view: T)
}
