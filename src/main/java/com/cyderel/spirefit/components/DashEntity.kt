/*
 * Declares an empty sealed root, so its subclasses form a closed set.
 */
package com.cyderel.spirefit.components

sealed class DashEntity
