/*
 * Wrapper with a nullable MediaUploadResponse in media_upload, which has no default value.
 */
package com.cyderel.spirefit.components

data class MediaUploadResponseBody (
    var media_upload: MediaUploadResponse?
)
