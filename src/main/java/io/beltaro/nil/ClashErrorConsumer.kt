/*
 * Singleton RxJava error consumer that prints the stack trace of each received throwable.
 */
package io.beltaro.nil

import io.reactivex.functions.Consumer

object ClashErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) = e.printStackTrace()
}
