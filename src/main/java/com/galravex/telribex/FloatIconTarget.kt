/*
 * Glide target that places a loaded drawable on a FloatUIConfig as the float icon and as each of
 * its three RTT images.
 */
package com.galravex.telribex

import android.graphics.drawable.Drawable
import com.sq.sdk.cloudgame.FloatUIConfig
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class FloatIconTarget(private val floatConfig: FloatUIConfig) :
    CustomTarget<Drawable>() {
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        floatConfig.floatIconDrawable = resource
        floatConfig.floatBtnNetRTTImgDrawables = arrayOf(resource, resource, resource)
    }

    /**
     * The drawables stay on the config, since nothing is reset when the load is cleared.
     */
    override fun onLoadCleared(placeholder: Drawable?) {

    }
}
