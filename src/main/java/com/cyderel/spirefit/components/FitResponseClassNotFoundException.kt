/*
 * An Exception subclass that is built with no message or cause.
 */
package com.cyderel.spirefit.components

class FitResponseClassNotFoundException : Exception()
