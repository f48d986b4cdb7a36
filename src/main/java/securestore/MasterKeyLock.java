package securestore;

/**
 * Lock held while the keystore master key is looked up or generated, so two callers never create
 * it at the same time.
 */
public final class MasterKeyLock {
    public static final Object lock = new Object();

    private MasterKeyLock() {
    }
}
