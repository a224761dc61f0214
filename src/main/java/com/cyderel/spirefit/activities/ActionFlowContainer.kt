/*
 * Pairs an ActionType with an untyped payload the receiver must cast.
 */
package com.cyderel.spirefit.activities

class ActionFlowContainer(var actionType: ActionType, var data: Any?)
