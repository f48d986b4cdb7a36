/*
 * Holds one WorkManager Clock, fixed at construction, for later reads.
 */
package app.tasks

import androidx.work.Clock

class ClockHolder(clock: Clock) {
    val clock: Clock

    init {
        this.clock = clock
    }
}
