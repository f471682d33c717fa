/*
 * Declares SurveyEnumSwitchMap as an empty package-private class with no members.
 */
package com.garberen.android.ui.survey;

class SurveyEnumSwitchMap {
}
