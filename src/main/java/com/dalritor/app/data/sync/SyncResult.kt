/*
 * Pairs an integer version with an update timestamp in milliseconds.
 */
package com.dalritor.app.data.sync

data class SyncResult(
  val version: Int,
  val updatedAtMillis: Long,
)
