/*
 * Pairs a permission's hint and logo with callbacks that request and check it.
 */
package com.alsanex.mtvpn.models

data class PermissionItem(
    val id: Int,
    val hint: String,
    val logo: Int,
    val request: () -> Unit,
    val check: () -> Boolean
)
