/*
 * Holds a household's id, its name and its owner's id.
 */
package com.dalritor.app.data.api

data class PlumHousehold(
    val id: String,
    val name: String,
    val ownerId: String,
)
