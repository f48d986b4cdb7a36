package com.bellaren.sdk.util;

import android.content.Context;

/**
 * run() acts on kind 0: the GAID prefetch.
 */
public final class DeferredStartupTask implements Runnable {
	// Selects which deferred action run() performs
	public final int kind;
	public final Context context;

	public DeferredStartupTask(Context context, int kind) {
		this.kind = kind;
		this.context = context;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0:
				SingularLinkPopulator.runGaidPrefetch(context);
				return;
		}
	}
}
