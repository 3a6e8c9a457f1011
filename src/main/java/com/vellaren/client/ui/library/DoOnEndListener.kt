package com.vellaren.client.ui.library

import android.animation.Animator

/**

[DoOnEndListener] 是 **`internal` 的 [Animator.AnimatorListener]**,接一个无参
[block],在 **[Animator.onAnimationEnd] 与 [Animator.onAnimationCancel]** 时都调用
[block],**[Animator.onAnimationStart] 与 [Animator.onAnimationRepeat] 为空**。
*/
internal class DoOnEndListener(private val block: () -> Unit) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) = block()
    /**
     * After cancel(), Animator also calls onAnimationEnd, so block runs twice for a cancelled
     * animation.
     */
    override fun onAnimationCancel(animation: Animator) = block()
    override fun onAnimationRepeat(animation: Animator) {}
}
