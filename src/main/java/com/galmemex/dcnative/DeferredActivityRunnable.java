/*
 * Lets DCActivity.runDeferred be posted wherever a Runnable is accepted.
 */
package com.galmemex.dcnative;

public final class DeferredActivityRunnable implements Runnable {

    @Override
    public final void run() {
        DCActivity.runDeferred();
    }
}
