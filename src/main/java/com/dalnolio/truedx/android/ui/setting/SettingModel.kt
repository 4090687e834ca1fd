/*
 * Holds one settings row's label and value text, which the adapter shows in each list cell.
 */
package com.dalnolio.truedx.android.ui.setting

class SettingModel(name: String, val value: String) {
    val name: String

    override fun toString(): String {
        return """
            name = $name + ": " + $value
            """.trimIndent()
    }

    init {
        this.name = name
    }
}
