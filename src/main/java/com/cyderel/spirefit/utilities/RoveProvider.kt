/*
 * Subclasses FileProvider unchanged, giving the app a provider class of its own.
 */
package com.cyderel.spirefit.utilities

import android.support.v4.content.FileProvider

class RoveProvider : FileProvider()
