/*
 * Holds a mutable pair of integers named choice and average.
 */
package com.cyderel.spirefit.activities

class GoalChoice(var choice: Int, var average: Int)
