/*
 * Holds five endpoint URL strings as one immutable value. The nested builder gathers them one
 * setter at a time and then copies them into a new instance.
 */
package com.alsanex.mtvpn.models

data class BaseUrls(
    val gateways: String,
    val appStatus: String,
    val downloadableAssets: String,
    val networkRoutingPolicy: String,
    val appsRoutingPolicy: String
){
    companion object{
        class Builder{
            /**
             * Every field starts as an empty string, so build() works even if a setter is never
             * called, and any unset URL comes out empty.
             */
            private var _gateways:String = ""
            private var _appStatus:String = ""
            private var _downloadableAssets:String = ""
            private var _networkRoutingPolicy:String = ""
            private var _appsRoutingPolicy:String = ""

            /**
             * Each setter returns the builder through apply, so calls chain, e.g.
             * Builder().gateways(a).appStatus(b).build(); a repeated call overwrites the earlier
             * value.
             */
            fun gateways(value:String) = apply { _gateways = value }
            fun appStatus(value:String) = apply { _appStatus = value }
            fun downloadableAssets(value:String) = apply { _downloadableAssets = value }
            fun networkRoutingPolicy(value:String) = apply { _networkRoutingPolicy = value }
            fun appsRoutingPolicy(value:String) = apply { _appsRoutingPolicy = value }
            /**
             * Copies the current values into a new instance, so the builder can be changed and
             * built again.
             */
            fun build() = BaseUrls(
                _gateways,
                _appStatus,
                _downloadableAssets,
                _networkRoutingPolicy,
                _appsRoutingPolicy
            )
        }
    }
}
