/*
 * Gson type token for BuildingBranding, used to parse branding JSON.
 */
package com.garberen.android.ui.home.myunit

import com.google.gson.reflect.TypeToken
import com.garberen.android.model.BuildingBranding

class BrandingTypeToken : TypeToken<BuildingBranding>()
