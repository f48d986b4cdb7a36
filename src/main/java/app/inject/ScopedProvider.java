/*
 * Memoizes a delegate provider: of wraps a delegate unless it already is a ScopedProvider, and get
 * computes the value once under double-checked locking, then drops the delegate.
 */
package app.inject;

import javax.inject.Provider;

/**
 * A Provider implementation that memoizes the value returned from a specified Provider.
 */
public final class ScopedProvider implements Provider {
    /**
     * A sentinel rather than null marks the unset state, so a null result from the delegate is
     * also cached and the delegate runs only once.
     */
    public static final Object UNINITIALIZED = new Object();
    public volatile DelegateProvider delegate;
    public volatile Object instance;

    public static Provider of(DelegateProvider delegateProvider) {
        // DelegateProvider and ScopedProvider are unrelated types, hence the check through Object
        if ((Object) delegateProvider instanceof ScopedProvider) {
            return delegateProvider;
        } else {
            ScopedProvider sp = new ScopedProvider();
            sp.instance = UNINITIALIZED;
            sp.delegate = delegateProvider;
            return sp;
        }
    }

    @Override public Object get() {
        // Reading the volatile field once outside the lock keeps the already-set path lock-free.
        Object result = instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = instance;
                if (result == UNINITIALIZED) {
                    result = delegate.get();
                    Object currentInstance = instance;
                    // The delegate may have reached this provider recursively and stored a value
                    // already; the same object is accepted, a different one is rejected.
                    if (currentInstance != UNINITIALIZED && currentInstance != result) {
                        throw new IllegalStateException(
                                "Scoped provider was invoked recursively returning "
                                        + "different results: " + currentInstance + " & " + result
                                        + ". This is likely due to a circular dependency.");
                    }
                    instance = result;
                    delegate = null;
                }
            }
        }
        return result;
    }
}
