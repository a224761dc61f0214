/*
 * Holds two shared key strings as companion constants of Cache.
 */
package com.cyderel.spirefit.utilities

class Cache {

    companion object {
        val JWT_KEY = "jwt"
        val USER_KEY = "user"
    }
}
