/*
 * Describes a league: its step goal, member count, the current user's role and membership, and the
 * minimum roles for inviting or starting competitions.
 */
package com.cyderel.spirefit.components

data class League(
    var id : Int? = null,
    var name : String? = null,
    var slug : String? = null,
    var step_goal : Int? = null,
    var my_role : String? = null,
    var my_membership : MyMembership? = null,
    var member_count : Int? = null,
    var pro : Boolean? = null,
    var min_role_to_invite : String? = null,
    var min_role_to_start_competition : String? = null
) : DashEntity() {}
