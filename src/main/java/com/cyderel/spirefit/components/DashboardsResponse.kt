/*
 * Response carrying nullable dashboards plus the inherited me, league and responseError fields.
 */
package com.cyderel.spirefit.components

data class DashboardsResponse(
    var dashboards: List<Dash>? = null
) : FitResponse()
