/*
 * Wraps one nullable User, which has no default and must always be passed.
 */
package com.cyderel.spirefit.components

data class UserBody(
        val user: User?
)
