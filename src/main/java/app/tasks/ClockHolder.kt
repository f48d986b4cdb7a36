package app.tasks

import androidx.work.Clock as s_2

class ClockHolder(clock: s_2) {
    val clock: s_2

    init {
        this.clock = clock
    }
}
