/*
 * RxJava error consumer that discards any Throwable it receives.
 */
package io.beltaro.nil

import io.reactivex.functions.Consumer

internal object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {}
}
