/*
 * Holds a user's account fields as nullable, mutable properties, plus typed views derived from two
 * of the string fields. proMemberSince parses pro_member_since into a cached DateTime, while
 * parsedTimezone rebuilds a DateTimeZone from timezone on every read. Setting either view writes
 * back to its source: the cache or the timezone id.
 */
package com.cyderel.spirefit.components

import java.util.TimeZone

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

data class User(
        var id: Int? = null,
        var name: String? = null,
        var email: String? = null,
        var pending_email: String? = null,
        var active: Boolean? = null,
        var avatar_uri: String? = null,
        var avatar_url: String? = null,
        var api_uri: String? = null,
        var avatar_token: String? = null,
        var step_goal: Int? = null,
        var current_streak: Streak? = null,
        var push_met_goal: Boolean? = null,
        @Deprecated("Use push_competitions") var push_competition_started: Boolean? = null,
        @Deprecated("Use push_competitions") var push_competition_ended: Boolean? = null,
        var push_competition: Boolean? = null,
        var push_interactions: Boolean? = null,
        var push_magic: Boolean? = null,
        var role: String? = null,
        var password: String? = null,
        var password_confirmation: String? = null,
        var timezone: String? = null,
        var pro: Boolean? = null,
        var pro_member_since: String? = null,
        var remaining_free_leagues: Int? = null,
        var allow_interactions: Boolean? = null,
        var unread_activities_count: Int? = null,
        var last_read_activities: String? = null,
        var uniqueShareCode: String? = null,
) : DashEntity() {

    /**
     * The account tier that failure reports are filed under
     */
    val status: String
        get() = if (pro == true) "pro" else "free"

    @Transient
    private var _proMemberSince: DateTime? = null

    // Lazily parsed from pro_member_since; parse failures leave the cached value unset
    @Transient
    var proMemberSince: DateTime? = _proMemberSince
        get() {
            // A failed parse is swallowed and leaves the cache null, so the next read retries it;
            // once a value is cached, later changes to pro_member_since are not reflected.
            try {
                if (_proMemberSince === null) {
                    if (pro_member_since !== null) {
                        _proMemberSince = DateTime.parse(pro_member_since)
                    } else {
                        _proMemberSince = null
                    }
                }
            } catch (exception: Exception) {}

            return _proMemberSince
        }
        set(value) {
            field = value
            // Setting null clears the cache, so the next read parses pro_member_since again.
            _proMemberSince = value
        }

    // Falls back to the default zone when timezone is missing or invalid
    @Transient
    var parsedTimezone = DateTimeZone.getDefault()
            get() {
                // The backing field is never consulted here. TimeZone.getTimeZone returns GMT for
                // an unrecognised id instead of throwing, so the default zone is used only when
                // the lookup throws.
                return try {
                    DateTimeZone.forTimeZone(TimeZone.getTimeZone(timezone))
                } catch (exception: Exception) {
                    DateTimeZone.getDefault()
                }
            }
            set(value) {
                field = value
                // The getter reads only timezone, so storing the id here is what makes the new
                // zone visible on the next read.
                timezone = value?.id
            }
}
