package uniffi.els;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.SafeContinuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * The binding's top-level functions: checking a call's status, and awaiting a native future.
 */
public final class ElsKt {
    private static final byte UNIFFI_RUST_FUTURE_POLL_READY = 0;
    /** Futures waiting for the native side, by the handle it hands back to the callback. */
    private static final ConcurrentHashMap<Long, UniffiFutureWaiter> uniffiContinuationHandleMap =
            new ConcurrentHashMap<>();
    private static final AtomicLong uniffiContinuationHandleCounter = new AtomicLong(1L);
    /** A static field keeps the callback alive: the native side holds only its function pointer. */
    private static final UniffiRustFutureContinuationCallback uniffiRustFutureContinuationCallbackImpl =
            (data, pollResult) -> {
                UniffiFutureWaiter waiter = uniffiContinuationHandleMap.remove(data);
                if (waiter != null) {
                    waiter.onPoll(pollResult);
                }
            };

    private ElsKt() {
    }

    /**
     * Throws what a failed call reported: the call's own error through errorHandler, anything else
     * as an IllegalStateException. Like Kotlin, it throws checked exceptions undeclared.
     */
    public static final void uniffiCheckCallStatus(UniffiRustCallStatusErrorHandler errorHandler, UniffiRustCallStatus status) {
        if (status.code == 0) {
            return;
        }
        if (status.code == 1) {
            throw ElsKt.<RuntimeException>sneakyThrow(errorHandler.lift(status.error_buf));
        }
        if (status.code == 2 && status.error_buf.len > 0) {
            throw new IllegalStateException(FfiConverterString.INSTANCE.lift(status.error_buf));
        }
        throw new IllegalStateException(status.code == 2 ? "Rust panic" : "Unknown rust call status: " + status.code);
    }

    /**
     * Suspends until the native future is ready, then completes it, checks its status, lifts its
     * value and frees it. The free runs whatever happens, so a coroutine cancelled meanwhile still
     * frees the future when the native side reports it ready. Returns the value at once when the
     * native side was ready before this returns, else COROUTINE_SUSPENDED.
     */
    public static final Object uniffiRustCallAsync(long rustFuture, Function3 pollFunc, Function2 completeFunc, Function1 freeFunc, Function1 liftFunc, UniffiRustCallStatusErrorHandler errorHandler, Continuation continuation) {
        SafeContinuation safeContinuation = new SafeContinuation(IntrinsicsKt.intercepted(continuation));
        new UniffiFutureWaiter(rustFuture, pollFunc, completeFunc, freeFunc, liftFunc, errorHandler, safeContinuation).poll();
        return safeContinuation.getOrThrow();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static final class UniffiFutureWaiter {
        private final long rustFuture;
        private final Function3 pollFunc;
        private final Function2 completeFunc;
        private final Function1 freeFunc;
        private final Function1 liftFunc;
        private final UniffiRustCallStatusErrorHandler errorHandler;
        private final Continuation continuation;

        UniffiFutureWaiter(long rustFuture, Function3 pollFunc, Function2 completeFunc, Function1 freeFunc, Function1 liftFunc, UniffiRustCallStatusErrorHandler errorHandler, Continuation continuation) {
            this.rustFuture = rustFuture;
            this.pollFunc = pollFunc;
            this.completeFunc = completeFunc;
            this.freeFunc = freeFunc;
            this.liftFunc = liftFunc;
            this.errorHandler = errorHandler;
            this.continuation = continuation;
        }

        void poll() {
            long handle = uniffiContinuationHandleCounter.getAndIncrement();
            uniffiContinuationHandleMap.put(handle, this);
            try {
                pollFunc.invoke(rustFuture, uniffiRustFutureContinuationCallbackImpl, handle);
            } catch (Throwable error) {
                if (uniffiContinuationHandleMap.remove(handle) != null) {
                    freeFunc.invoke(rustFuture);
                    continuation.resumeWith(ResultKt.createFailure(error));
                }
            }
        }

        void onPoll(byte pollResult) {
            if (pollResult != UNIFFI_RUST_FUTURE_POLL_READY) {
                poll();
                return;
            }
            Object result;
            try {
                UniffiRustCallStatus status = new UniffiRustCallStatus();
                Object value = completeFunc.invoke(rustFuture, status);
                uniffiCheckCallStatus(errorHandler, status);
                result = liftFunc.invoke(value);
            } catch (Throwable error) {
                result = ResultKt.createFailure(error);
            } finally {
                freeFunc.invoke(rustFuture);
            }
            continuation.resumeWith(result);
        }
    }
}
