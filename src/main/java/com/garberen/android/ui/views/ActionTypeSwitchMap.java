/*
 * Declares ActionTypeSwitchMap as a public final class with no fields or methods.
 */
package com.garberen.android.ui.views;

public final class ActionTypeSwitchMap {
}
