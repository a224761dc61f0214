/*
 * Upload response with an optional token and base_uri, extending FitResponse.
 */
package com.cyderel.spirefit.components

data class MediaUploadResponse (
    var token: String? = null,
    var base_uri: String? = null,
): FitResponse()
