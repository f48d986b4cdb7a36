// Stand-in for WorkManager's androidx.work.Configuration (the real library is an AAR).
package androidx.work;

public final class Configuration {

    Configuration(Builder builder) {
    }

    public static final class Builder {
        public Configuration build() {
            return new Configuration(this);
        }
    }
}
