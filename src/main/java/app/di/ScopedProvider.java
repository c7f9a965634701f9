/*
 * Wraps a Provider so that the value from the first get is cached and returned by every later
 * call, using double-checked locking on volatile fields. After that first get the delegate
 * reference is dropped.
 */
package app.di;

import java.util.Objects;
import javax.inject.Provider;

public final class ScopedProvider<T> implements Provider<T> {

    /**
     * Sentinel for a value not yet computed, so a null result is still cached, because null
     * differs from it.
     */
    private static final Object UNINITIALIZED = new Object();

    private volatile Provider<T> provider;
    private volatile Object cached = UNINITIALIZED;

    private ScopedProvider(Provider<T> delegate) {
        this.provider = delegate;
    }

    public static <P extends Provider<T>, T> Provider<T> wrap(P provider) {
        Objects.requireNonNull(provider);
        // A provider that is already scoped is returned as is, so wrapping twice adds no extra
        // layer.
        return provider instanceof ScopedProvider ? provider : new ScopedProvider(provider);
    }

    private static Object checkSameValue(final Object currentValue, final Object newValue) {
        // If a recursive get on the same thread already stored a value, the outer call must
        // produce that same object, or the cycle has made two instances.
        final boolean isInitialized = currentValue != UNINITIALIZED;
        if (isInitialized && currentValue != newValue) {
            throw new IllegalStateException(
                    "Scoped provider was invoked recursively returning different results: "
                            + currentValue + " & " + newValue
                            + ". This is likely due to a circular dependency."
            );
        }

        return newValue;
    }

    @Override
    public T get() {
        Object result = cached;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                // Re-read under the lock, since another thread may have stored the value before
                // this thread acquired it.
                result = cached;
                if (result == UNINITIALIZED) {
                    result = provider.get();
                    cached = checkSameValue(cached, result);
                    provider = null;
                }
            }
        }

        //noinspection unchecked
        return (T) result;
    }
}
