package app.inject;

import javax.inject.Provider;

/** A {@link Provider} that {@link ScopedProvider#of} accepts as its delegate. */
public interface DelegateProvider extends Provider {}
