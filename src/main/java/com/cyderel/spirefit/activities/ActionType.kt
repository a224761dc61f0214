/*
 * Names the invite and league actions, plus FAIL and NONE outcomes.
 */
package com.cyderel.spirefit.activities

enum class ActionType {
    INVITE_ACCEPT,
    INVITE_DECLINE,

    LEAGUE_LEAVE,
    LEAGUE_INVITE,
    LEAGUE_DELETE,
    LEAGUE_SHOW_SETTINGS,
    FAIL,
    NONE
}
