/*
 * A generic, mutable holder for one expandable entry: a title, a list of candidate values of type
 * T, a default and a selected value, plus icon and colour settings. The nested builder collects
 * the same fields and passes them to the constructor, so any field left unset stays null.
 */
package com.alsanex.mtvpn.models

data class ExpandableItem<T>(
    var title: String?,
    var defaultValue: T?,
    var selectedValue: T?,
    var items: List<T>?,
    var icon: Int?,
    var iconTint: Int?,
    var backgroundColor: Int?,
    var iconUrl: String? = null,
    var backgroundColorInt: Int? = null,
    var iconTintColor: Int? = null
) {

    /**
     * Each setter assigns one field and returns this same builder so calls can chain; order is
     * free and a repeated call overwrites the earlier value.
     */
    class Builder<T> {
        private var title: String? = null
        private var defaultValue: T? = null
        private var selectedValue: T? = null
        private var items: List<T>? = null
        private var icon: Int? = null
        private var iconTint: Int? = null
        private var backgroundColor: Int? = null
        private var iconUrl: String? = null
        private var backgroundColorInt: Int? = null
        private var iconTintColor: Int? = null

        fun title(value: String): Builder<T> {
            title = value
            return this
        }

        fun defaultValue(value: T): Builder<T> {
            defaultValue = value
            return this
        }

        /**
         * This is the only setter that accepts null, so it alone can clear a value set earlier.
         */
        fun iconUrl(value: String?): Builder<T> {
            iconUrl = value
            return this
        }

        fun selectedValue(value: T): Builder<T> {
            selectedValue = value
            return this
        }

        fun items(value: List<T>): Builder<T> {
            items = value
            return this
        }

        fun icon(value: Int): Builder<T> {
            icon = value
            return this
        }

        fun iconTint(value: Int): Builder<T> {
            iconTint = value
            return this
        }

        fun backgroundColor(value: Int): Builder<T> {
            backgroundColor = value
            return this
        }

        fun backgroundColorInt(value: Int): Builder<T> {
            backgroundColorInt = value
            return this
        }

        fun iconTintColor(value: Int): Builder<T> {
            iconTintColor = value
            return this
        }

        /**
         * Arguments go by position in constructor order, so adding or reordering a constructor
         * parameter must be mirrored here; the builder keeps its values, so a second build yields
         * an equal item.
         */
        fun build(): ExpandableItem<T> {
            return ExpandableItem(
                title, defaultValue, selectedValue, items, icon, iconTint,
                backgroundColor, iconUrl, backgroundColorInt, iconTintColor
            )
        }
    }
}
