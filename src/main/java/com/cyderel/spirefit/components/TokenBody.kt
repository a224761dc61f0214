/*
 * Pairs a uid with a token; neither may be null.
 */
package com.cyderel.spirefit.components

data class TokenBody(
    var uid: String,
    var token: String
)
