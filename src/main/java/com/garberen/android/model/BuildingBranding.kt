package com.garberen.android.model

/**
 * A building's own look: its images, and the custom theme the app may switch to. The type "pro"
 * also shows the management logo.
 */
data class BuildingBranding(
    val type: String? = null,
    val logoUrl: String? = null,
    val imageUrl: String? = null,
    val splashImageUrl: String? = null,
    val propertyLogoUrl: String? = null,
    val customThemeAvailable: Boolean = false,
    val customThemeAllowed: Boolean = false
)
