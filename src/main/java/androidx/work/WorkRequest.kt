package androidx.work

import java.util.UUID

/**
 * Holds an id together with its work spec and its [Set] of tags.
 *
 * @param id The [UUID].
 * @param workSpec The work spec.
 * @param tags The [Set] of tags.
 */
abstract class WorkRequest(val id: UUID, val workSpec: androidx.work.impl.model.WorkSpec, val tags: Set<String>)
