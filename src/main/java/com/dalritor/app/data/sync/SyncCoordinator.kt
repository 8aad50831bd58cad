/*
 * Exposes one process-wide coroutine Mutex through a singleton object.
 */
package com.dalritor.app.data.sync

import kotlinx.coroutines.sync.Mutex

object SyncCoordinator {
  val mutex = Mutex()
}
