/*
 * A plain Exception subclass that carries only a message and no cause.
 */
package com.dalritor.app.data

class HouseholdAccessException(message: String) : Exception(message)
