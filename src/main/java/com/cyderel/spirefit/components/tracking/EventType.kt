/*
 * Lists every tracked screen view and app event, pairing the string tag reported for each with a
 * flag that marks whether it goes to the server. Every screen constant passes true; among the
 * non-view events only AppOpen and the three upgrade-to-pro events do. Because toString is
 * overridden, the enum prints as its tag wherever it is logged or interpolated.
 */
package com.cyderel.spirefit.components.tracking

/**
 * Each constant is a single shared instance, so reassigning the mutable tag changes it for every
 * user of that constant; sendToServer defaults to false when a constant omits it.
 */
enum class EventType (var tag: String, val sendToServer: Boolean = false) {
    // Screen views

    SCREEN_NONE        ("NotDefined", true),
    SCREEN_HOME        ("Home", true),
    SCREEN_EDIT_PROFILE("EditProfile", true),

    SCREEN_GOOGLE_FIT   ("GoogleFitPrompt", true),

    SCREEN_LEAGUES          ("Leagues", true),
    SCREEN_LEAGUE_SETTINGS  ("LeagueSettings", true),
    SCREEN_LEAGUE_MEMBERS   ("LeagueMembers", true),
    SCREEN_INVITATIONS      ("InvitationsList", true),
    SCREEN_INVITE_FRIENDS   ("InviteFriends", true),
    SCREEN_SUBSCRIPTIONS    ("Subscriptions", true),
    SCREEN_COMPETITION      ("Competition", true),
    SCREEN_COMPETITION_TEAM_MEMBERS     ("CompetitionTeamMembers", true),

    SCREEN_WELCOME      ("Welcome", true),
    SCREEN_SIGNUP       ("Signup", true),
    SCREEN_LOGIN_EMAIL  ("LoginEmail", true),
    SCREEN_LOGIN_PASSWORD    ("LoginPassword", true),
    SCREEN_EMAIL_SENT   ("EmailSent", true),

    SCREEN_SETTINGS     ("Settings", true),
    SCREEN_CHOOSE_STEP_GOAL ("ChooseStepGoal", true),

    SCREEN_DEV_OPTIONS  ("DevOptions", true),

    SCREEN_ACTIVITY_FEED("ActivityFeed", true),

    SCREEN_NEW_FEATURES("NewFeatures", true),

    // Non-view events

    EVENT_APP_OPEN                          ("AppOpen", true),
    /**
     * From here on, a constant without a second argument gets sendToServer false.
     */
    EVENT_SIGNUP                            ("Signup"),
    EVENT_SIGNIN                            ("Signin"),
    EVENT_SHARE_APP                         ("ShareApp"),
    EVENT_LEAVE_REVIEW                      ("LeaveReview"),
    EVENT_SIGNOUT                           ("Signout"),
    EVENT_SCROLL_TIMELINE_VIEW              ("ScrollTimelineView"),
    EVENT_SET_STEP_GOAL                     ("SetStepGoal"),
    EVENT_START_REFRESH_MANUAL              ("StartRefreshManual"),
    EVENT_RETURN_TO_TIMELINE_FRONT          ("ReturnToTimelineFront"),
    EVENT_CHANGE_DASHBOARD                  ("ChangeDashboard"),
    EVENT_CHANGE_USER_STATS_TIMEFRAME       ("ChangeUserStatsTimeframe"),
    EVENT_CHANGE_USER_STATS_DATE_RANGE      ("ChangeUserStatsDateRange"),
    EVENT_CHANGE_LEAGUE_LEADERBOARD_TIMEFRAME       ("ChangeLeagueLeaderboardTimeframe"),
    EVENT_CHANGE_LEAGUE_LEADERBOARD_DATE_RANGE      ("ChangeLeagueLeaderboardDateRange"),
    EVENT_START_COMPETITION                 ("StartCompetition"),
    EVENT_TAP_USER_STATS_BAR_CHART          ("TapUserStatsBarChart"),
    EVENT_TAP_CURRENT_TIMELINE_ITEM         ("TapCurrentTimelineItem"),
    EVENT_CREATE_OPEN_INVITE                ("CreateOpenInvite"),
    EVENT_DISABLE_OPEN_INVITE               ("DisableOpenInvite"),
    EVENT_SHARE_OPEN_INVITE                 ("ShareOpenInvite"),
    EVENT_INVITE_FRIEND                     ("InviteFriend"),
    EVENT_UPDATE_PROFILE                    ("UpdateProfile"),
    EVENT_CREATE_LEAGUE                     ("CreateLeague"),
    EVENT_TAP_UPGRADE_TO_PRO_MONTHLY        ("TapUpgradeToProMonthly", true),
    EVENT_TAP_UPGRADE_TO_PRO_ANNUAL         ("TapUpgradeToProAnnual", true),
    EVENT_UPGRADE_TO_PRO                    ("UpgradeToPro", true),
    EVENT_CANCEL_ACCOUNT                    ("CancelAccount"),
    EVENT_TAP_STREAK                        ("TapStreak"),
    EVENT_EDIT_PROFILE                      ("EditProfile"),
    EVENT_OPEN_SETTINGS                     ("OpenSettings"),
    EVENT_OPEN_LEAGUES                      ("OpenLeagues"),
    EVENT_TAP_UPGRADE                       ("TapUpgrade"),
    EVENT_SHARE_PROFILE                     ("ShareProfile");

    /**
     * Returns the tag, not the constant name, so constants that share a tag print alike:
     * SCREEN_SIGNUP and EVENT_SIGNUP both print Signup, and the two EditProfile constants match
     * too. valueOf still needs the constant name.
     */
    override fun toString(): String    {
        return this.tag
    }
}
