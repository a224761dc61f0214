/*
 * Declares the app's REST endpoints as a Retrofit interface. Each method maps one HTTP verb and
 * path to an rx Observable of a typed response model, and Retrofit generates the implementation.
 * Paths without a leading slash resolve against the configured base URL. Paths that begin with a
 * slash resolve against the host root, and @Url methods take the whole address from their
 * argument. Nullable @Query arguments are left out of the query string when null, so optional
 * filters cost nothing when unused.
 */
package com.cyderel.spirefit.components.api

import com.cyderel.spirefit.components.ActivitiesResponse
import com.cyderel.spirefit.components.AuthBody
import com.cyderel.spirefit.components.CompetitionBody
import com.cyderel.spirefit.components.CompetitionMembersResponse
import com.cyderel.spirefit.components.CompetitionResponse
import com.cyderel.spirefit.components.CompetitionsResponse
import com.cyderel.spirefit.components.CreateLeagueBody
import com.cyderel.spirefit.components.DailySummaryResponse
import com.cyderel.spirefit.components.DashboardsResponse
import com.cyderel.spirefit.components.DeviceActionResult
import com.cyderel.spirefit.components.FitnessRecordsBody
import com.cyderel.spirefit.components.HistoryResponse
import com.cyderel.spirefit.components.InteractionRequestBody
import com.cyderel.spirefit.components.InteractionResponse
import com.cyderel.spirefit.components.InvitationRequestBody
import com.cyderel.spirefit.components.InvitationResponse
import com.cyderel.spirefit.components.InvitationsResponse
import com.cyderel.spirefit.components.LeaderboardsResponse
import com.cyderel.spirefit.components.LeagueMemberResponse
import com.cyderel.spirefit.components.LeagueMemberRoleBody
import com.cyderel.spirefit.components.LeagueMembersResponse
import com.cyderel.spirefit.components.LeagueResponse
import com.cyderel.spirefit.components.LeaguesResponse
import com.cyderel.spirefit.components.MediaUploadResponseBody
import com.cyderel.spirefit.components.MilestonesResponse
import com.cyderel.spirefit.components.ProfileResponse
import com.cyderel.spirefit.components.SignInBody
import com.cyderel.spirefit.components.SignInFacebookBody
import com.cyderel.spirefit.components.SignInGoogleBody
import com.cyderel.spirefit.components.SignInResponse
import com.cyderel.spirefit.components.StatsResponse
import com.cyderel.spirefit.components.Subscription
import com.cyderel.spirefit.components.SubscriptionResponse
import com.cyderel.spirefit.components.Theme
import com.cyderel.spirefit.components.TokenBody
import com.cyderel.spirefit.components.TrackBody
import com.cyderel.spirefit.components.User
import com.cyderel.spirefit.components.UserBody
import com.cyderel.spirefit.components.UserResponse

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

import rx.Observable

interface SpireFitService {

    // Auth

    @POST("auth/signin")
    fun signIn(@Body signInBody: SignInBody): Observable<SignInResponse>

    /**
     * Both social token exchanges return the same SignInResponse as the password sign-in, so one
     * result handler can serve all three.
     */
    @POST("auth/facebook/token")
    fun signInFacebook(@Body signInBody: SignInFacebookBody): Observable<SignInResponse>

    @POST("auth/google/token")
    fun signInGoogle(@Body signInBody: SignInGoogleBody): Observable<SignInResponse>

    /**
     * This endpoint returns an AuthBody rather than a SignInResponse, so its result is handled
     * apart from the three sign-in calls.
     */
    @POST("auth/redeem_token")
    fun redeemToken(@Body tokenBody: TokenBody): Observable<AuthBody>

    // User

    @GET("me")
    fun getMe(): Observable<UserResponse>

    @POST("me")
    fun createMe(@Body user: User?): Observable<UserResponse>

    @PUT("me")
    fun updateProfile(@Body userBody: UserBody?): Observable<UserResponse>

    @PUT("me/step_goal")
    fun updateStepGoal(@Body user: User?): Observable<UserResponse>

    /**
     * Only the page size is required. For example, getMyActivities(20) requests
     * me/activities?per_page=20&page=1.
     */
    @GET("me/activities")
    fun getMyActivities(
        @Query("per_page") perPage: Int,
        @Query("page") page: Int = 1
    ): Observable<ActivitiesResponse>

    @GET("me/dashboards")
    fun getDashboards(): Observable<DashboardsResponse>

    /**
     * Every argument has a default. The three string filters drop out when null, while frames and
     * bounded are always sent, so getStats() requests me/stats?frames=1&bounded=true.
     */
    @GET("me/stats")
    fun getStats(
        @Query("ref_date") refDate: String? = null,
        @Query("unit") unit: String? = null,
        @Query("time_frame") timeFrame: String? = null,
        @Query("frames") frames: Int = 1,
        @Query("bounded") bounded: Boolean = true
    ): Observable<StatsResponse>

    /**
     * With only-if-cached, OkHttp answers from its local cache without touching the network, or
     * returns 504 when nothing is stored. The lookup is keyed on the full URL, and this method
     * never sends bounded, so a stored response must have been fetched with the same query string.
     */
    @Headers("Cache-Control: only-if-cached")
    @GET("me/stats")
    fun getStatsCached(
        @Query("ref_date") refDate: String?,
        @Query("unit") unit: String?,
        @Query("time_frame") timeFrame: String?,
        @Query("frames") frames: Int = 1
    ): Observable<StatsResponse>

    /**
     * Sends no query parameters at all, so every stats option is left to the server's defaults.
     */
    @GET("me/stats")
    fun getAllStats(): Observable<StatsResponse>

    /**
     * Same endpoint as getAllTeamMembers but without page or per_page, so the server chooses what
     * slice of members comes back.
     */
    @GET("leagues/{leagueId}/competitions/{compId}/teams/{team_number}/members")
    fun getSummaryTeamMembers(
        @Path("leagueId") leagueId: Int,
        @Path("compId") compId: Int,
        @Path("team_number") teamNumber: Int
    ): Observable<CompetitionMembersResponse>

    @GET("leagues/{leagueId}/competitions/{compId}/teams/{team_number}/members")
    fun getAllTeamMembers(
        @Path("leagueId") leagueId: Int,
        @Path("compId") compId: Int,
        @Path("team_number") teamNumber: Int,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int
    ): Observable<CompetitionMembersResponse>

    /**
     * A null leagueId omits league_id entirely instead of sending an empty value.
     */
    @GET("me/daily_summary")
    fun getDailySummary(@Query("league_id") leagueId: Int?): Observable<DailySummaryResponse>

    @GET("me/history")
    fun getDailyHistory(@Query("limit") limit: Int?): Observable<HistoryResponse>

    /**
     * MultipartBody is itself an OkHttp RequestBody, so it is sent as built, with its own
     * multipart content type and boundary.
     */
    @POST("media_uploads")
    fun uploadMedia(@Body media: MultipartBody): Observable<MediaUploadResponseBody>

    /**
     * The result is typed Any, so callers get no response model and can only react to success or
     * failure.
     */
    @PUT("me/fitness_records")
    fun uploadFitnessRecords(@Body fitnessRecordsBody: FitnessRecordsBody): Observable<Any>

    @DELETE("me")
    fun cancelAccount(): Observable<UserResponse>

    /**
     * The token is placed in the path and URL-encoded there. PUT registers the token and the
     * DELETE below removes it at the same address.
     */
    @PUT("me/devices/{token}")
    fun subscribeDevice(@Path("token") token: String): Observable<DeviceActionResult>

    @DELETE("me/devices/{token}")
    fun unsubscribeDevice(@Path("token") token: String): Observable<DeviceActionResult>

    /**
     * The default sends verify=false explicitly. Passing null instead omits the parameter.
     */
    @GET("me/subscription")
    fun getSubscription(@Query("verify") verify: Boolean? = false): Observable<SubscriptionResponse>

    @PUT("me/subscription")
    fun updateSubscription(@Body subscription: Subscription? = null): Observable<SubscriptionResponse>

    @DELETE("me/subscription")
    fun cancelSubscription(): Observable<SubscriptionResponse>

    // League

    @GET("leagues/{leagueId}/current_competition")
    fun getCurrentCompetition(@Path("leagueId") leagueId: Int): Observable<CompetitionResponse>

    @GET("leagues/{leagueId}/competitions/{compId}")
    fun getCompetition(@Path("leagueId") leagueId: Int, @Path("compId") compId: Int): Observable<CompetitionResponse>

    @GET("leagues/{id}/leaderboards")
    fun getLeagueLeaderboards(@Path("id") id: Int, @Query("ref_date") refDate: String?): Observable<LeaderboardsResponse>

    @GET("leagues/{id}/members")
    fun getLeagueMembers(@Path("id") id: Int, @Query("page") page: Int): Observable<LeagueMembersResponse>

    @POST("leagues/{id}/competitions")
    fun startCompetition(@Path("id") leagueId: Int, @Body competitionBody: CompetitionBody): Observable<CompetitionResponse>

    @PUT("leagues/{leagueId}/competitions/{compId}")
    fun updateCompetition(@Path("leagueId") leagueId: Int, @Path("compId") compId: Int, @Body competition: CompetitionBody): Observable<CompetitionResponse>

    @POST("leagues")
    fun createLeague(@Body createLeagueBody: CreateLeagueBody): Observable<LeagueResponse>

    /**
     * The leading slash discards any path segments of the base URL. The fixed query means only the
     * first 100 leagues are ever fetched, with no way to page further.
     */
    @GET("/me/leagues?page=1&per_page=100")
    fun getMyLeagues(): Observable<LeaguesResponse>

    /**
     * Like the league update and delete below, this uses a root-relative path, unlike the member
     * and competition endpoints nearby.
     */
    @GET("/leagues/{id}")
    fun getLeague(@Path("id") id: Int): Observable<LeagueResponse>

    @PUT("/leagues/{id}")
    fun updateLeague(@Path("id")id: Int, @Body createLeagueBody: CreateLeagueBody): Observable<LeagueResponse>

    @DELETE("/leagues/{id}")
    fun deleteLeague(@Path("id") id: Int?): Observable<LeagueResponse>

    @PUT("leagues/{leagueId}/members/{userId}")
    fun updateLeagueMemberRole(@Path("leagueId") leagueId: Int?,
                               @Path("userId") userId: Int?,
                               @Body role: LeagueMemberRoleBody?): Observable<LeagueMemberResponse>

    /**
     * The direction is a path segment while page and per_page are fixed in the template. Non-null
     * state and league_id are appended after that fixed query.
     */
    @GET("me/invitations/{direction}?page=1&per_page=100")
    fun getInvitations(@Path("direction") direction: String, @Query("state") state: String? = null, @Query("league_id") leagueId: Int? = null): Observable<InvitationsResponse>

    @POST("/leagues/{id}/invitations")
    fun createLeagueInvitation(@Path("id") leagueId: Int, @Body invitationRequestBody: InvitationRequestBody): Observable<InvitationResponse>

    @GET("/leagues/{id}/invitations/{token}")
    fun getInvitation(@Path("id") leagueId: Int?, @Path("token") token: String?): Observable<InvitationResponse>

    /**
     * This overload takes nullable arguments and a base-relative path. Kotlin resolves calls with
     * non-null Int and String arguments to the more specific overload below instead.
     */
    @DELETE("leagues/{leagueId}/invitations/{token}")
    fun revokeInvitation(@Path("leagueId") leagueId: Int?, @Path("token") token: String?): Observable<InvitationResponse>

    /**
     * The invitee's answer travels as the my_response query parameter; the PUT carries no body.
     */
    @PUT("/leagues/{id}/invitations/{token}")
    fun updateInvitation(@Path("id") leagueId: Int?, @Path("token") token: String?, @Query("my_response") myResponse: String?): Observable<InvitationResponse>

    /**
     * Shares its name with the nullable overload above but uses a root-relative path, so the two
     * can reach different addresses when the base URL has path segments.
     */
    @DELETE("/leagues/{id}/invitations/{token}")
    fun revokeInvitation(@Path("id") leagueId: Int, @Path("token") token: String): Observable<InvitationResponse>

    // Others

    @POST("track")
    fun track(@Body trackData: TrackBody): Observable<Any?>

    @GET
    fun loadProfile(@Url url: String?): Observable<ProfileResponse>

    @GET
    fun loadStats(@Url statsUrl: String?): Observable<StatsResponse>

    @GET
    fun loadCompetitions(@Url compsUrl: String?): Observable<CompetitionsResponse>

    @GET
    fun loadCompetition(@Url compUrl: String?): Observable<CompetitionResponse>

    @GET
    fun loadActivities(@Url apiUrl: String?): Observable<ActivitiesResponse>

    /**
     * Decodes straight into the nested Theme.HexPalette type rather than a response wrapper.
     */
    @GET
    fun loadHexPalette(@Url url: String?): Observable<Theme.HexPalette>

    @GET
    fun loadMilestones(@Url url: String?): Observable<MilestonesResponse>

    @GET
    fun loadLeagueMembers(@Url membersUrl: String?): Observable<LeagueMembersResponse>

    @GET
    fun loadLeagueLeaderboards(@Url leaderboardsUrl: String?): Observable<LeaderboardsResponse>

    @POST
    fun postInteraction(@Url url: String?, @Body interactionBody: InteractionRequestBody?): Observable<InteractionResponse>
}
