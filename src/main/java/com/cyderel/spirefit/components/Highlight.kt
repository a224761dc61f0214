package com.cyderel.spirefit.components

/**
 * Represents a highlight metric, such as the best, average, or total numbers of steps.
 * @property label Descriptor label for the specific highlight, ex: "TIME".
 * @property value Highlighted value for the specific highlight, ex: "11".
 */
data class Highlight(var label: String? = null, var value: Int? = null)
