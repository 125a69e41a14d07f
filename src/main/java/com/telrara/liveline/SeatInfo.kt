/*
 * Holds the seat fields agentLogin reads from the login reply.
 */
package com.telrara.liveline

data class SeatInfo(
    val name: String,
    val seatNo: String,
    val country: String,
    val countryName: String,
    val flag: String,
    val line: String,
)
