/*
 * Holds one app configuration: name, description, icon address and source address.
 */
package com.example.dynamicapp

data class AppConfig(
    val name: String,
    val description: String,
    val iconUrl: String,
    val sourceUrl: String
)
