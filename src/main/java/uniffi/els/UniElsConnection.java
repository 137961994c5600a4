/*
 * Wraps a native connection pointer and exposes its operations as suspending calls. Each call
 * first reserves the object by raising callCounter with compare-and-set. It then starts a native
 * future on a cloned pointer and releases the reservation. Finally it passes the future, together
 * with that operation's poll, complete, free and lift step objects, to uniffiRustCallAsync.
 * destroy and close drop the owner's initial count, and whichever decrement reaches zero runs the
 * cleanable, which frees the native object. The Companion builds new connections through the
 * native constructor.
 */
package uniffi.els;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.InlineMarker;
import kotlin.jvm.internal.Intrinsics;

import com.sun.jna.Pointer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * close only delegates to destroy, so try-with-resources and an explicit destroy end the object
 * the same way.
 */
public class UniElsConnection implements Disposable, AutoCloseable, UniElsConnectionInterface {
    public static final Companion Companion = new Companion(null);

    /**
     * Makes destroy act only once: the first call flips it and drops the owner's count, and any
     * later destroy or close finds it already true and does nothing.
     */
    private final AtomicBoolean wasDestroyed = new AtomicBoolean(false);
    /**
     * Starts at 1 for the owner and rises by one for each call that is using the pointer. Zero
     * means the object is destroyed and freed. Example: the count starts at 1, a call raises it to
     * 2, destroy lowers it to 1, and that call's finally lowers it to 0, which runs clean.
     */
    private final AtomicLong callCounter = new AtomicLong(1L);
    /**
     * Null only for instances built with NoPointer; uniffiClonePointer then fails its not-null
     * check.
     */
    private final Pointer pointer;
    /**
     * Returned by registering this wrapper with the cleaner; clean() is invoked here whenever a
     * decrement brings callCounter to zero.
     */
    private final UniffiCleaner.Cleanable cleanable;

    public UniElsConnection(Pointer pointer) {
        Intrinsics.checkNotNullParameter(pointer, "pointer");
        this.pointer = pointer;
        // The clean action keeps only the pointer, not this wrapper, so running it needs no
        // reference back to the object being cleaned.
        this.cleanable = UniffiLib.Companion.getCLEANER$els_release().register(this, new UniffiCleanAction(pointer));
    }

    public UniElsConnection(NoPointer noPointer) {
        Intrinsics.checkNotNullParameter(noPointer, "noPointer");
        // With no native object, the clean action does nothing, and any method that clones the
        // pointer throws. That method's finally still restores the count.
        this.pointer = null;
        this.cleanable = UniffiLib.Companion.getCLEANER$els_release().register(this, new UniffiCleanAction(null));
    }

    /**
     * This loop is the pattern used by every call here. Reserve by raising the count, start the
     * native future while reserved, release, then await the future outside the reservation.
     */
    static Object disconnect$suspendImpl(UniElsConnection uniElsConnection, Continuation continuation) {
        while (true) {
            long count = uniElsConnection.callCounter.get();
            // Zero is reached only after destroy and every reserved call have finished, so the
            // native object is already freed and must not be used.
            if (count == 0) {
                throw new IllegalStateException(uniElsConnection.getClass().getSimpleName() + " object has already been destroyed");
            }
            // Refuses to go past Long.MAX_VALUE instead of letting the count wrap to a negative
            // number.
            if (count == Long.MAX_VALUE) {
                throw new IllegalStateException(uniElsConnection.getClass().getSimpleName() + " call counter would overflow");
            }
            // If another thread changed the count between get and compareAndSet, this fails and
            // the loop reads the count again and retries.
            if (uniElsConnection.callCounter.compareAndSet(count, count + 1)) {
                long future;
                try {
                    // The clone is taken while the count is above zero, so the cleaner cannot free
                    // the object in the middle of the clone or the native call.
                    Pointer clonedPointer = uniElsConnection.uniffiClonePointer();
                    future = UniffiLib.Companion.getINSTANCE$els_release().uniffi_els_fn_method_unielsconnection_disconnect(clonedPointer);
                } finally {
                    // The reservation ends once the future handle exists, not when the future
                    // finishes. If destroy ran meanwhile, this decrement is the one that frees.
                    if (uniElsConnection.callCounter.decrementAndGet() == 0) {
                        uniElsConnection.cleanable.clean();
                    }
                }
                // Errors here pass through UniffiNullRustCallStatusErrorHandler. reportAppEvent,
                // sendAck, sendBizMessage and sendPing use UniElsException.ErrorHandler instead.
                Object result = ElsKt.uniffiRustCallAsync(future, UniElsConnection$disconnect$3.INSTANCE, UniElsConnection$disconnect$4.INSTANCE, UniElsConnection$disconnect$5.INSTANCE, UniElsConnection$disconnect$6.INSTANCE, UniffiNullRustCallStatusErrorHandler.INSTANCE, continuation);
                // The suspension marker must be passed up unchanged so the coroutine can resume
                // later; any finished value is replaced by Unit because disconnect returns
                // nothing.
                if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return result;
                }
                return Unit.INSTANCE;
            }
        }
    }

    static Object queryCurrentEvent$suspendImpl(UniElsConnection uniElsConnection, Continuation continuation) {
        while (true) {
            long count = uniElsConnection.callCounter.get();
            if (count == 0) {
                throw new IllegalStateException(uniElsConnection.getClass().getSimpleName() + " object has already been destroyed");
            }
            if (count == Long.MAX_VALUE) {
                throw new IllegalStateException(uniElsConnection.getClass().getSimpleName() + " call counter would overflow");
            }
            if (uniElsConnection.callCounter.compareAndSet(count, count + 1)) {
                long future;
                try {
                    Pointer clonedPointer = uniElsConnection.uniffiClonePointer();
                    future = UniffiLib.Companion.getINSTANCE$els_release().uniffi_els_fn_method_unielsconnection_query_current_event(clonedPointer);
                } finally {
                    if (uniElsConnection.callCounter.decrementAndGet() == 0) {
                        uniElsConnection.cleanable.clean();
                    }
                }
                // Unlike the void calls, the lifted UniElsEvent or the suspension marker is
                // returned directly, with no mapping to Unit.
                return ElsKt.uniffiRustCallAsync(future, UniElsConnection$queryCurrentEvent$3.INSTANCE, UniElsConnection$queryCurrentEvent$4.INSTANCE, UniElsConnection$queryCurrentEvent$5.INSTANCE, UniElsConnection$queryCurrentEvent$6.INSTANCE, UniffiNullRustCallStatusErrorHandler.INSTANCE, continuation);
            }
        }
    }

    static Object setUniEventCallBack$suspendImpl(UniElsConnection uniElsConnection, UniEventCallback uniEventCallback, Continuation continuation) {
        while (true) {
            long count = uniElsConnection.callCounter.get();
            if (count == 0) {
                throw new IllegalStateException(uniElsConnection.getClass().getSimpleName() + " object has already been destroyed");
            }
            if (count == Long.MAX_VALUE) {
                throw new IllegalStateException(uniElsConnection.getClass().getSimpleName() + " call counter would overflow");
            }
            if (uniElsConnection.callCounter.compareAndSet(count, count + 1)) {
                long future;
                try {
                    Pointer clonedPointer = uniElsConnection.uniffiClonePointer();
                    // The callback is lowered inside the try, so if its converter throws, the
                    // finally still gives back the reserved count.
                    future = UniffiLib.Companion.getINSTANCE$els_release().uniffi_els_fn_method_unielsconnection_set_uni_event_call_back(clonedPointer, FfiConverterTypeUniEventCallback.INSTANCE.lower(uniEventCallback));
                } finally {
                    if (uniElsConnection.callCounter.decrementAndGet() == 0) {
                        uniElsConnection.cleanable.clean();
                    }
                }
                Object result = ElsKt.uniffiRustCallAsync(future, UniElsConnection$setUniEventCallBack$3.INSTANCE, UniElsConnection$setUniEventCallBack$4.INSTANCE, UniElsConnection$setUniEventCallBack$5.INSTANCE, UniElsConnection$setUniEventCallBack$6.INSTANCE, UniffiNullRustCallStatusErrorHandler.INSTANCE, continuation);
                if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return result;
                }
                return Unit.INSTANCE;
            }
        }
    }

    static Object setUniMsgCallBack$suspendImpl(UniElsConnection uniElsConnection, UniMsgCallback uniMsgCallback, Continuation continuation) {
        while (true) {
            long count = uniElsConnection.callCounter.get();
            if (count == 0) {
                throw new IllegalStateException(uniElsConnection.getClass().getSimpleName() + " object has already been destroyed");
            }
            if (count == Long.MAX_VALUE) {
                throw new IllegalStateException(uniElsConnection.getClass().getSimpleName() + " call counter would overflow");
            }
            if (uniElsConnection.callCounter.compareAndSet(count, count + 1)) {
                long future;
                try {
                    Pointer clonedPointer = uniElsConnection.uniffiClonePointer();
                    // Same shape as setUniEventCallBack, but the callback is lowered through
                    // FfiConverterTypeUniMsgCallback; a throwing converter still releases the
                    // count.
                    future = UniffiLib.Companion.getINSTANCE$els_release().uniffi_els_fn_method_unielsconnection_set_uni_msg_call_back(clonedPointer, FfiConverterTypeUniMsgCallback.INSTANCE.lower(uniMsgCallback));
                } finally {
                    if (uniElsConnection.callCounter.decrementAndGet() == 0) {
                        uniElsConnection.cleanable.clean();
                    }
                }
                Object result = ElsKt.uniffiRustCallAsync(future, UniElsConnection$setUniMsgCallBack$3.INSTANCE, UniElsConnection$setUniMsgCallBack$4.INSTANCE, UniElsConnection$setUniMsgCallBack$5.INSTANCE, UniElsConnection$setUniMsgCallBack$6.INSTANCE, UniffiNullRustCallStatusErrorHandler.INSTANCE, continuation);
                if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return result;
                }
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public void destroy() {
        // Only the first destroy decrements. With no calls in progress the count reaches zero and
        // the native object is freed at once; otherwise the last call to finish frees it.
        if (this.wasDestroyed.compareAndSet(false, true) && this.callCounter.decrementAndGet() == 0L) {
            this.cleanable.clean();
        }
    }

    @Override
    public synchronized void close() {
        // Delegates to destroy, whose wasDestroyed check makes a repeated close a no-op.
        destroy();
    }

    @Override
    public Object disconnect(Continuation continuation) {
        return disconnect$suspendImpl(this, continuation);
    }

    @Override
    public Object genMessageId_OGnWXxg(Continuation continuation) {
        while (true) {
            long count = this.callCounter.get();
            if (count == 0) {
                throw new IllegalStateException(getClass().getSimpleName() + " object has already been destroyed");
            }
            if (count == Long.MAX_VALUE) {
                throw new IllegalStateException(getClass().getSimpleName() + " call counter would overflow");
            }
            // Same reserve, clone, start and release steps as disconnect; only the native function
            // and the step objects differ.
            if (this.callCounter.compareAndSet(count, count + 1)) {
                long future;
                try {
                    Pointer clonedPointer = uniffiClonePointer();
                    future = UniffiLib.Companion.getINSTANCE$els_release().uniffi_els_fn_method_unielsconnection_gen_message_id(clonedPointer);
                } finally {
                    if (this.callCounter.decrementAndGet() == 0) {
                        this.cleanable.clean();
                    }
                }
                // Returns either the suspension marker or the unsigned id produced by the
                // genMessageId lift step, with no mapping to Unit.
                return ElsKt.uniffiRustCallAsync(future, UniElsConnection$genMessageId$3.INSTANCE, UniElsConnection$genMessageId$4.INSTANCE, UniElsConnection$genMessageId$5.INSTANCE, UniElsConnection$genMessageId$6.INSTANCE, UniffiNullRustCallStatusErrorHandler.INSTANCE, continuation);
            }
        }
    }

    protected final UniffiCleaner.Cleanable getCleanable() {
        return this.cleanable;
    }

    protected final Pointer getPointer() {
        return this.pointer;
    }

    @Override
    public Object queryCurrentEvent(Continuation continuation) {
        return queryCurrentEvent$suspendImpl(this, continuation);
    }

    @Override
    public Object reportAppEvent_OsBMiQA(UniAppEventType uniAppEventType, int i, Continuation continuation) {
        while (true) {
            long count = this.callCounter.get();
            if (count == 0) {
                throw new IllegalStateException(getClass().getSimpleName() + " object has already been destroyed");
            }
            if (count == Long.MAX_VALUE) {
                throw new IllegalStateException(getClass().getSimpleName() + " call counter would overflow");
            }
            if (this.callCounter.compareAndSet(count, count + 1)) {
                long future;
                try {
                    Pointer clonedPointer = uniffiClonePointer();
                    // The event type is lowered by its own converter and the int by
                    // FfiConverterUInt.lower_WZ4Q5Ns. Both conversions happen inside the try, so a
                    // throwing converter still releases the count.
                    future = UniffiLib.Companion.getINSTANCE$els_release().uniffi_els_fn_method_unielsconnection_report_app_event(clonedPointer, FfiConverterTypeUniAppEventType.INSTANCE.lower(uniAppEventType), FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(i));
                } finally {
                    if (this.callCounter.decrementAndGet() == 0) {
                        this.cleanable.clean();
                    }
                }
                // Failures of this void call are decoded through UniElsException.ErrorHandler, and
                // a finished result is then mapped to Unit below.
                Object result = ElsKt.uniffiRustCallAsync(future, UniElsConnection$reportAppEvent$3.INSTANCE, UniElsConnection$reportAppEvent$4.INSTANCE, UniElsConnection$reportAppEvent$5.INSTANCE, UniElsConnection$reportAppEvent$6.INSTANCE, UniElsException.ErrorHandler, continuation);
                if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return result;
                }
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public Object sendAck_lBUiN5w(byte b, int i, int i2, Continuation continuation) {
        while (true) {
            long count = this.callCounter.get();
            if (count == 0) {
                throw new IllegalStateException(getClass().getSimpleName() + " object has already been destroyed");
            }
            if (count == Long.MAX_VALUE) {
                throw new IllegalStateException(getClass().getSimpleName() + " call counter would overflow");
            }
            if (this.callCounter.compareAndSet(count, count + 1)) {
                long future;
                try {
                    Pointer clonedPointer = uniffiClonePointer();
                    // The byte goes through FfiConverterUByte and both ints through
                    // FfiConverterUInt, in the order the native function takes them: b, then i,
                    // then i2.
                    future = UniffiLib.Companion.getINSTANCE$els_release().uniffi_els_fn_method_unielsconnection_send_ack(clonedPointer, FfiConverterUByte.INSTANCE.lower_7apg3OU(b), FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(i), FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(i2));
                } finally {
                    if (this.callCounter.decrementAndGet() == 0) {
                        this.cleanable.clean();
                    }
                }
                Object result = ElsKt.uniffiRustCallAsync(future, UniElsConnection$sendAck$3.INSTANCE, UniElsConnection$sendAck$4.INSTANCE, UniElsConnection$sendAck$5.INSTANCE, UniElsConnection$sendAck$6.INSTANCE, UniElsException.ErrorHandler, continuation);
                if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return result;
                }
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public Object sendBizMessage_OpIH0os(byte b, byte[] bArr, UniSerializeAlg uniSerializeAlg, UniBizMode uniBizMode, int i, int i2, int i3, Continuation continuation) {
        while (true) {
            long count = this.callCounter.get();
            if (count == 0) {
                throw new IllegalStateException(getClass().getSimpleName() + " object has already been destroyed");
            }
            if (count == Long.MAX_VALUE) {
                throw new IllegalStateException(getClass().getSimpleName() + " call counter would overflow");
            }
            if (this.callCounter.compareAndSet(count, count + 1)) {
                long future;
                try {
                    Pointer clonedPointer = uniffiClonePointer();
                    // All seven arguments are lowered in parameter order. The byte array goes
                    // through FfiConverterByteArray, the two enums through their own converters,
                    // and the three ints through FfiConverterUInt.
                    future = UniffiLib.Companion.getINSTANCE$els_release().uniffi_els_fn_method_unielsconnection_send_biz_message(clonedPointer, FfiConverterUByte.INSTANCE.lower_7apg3OU(b), FfiConverterByteArray.INSTANCE.lower(bArr), FfiConverterTypeUniSerializeAlg.INSTANCE.lower(uniSerializeAlg), FfiConverterTypeUniBizMode.INSTANCE.lower(uniBizMode), FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(i), FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(i2), FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(i3));
                } finally {
                    if (this.callCounter.decrementAndGet() == 0) {
                        this.cleanable.clean();
                    }
                }
                // Returns the byte array lifted by the sendBizMessage step, or the suspension
                // marker. Errors go through UniElsException.ErrorHandler.
                return ElsKt.uniffiRustCallAsync(future, UniElsConnection$sendBizMessage$3.INSTANCE, UniElsConnection$sendBizMessage$4.INSTANCE, UniElsConnection$sendBizMessage$5.INSTANCE, UniElsConnection$sendBizMessage$6.INSTANCE, UniElsException.ErrorHandler, continuation);
            }
        }
    }

    @Override
    public Object sendPing_t3GQkyU(int i, int i2, Continuation continuation) {
        while (true) {
            long count = this.callCounter.get();
            if (count == 0) {
                throw new IllegalStateException(getClass().getSimpleName() + " object has already been destroyed");
            }
            if (count == Long.MAX_VALUE) {
                throw new IllegalStateException(getClass().getSimpleName() + " call counter would overflow");
            }
            if (this.callCounter.compareAndSet(count, count + 1)) {
                long future;
                try {
                    Pointer clonedPointer = uniffiClonePointer();
                    // Both ints are lowered through FfiConverterUInt, in the order i then i2,
                    // before the native ping is started.
                    future = UniffiLib.Companion.getINSTANCE$els_release().uniffi_els_fn_method_unielsconnection_send_ping(clonedPointer, FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(i), FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(i2));
                } finally {
                    if (this.callCounter.decrementAndGet() == 0) {
                        this.cleanable.clean();
                    }
                }
                Object result = ElsKt.uniffiRustCallAsync(future, UniElsConnection$sendPing$3.INSTANCE, UniElsConnection$sendPing$4.INSTANCE, UniElsConnection$sendPing$5.INSTANCE, UniElsConnection$sendPing$6.INSTANCE, UniElsException.ErrorHandler, continuation);
                if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return result;
                }
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public Object setUniEventCallBack(UniEventCallback uniEventCallback, Continuation continuation) {
        return setUniEventCallBack$suspendImpl(this, uniEventCallback, continuation);
    }

    @Override
    public Object setUniMsgCallBack(UniMsgCallback uniMsgCallback, Continuation continuation) {
        return setUniMsgCallBack$suspendImpl(this, uniMsgCallback, continuation);
    }

    // Keeps the native object alive while the block runs on a cloned pointer
    public final <R> R callWithPointer$els_release(Function1 block) {
        Intrinsics.checkNotNullParameter(block, "block");
        while (true) {
            long count = this.callCounter.get();
            if (count == 0) {
                throw new IllegalStateException(getClass().getSimpleName() + " object has already been destroyed");
            }
            if (count == Long.MAX_VALUE) {
                throw new IllegalStateException(getClass().getSimpleName() + " call counter would overflow");
            }
            // The block runs while the count is reserved. Its result is returned only after the
            // finally releases the reservation, and an exception from the block releases it too.
            if (this.callCounter.compareAndSet(count, count + 1)) {
                try {
                    return (R) block.invoke(uniffiClonePointer());
                } finally {
                    InlineMarker.finallyStart(1);
                    if (this.callCounter.decrementAndGet() == 0) {
                        this.cleanable.clean();
                    }
                    InlineMarker.finallyEnd(1);
                }
            }
        }
    }

    /**
     * Gets a new native reference to the same object; callers must hold a reservation so that the
     * stored pointer is not freed during the clone.
     */
    public final Pointer uniffiClonePointer() {
        UniffiNullRustCallStatusErrorHandler errorHandler = UniffiNullRustCallStatusErrorHandler.INSTANCE;
        UniffiRustCallStatus status = new UniffiRustCallStatus();
        UniffiLib lib = UniffiLib.Companion.getINSTANCE$els_release();
        Pointer pointer = this.pointer;
        // For a NoPointer instance this throws NullPointerException before any native call is
        // made.
        Intrinsics.checkNotNull(pointer);
        Pointer clone = lib.uniffi_els_fn_clone_unielsconnection(pointer, status);
        // The status is checked before the clone is returned, so a failed clone never reaches the
        // caller as a pointer.
        ElsKt.uniffiCheckCallStatus(errorHandler, status);
        return clone;
    }

    /**
     * Holds only the pointer, so it can run without keeping the wrapper alive; run frees the
     * native object once, and does nothing for a null pointer.
     */
    private static final class UniffiCleanAction implements Runnable {
        private final Pointer pointer;

        public UniffiCleanAction(Pointer pointer) {
            this.pointer = pointer;
        }

        @Override
        public void run() {
            Pointer pointer = this.pointer;
            if (pointer != null) {
                UniffiNullRustCallStatusErrorHandler errorHandler = UniffiNullRustCallStatusErrorHandler.INSTANCE;
                UniffiRustCallStatus status = new UniffiRustCallStatus();
                UniffiLib.Companion.getINSTANCE$els_release().uniffi_els_fn_free_unielsconnection(pointer, status);
                // The free call's status is checked with UniffiNullRustCallStatusErrorHandler, the
                // same handler used for cloning.
                ElsKt.uniffiCheckCallStatus(errorHandler, status);
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Lowers all fourteen arguments in declaration order, calls the native constructor, checks
         * the status, and lifts the returned pointer into the connection it returns.
         */
        public final UniElsConnection buildConnection__Nb5tCc(String host, long j, boolean z, String deviceId, String appVersion, String bundleId, String osVersion, String networkType, String appSecret, String brand, String model, int i, int i2, String wrapperVersion) {
            // Only the ten String parameters are null-checked here; j, z, i and i2 are primitives.
            Intrinsics.checkNotNullParameter(host, "host");
            Intrinsics.checkNotNullParameter(deviceId, "deviceId");
            Intrinsics.checkNotNullParameter(appVersion, "appVersion");
            Intrinsics.checkNotNullParameter(bundleId, "bundleId");
            Intrinsics.checkNotNullParameter(osVersion, "osVersion");
            Intrinsics.checkNotNullParameter(networkType, "networkType");
            Intrinsics.checkNotNullParameter(appSecret, "appSecret");
            Intrinsics.checkNotNullParameter(brand, "brand");
            Intrinsics.checkNotNullParameter(model, "model");
            Intrinsics.checkNotNullParameter(wrapperVersion, "wrapperVersion");
            // Construction failures are decoded through UniElsException.ErrorHandler, unlike clone
            // and free, which use UniffiNullRustCallStatusErrorHandler.
            UniElsException.ErrorHandler errorHandler = UniElsException.ErrorHandler;
            UniffiRustCallStatus status = new UniffiRustCallStatus();
            UniffiLib lib = UniffiLib.Companion.getINSTANCE$els_release();
            FfiConverterString ffiConverterString = FfiConverterString.INSTANCE;
            // i is lowered by FfiConverterInt but i2 by FfiConverterUInt.lower_WZ4Q5Ns, so
            // changing their order would send each value through the wrong converter.
            Pointer pointer = lib.uniffi_els_fn_constructor_unielsconnection_build_connection(ffiConverterString.lower(host), FfiConverterLong.INSTANCE.lower(j), FfiConverterBoolean.INSTANCE.lower(z), ffiConverterString.lower(deviceId), ffiConverterString.lower(appVersion), ffiConverterString.lower(bundleId), ffiConverterString.lower(osVersion), ffiConverterString.lower(networkType), ffiConverterString.lower(appSecret), ffiConverterString.lower(brand), ffiConverterString.lower(model), FfiConverterInt.INSTANCE.lower(i), FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(i2), ffiConverterString.lower(wrapperVersion), status);
            // The status is checked before lift, so a failed construction throws instead of
            // wrapping whatever pointer came back.
            ElsKt.uniffiCheckCallStatus(errorHandler, status);
            // The pointer is handed to FfiConverterTypeUniElsConnection.lift to produce the
            // returned connection.
            return FfiConverterTypeUniElsConnection.INSTANCE.lift(pointer);
        }
    }
}
