/*
 * Supplies Android-side helpers for the model. It exposes the remote-config defaults request that
 * LoadTask reads, and installs an OkHttp client into NetworkClient, which LoadTask's finishing
 * step calls. It also opens the store rating page, with a web fallback.
 */
package yo.lib.mp.model

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import core.AppContext

import g7.NetworkClient
import g7.OkHttpClientBuilder

import request.LoadRequest

import okhttp3.OkHttpClient

import yo.app.R

object YoModelHelper {
    /**
     * Built once when the object first initializes, which needs AppContext to have a context by
     * then.
     */
    private val remoteConfigDefaultsXmlLocator: LoadRequest = LoadRequest(AppContext.getContext(), R.xml.remote_config_defaults)

    private fun buildOkHttpClient(): OkHttpClient {
        return OkHttpClientBuilder.create(false).build()
    }

    fun getRemoteConfigDefaultsXmlLocator(): LoadRequest {
        return remoteConfigDefaultsXmlLocator
    }

    fun initNetworking() {
        val client = buildOkHttpClient()
        NetworkClient.setClient(client)
    }

    /**
     * Tries the store's rate URL first. If no activity can handle it, it opens a fixed Play web
     * URL instead; that second start is not wrapped in a catch.
     */
    @JvmStatic
    fun openStoreRatePage(activity: Activity) {
        val url = StoreUtil.getProductRatePageUrl()
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        try {
            activity.startActivity(intent)
            return
        } catch (e: ActivityNotFoundException) {
        }
        val webIntent =
            Intent(Intent.ACTION_VIEW)
        webIntent.data =
            Uri.parse("https://play.google.com/store/apps/details?id=com.example.weather&referrer=utm_source%3Dweatherapp_free")
        activity.startActivity(webIntent)
    }
}
