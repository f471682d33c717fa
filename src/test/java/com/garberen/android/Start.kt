/*
 * Opens the start screen under Robolectric against a StandInServer fed from stubs/server/data.json
 * and prints the texts of the visible view tree. The test makes no assertions and only shows what
 * the screen displays.
 */
package com.garberen.android

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garberen.android.ui.login.AuthenticateActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start under Robolectric (README): the stand-in backend on stubs/server/data.json, then the
 * launcher Activity, whose screen is printed. Run with `-Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val server = TestBackend.start(File("stubs/server/data.json").readText())
        println("Stand-in backend at ${server.baseUrl()}")
        val activity = Robolectric.buildActivity(AuthenticateActivity::class.java).setup().get()
        println("${activity.javaClass.simpleName} shows:")
        print(activity)
        server.stop()
    }

    private fun print(activity: Activity) = print(activity.window.decorView, "  ")

    private fun print(view: View, indent: String) {
        // A hidden view ends the walk for its whole subtree, so texts inside a gone group are
        // never printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("$indent${view.javaClass.simpleName}: ${view.text}")
        // Empty fields print their hint in brackets instead, so inputs still show up.
        if (view is TextView && view.text.isEmpty() && !view.hint.isNullOrEmpty()) println("$indent${view.javaClass.simpleName} (${view.hint})")
        // Children keep the same indent, so the output is a flat list in tree order.
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), indent) }
    }
}
