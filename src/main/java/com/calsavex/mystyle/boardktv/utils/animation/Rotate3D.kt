/*
 * Flips a parent view in two 300 ms halves: first from 0 to 90 degrees, then, once the two sides
 * are swapped, from -90 back to 0. Which way it flips depends on the positive view's visibility
 * when transform is called. Each half is a Rotation that turns the parent about its vertical
 * centre line with android.graphics.Camera and pushes it back in depth as it turns.
 */
package com.calsavex.mystyle.boardktv.utils.animation

import android.content.Context
import android.graphics.Camera
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.Transformation

/**
 * Flips a parent view about its vertical axis, turning from its positive side to its negative
 * side or back: the parent turns away to 90 degrees, the sides swap, and it turns back in.
 */
class Rotate3D private constructor(private val context: Context, private val parentView: View,
                                   private val positiveView: View, private val negativeView: View) {

    class Builder(private val context: Context) {
        private var parentView: View? = null
        private var positiveView: View? = null
        private var negativeView: View? = null

        fun bindParentView(view: View?) = apply { parentView = view }

        fun bindPositiveView(view: View?) = apply { positiveView = view }

        fun bindNegativeView(view: View?) = apply { negativeView = view }

        /**
         * Any view left unbound makes create throw a NullPointerException through !!.
         */
        fun create() = Rotate3D(context, parentView!!, positiveView!!, negativeView!!)
    }

    /** Shows the side that is not showing now: the negative one while the positive one is visible. */
    fun transform() {
        // A positive view that is GONE or INVISIBLE counts as hidden, so the flip goes back to the
        // positive side.
        val toNegative = positiveView.visibility == View.VISIBLE
        val turnAway = Rotation(0f, 90f).apply { interpolator = AccelerateInterpolator() }
        turnAway.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationRepeat(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                // The sides swap at 90 degrees, when the parent is edge-on and neither side can be
                // seen.
                positiveView.visibility = if (toNegative) View.GONE else View.VISIBLE
                negativeView.visibility = if (toNegative) View.VISIBLE else View.GONE
                // The second half starts at -90, so the new side comes in from the opposite edge
                // and slows as it settles.
                parentView.startAnimation(Rotation(-90f, 0f).apply { interpolator = DecelerateInterpolator() })
            }
        })
        parentView.startAnimation(turnAway)
    }

    private inner class Rotation(private val from: Float, private val to: Float) : Animation() {
        private val camera = Camera()
        /**
         * Depth is 300 dp in pixels, so at density 2 the view moves back at most 600 px.
         */
        private val depth = 300f * context.resources.displayMetrics.density

        init {
            duration = 300
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // Linear in the interpolated time, so going from 0 to 90 at time 0.5 gives 45 degrees.
            val degrees = from + (to - from) * interpolatedTime
            val centerX = parentView.width / 2f
            val centerY = parentView.height / 2f
            val matrix = t.matrix
            camera.save()
            // The push back grows with sin of the angle. At 90 degrees the view is a full depth
            // away, and at 0 it is not moved.
            camera.translate(0f, 0f, depth * Math.sin(Math.toRadians(Math.abs(degrees).toDouble())).toFloat())
            camera.rotateY(degrees)
            camera.getMatrix(matrix)
            camera.restore()
            // Moving the centre to the origin before the camera matrix and back after it makes the
            // turn happen about the view's centre, not its left edge.
            matrix.preTranslate(-centerX, -centerY)
            matrix.postTranslate(centerX, centerY)
        }
    }
}
