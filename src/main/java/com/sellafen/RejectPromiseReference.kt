/*
 * Pairs a function-reference base, which records the receiver and the reject signature, with an
 * invoke that forwards each error to that receiver.
 */
package com.sellafen

import com.jalderix.nitro.core.Promise
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Wraps Promise.reject as a (Throwable) -> Unit callback on the given promise.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RejectPromiseReference(receiver: Any) : FunctionReferenceImpl(1, receiver, Promise::class.java, "reject", "reject(Ljava/lang/Throwable;)V", 0), Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {
        (this.receiver as Promise<*>).reject(error)
    }
}
