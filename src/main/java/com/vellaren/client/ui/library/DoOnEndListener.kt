package com.vellaren.client.ui.library

import android.animation.Animator

/**

[DoOnEndListener] 是 **`internal` 的 [Animator.AnimatorListener]**,接一个无参
[block],在 **[Animator.onAnimationEnd]** 时调用 [block](取消后也会调用一次),
**其余回调为空**。
*/
internal class DoOnEndListener(private val block: () -> Unit) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) = block()
    /** After cancel(), Animator also calls onAnimationEnd, which runs block once. */
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}
