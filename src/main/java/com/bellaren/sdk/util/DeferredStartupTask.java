package com.bellaren.sdk.util;

import K.k_2;
import K.l_2;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;

import f.m_2;
import f.n_2;
import f.z_2;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import n3.e_2;

import q0.d_2;

/**
 * run() acts on kind: 0, 1 and 2 each have a case, and any other value takes the default branch.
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
				SingularLinkPopulator.a(context);
				return;
			case 1:
				Context context = this.context;
				if (Build.VERSION.SDK_INT >= 33) {
					ComponentName componentName = new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
					PackageManager packageManager = context.getPackageManager();
					// State 1 is "enabled". It is set below once the block finishes, so later runs
					// skip this block.
					if (packageManager.getComponentEnabledSetting(componentName) != 1) {
						k_2 locales;
						if (Build.VERSION.SDK_INT >= 33) {
							// Read the locales from the first delegate that still has a context
							Object delegateLocaleManager = null;
							// Takes the first delegate whose weak reference is still set and whose
							// context is non-null.
							Iterator iterator = n_2.j.iterator();
							while (iterator.hasNext()) {
								n_2 delegate = (n_2) ((WeakReference) iterator.next()).get();
								if (delegate == null) {
									continue;
								}
								Context delegateContext = ((z_2) delegate).n;
								if (delegateContext == null) {
									continue;
								}
								delegateLocaleManager = delegateContext.getSystemService("locale");
								break;
							}
							if (delegateLocaleManager != null) {
								locales = new k_2(new l_2(m_2.a(delegateLocaleManager)));
							} else {
								locales = k_2.b;
							}
						} else {
							locales = n_2.f_3;
							if (locales == null) {
								locales = k_2.b;
							}
						}

						// Writes the stored tag only when the system holds no app locales, so an
						// existing system choice is kept.
						if (locales.a.a.isEmpty()) {
							String tag = C.g.e(context);
							Object localeManager = context.getSystemService("locale");

							if (localeManager != null) {
								LocaleList localeList = f.l_2.a(tag);
								m_2.b(localeManager, localeList);
							}
						}
						// Flag 1 (DONT_KILL_APP) keeps the app process running while the component
						// is enabled.
						packageManager.setComponentEnabledSetting(componentName, 1, 1);
					}
				}

				// Set on every path, including below API 33.
				n_2.i = true;
				return;
			case 2:
				// Core size 0 with zero keep-alive, so the single worker thread ends once task 3
				// finishes.
				new ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new DeferredStartupTask(this.context, 3));
				return;
			default:
				Context context3 = this.context;

				m.a_2 configCallback = new m.a_2(1);
				e_2 ex = d_2.a;
				d_2.s(context3, configCallback, ex, false);
		}
	}
}
