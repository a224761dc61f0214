/*
 * Models a competition between teams, with nullable fields that are filled as data arrives. Team
 * lookups go through getTeam, which never returns null, so the winner, loser and index checks
 * compare the first two teams by stepCount. Time strings are parsed with Joda on each call.
 * getCompState derives a CompState from isEnded and the winner index, and getCompetitionStatus
 * turns a state into display text.
 */
package com.cyderel.spirefit.components

import org.joda.time.DateTime
import org.joda.time.Period
import org.joda.time.PeriodType

data class Competition(
    var start_time: String? = null,
    var end_time: String? = null,
    var id: Int? = null,
    var league: League? = null,
    var state: String? = null,
    var teams: List<CompetitionTeam>? = null,
    var next_competition_can_start_at: String? = null,
    var uri: String? = null,
    var league_id: Int? = null,
    var league_name: String? = null,
    var open: Boolean? = null
) {
    /**
     * An out-of-range index or null teams gives a new empty CompetitionTeam, so callers never get
     * null.
     */
    fun getTeam(index: Int): CompetitionTeam {
        return teams?.getOrNull(index) ?: CompetitionTeam()
    }

    /**
     * The user's own team is the first one with a non-null my_role.
     */
    fun getMyTeam(): CompetitionTeam? {
        return teams?.filter { it.my_role != null }?.firstOrNull()
    }

    fun getOpposingTeam(): CompetitionTeam? {
        // This is null unless the user has a team; otherwise it is the first team without a role.
        return getMyTeam()?.let { teams?.filter { it.my_role == null }?.firstOrNull() }
    }

    fun getWinningTeam(): CompetitionTeam? {
        // Only indices 0 and 1 are compared, and equal counts give null as a tie.
        return if (teams != null) {
            if (getTeam(0).stepCount > getTeam(1).stepCount) getTeam(0)
            else if (getTeam(0).stepCount < getTeam(1).stepCount) getTeam(1)
            else null
        } else {
            null
        }
    }

    fun getLosingTeam(): CompetitionTeam? {
        return if (teams != null) {
            // A tie or missing teams gives index -1, so the loser is null.
            if (getWinningTeamIndex() == 0) getTeam(1)
            else if (getWinningTeamIndex() == 1) getTeam(0)
            else null
        } else {
            null
        }
    }

    fun getWinningTeamIndex(): Int {
        // A tie or null teams gives -1, because a null winner never equals the empty fallback
        // team.
        return if (getWinningTeam() == getTeam(0)) 0
        else if (getWinningTeam() == getTeam(1)) 1
        else -1
    }

    fun isEnded(): Boolean {
        // An archived state ends the competition whatever the end time is.
        return (state == "archived" || getEndTime().isBeforeNow)
    }
    fun getStartTime(): DateTime {
        // If parsing throws, the current time is used instead.
        return try{
            DateTime.parse(start_time)
        } catch (e: Exception) {
            DateTime()
        }
    }
    fun getEndTime(): DateTime {
        return try{
            DateTime.parse(end_time)
        } catch (e: Exception) {
            DateTime()
        }
    }

    /**
     * Unlike the start and end getters, this returns null when the value is absent or fails to
     * parse.
     */
    fun getNextStartTime(): DateTime? {
        return if(next_competition_can_start_at != null) {
            try {
                DateTime.parse(next_competition_can_start_at)
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
    }

    /**
     * The period spans start to end, not now to end.
     */
    fun getRemainingTime(): Period {
        return Period(getStartTime(), getEndTime())
    }
    /**
     * Callers can pass another state to get the waiting or processing text.
     */
    fun getCompetitionStatus(state: CompState = this.getCompState()): String {
        return if (state.lifeStage == LifeStage.STAGE_ACTIVE) {
            var endingString = StringBuilder()
            try {
                var end = getEndTime()
                if (end.isBeforeNow) endingString.append("This competition has ended")
                else {
                    var period = Period(DateTime.now(),end, PeriodType.dayTime())
                    endingString.append("Ends in ")
                    // Adding half of the next unit before normalizing rounds to the nearest whole
                    // unit: 2 days 13 hours becomes 3 days 1 hour, shown as "Ends in 3 days".
                    if (period.getDays() > 0) {
                        period = period.plusHours(12).normalizedStandard(PeriodType.dayTime())
                        endingString.append(period.days)
                        endingString.append(" day")
                        if (period.days != 1) endingString.append("s")
                    } else if (period.getHours() > 0) {
                        // For example, 1 hour 40 minutes becomes 2 hours 10 minutes, shown as "2
                        // hours".
                        period = period.plusMinutes(30).normalizedStandard(PeriodType.dayTime())
                        endingString.append(period.hours)
                        endingString.append(" hour")
                        if (period.hours != 1) endingString.append("s")
                    } else if (period.getMinutes() > 0) {
                        period = period.plusSeconds(30).normalizedStandard(PeriodType.dayTime())
                        endingString.append(period.minutes)
                        endingString.append(" minute")
                        if (period.minutes != 1) endingString.append("s")
                    } else {
                        endingString.append(period.getSeconds())
                        endingString.append(" second")
                        if (period.seconds != 1) endingString.append("s")
                    }
                }
            } catch (e: Exception) {
            }
            // Exceptions above are swallowed and the text built so far is kept. The join hint is
            // added when the user belongs to neither of the first two teams.
            if (getTeam(0).my_role == null && getTeam(1).my_role == null) endingString.append("   |   You can join the next one")
            endingString.toString()
        } else if (state.lifeStage == LifeStage.STAGE_WAITING) "Starting up!"
        else if (state.lifeStage == LifeStage.STAGE_ARCHIVED) "Competition is ending"
        else "Competition is processing"
    }

    /**
     * Only ARCHIVED or ACTIVE is produced here. Winner index 0 maps to WINNING_LEFT, 1 to
     * WINNING_RIGHT, and anything else to WINNING_TIE.
     */
    fun getCompState(): CompState {
        return CompState(
            lifeStage = if(isEnded()) LifeStage.STAGE_ARCHIVED else LifeStage.STAGE_ACTIVE,
            winner = if (getWinningTeamIndex() == 0) LifeStage.WINNING_LEFT else if (getWinningTeamIndex() == 1) LifeStage.WINNING_RIGHT else LifeStage.WINNING_TIE
        );
    }


    /**
     * Lifecycle and winner values share this enum, and CompState keeps each kind in its own field.
     */
    enum class LifeStage {
        STAGE_INITIAL,
        STAGE_EMPTY,
        STAGE_WAITING,
        STAGE_ACTIVE,
        STAGE_ARCHIVED,
        WINNING_LEFT,
        WINNING_RIGHT,
        WINNING_TIE,

    }

    open class CompState(
        var lifeStage: LifeStage = LifeStage.STAGE_INITIAL,
        var winner: LifeStage = LifeStage.WINNING_TIE
    )
}
