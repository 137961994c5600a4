package uniffi.els;

import com.sun.jna.internal.Cleaner;

/**
 * Runs a clean action once, either when clean() is called or after the registered object has been
 * collected. JNA's cleaner is used because java.lang.ref.Cleaner is missing on older Android.
 */
public interface UniffiCleaner {
    Companion Companion = new Companion();

    Cleanable register(Object value, Runnable cleanUpTask);

    interface Cleanable {
        void clean();
    }

    final class Companion {
        private Companion() {
        }

        public final UniffiCleaner create() {
            return (value, cleanUpTask) -> {
                Cleaner.Cleanable cleanable = Cleaner.getCleaner().register(value, cleanUpTask);
                return cleanable::clean;
            };
        }
    }
}
