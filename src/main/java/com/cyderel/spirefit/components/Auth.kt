/*
 * Holds the signed-in user and its JWT; both start null.
 */
package com.cyderel.spirefit.components

data class Auth(
    var user: User? = null,

    var jwt: String? = null
)
