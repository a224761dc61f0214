/*
 * Holds the web addresses of the terms and privacy pages.
 */
package com.cyderel.spirefit.components

object Constants {
    const val TERMS_URL = "https://fitness-app.example/pages/terms"
    const val PRIVACY_URL = "https://app.example/pages/privacy"
}
