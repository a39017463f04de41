package com.galravex.telribex

import android.graphics.drawable.Drawable
import com.sq.sdk.cloudgame.FloatUIConfig
import target.ResourceTarget
import transition.Transition

class FloatIconTarget(private val floatConfig: FloatUIConfig) :
    ResourceTarget<Drawable>() {
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        floatConfig.floatIconDrawable = resource
        // All three entries get the same drawable, so the same icon shows whichever entry is used.
        floatConfig.floatBtnNetRTTImgDrawables = arrayOf(resource, resource, resource)
    }

    /**
     * Nothing is released; floatConfig keeps the last drawable.
     */
    override fun onLoadCleared(placeholder: Drawable?) {

    }
}
