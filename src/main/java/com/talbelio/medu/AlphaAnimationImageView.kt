package com.talbelio.medu

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class AlphaAnimationImageView : ImageView {
    private var delayTime: Long = 0L
    private var periodTime: Long = 0L
    private var sleepTime: Long = 0L
    /**
     * These fixed-value animators work as timed pauses: the hide step keeps the view at 0 for
     * delayTime, and the sleep step keeps it at 1 for sleepTime.
     */
    private val hideAnimator = ObjectAnimator.ofFloat(this, "alpha", 0f, 0f)
    private val alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f)
    private val sleepAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, 1f)
    private var animSet: AnimatorSet? = null

    private fun init(context: Context, attrs: AttributeSet, defStyle: Int) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.AlphaAnimationImageView)

        // A missing attribute reads as 0, so that step ends at once.
        this.delayTime = array.getInt(R.styleable.AlphaAnimationImageView_delayTime, 0).toLong()
        this.periodTime = array.getInt(R.styleable.AlphaAnimationImageView_periodTime, 0).toLong()
        this.sleepTime = array.getInt(R.styleable.AlphaAnimationImageView_sleepTime, 0).toLong()

        array.recycle()

        hideAnimator.duration = delayTime
        alphaAnimator.duration = periodTime
        sleepAnimator.duration = sleepTime
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    fun startAnimation() {
        // A sequence still running is cancelled first, so that only one set drives the animators.
        stopAnimation()
        // Start at 0 so the view does not show at full opacity before the first step runs.
        alpha = 0f

        animSet = AnimatorSet()
        animSet?.playSequentially(hideAnimator, alphaAnimator, sleepAnimator)
        animSet?.addListener(object: Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}

            override fun onAnimationEnd(animation: Animator?) {
                // Loop the sequence for as long as the view stays visible
                if(isShown) {
                    // Restarting the same set replays all three steps. The loop stops once the
                    // view is hidden or stopAnimation has cleared animSet.
                    animSet?.start()
                }
            }

            override fun onAnimationCancel(animation: Animator?) {}

            override fun onAnimationStart(animation: Animator?) {}
        })

        animSet?.start()
    }

    fun stopAnimation() {
        // Clear the reference first so the end callback fired by cancel() does not restart the loop
        val set = animSet
        animSet = null
        set?.cancel()
    }
}
