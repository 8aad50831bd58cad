/*
 * An exception type for sync failures that carries only a message.
 */
package com.dalritor.app.data.sync

class DalritorSyncException(message: String) : Exception(message)
