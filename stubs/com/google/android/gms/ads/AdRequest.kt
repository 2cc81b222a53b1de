/*
 * Stand-in for the ads SDK's AdRequest: an empty request, built by its Builder.
 */
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}
