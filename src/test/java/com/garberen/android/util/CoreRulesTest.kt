/*
 * Robolectric unit tests of small helpers: SingleLiveEvent, the two date validators, the
 * errorMessage extension on Retrofit error responses and DebouncedClickListener. Each test builds
 * its object directly and moves time by hand, either idling the main looper or advancing the
 * shadow system clock.
 */
package com.garberen.android.util

import android.os.Looper
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ApplicationProvider
import com.garberen.android.ui.views.FutureDateValidator
import com.garberen.android.ui.views.RangeDateValidator
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.threeten.bp.LocalDate
import retrofit2.Response
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    /**
     * Already RESUMED when created, so an observer attached with it is active at once; each
     * Owner() call makes a separate owner.
     */
    private class Owner : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override fun getLifecycle() = registry
    }

    @Test
    fun singleLiveEventDeliversEachValueOnceAndDropsValuesWithoutObservers() {
        val event = SingleLiveEvent<String>()
        // Set before any observer exists; the expected list shows it never reaches the observer
        // added next.
        event.value = "dropped"
        val seen = mutableListOf<String>()
        event.observe(Owner()) { seen.add(it) }
        shadowOf(Looper.getMainLooper()).idle()
        event.value = "one"
        // Attached after "one" was delivered, this observer receives nothing, so a delivered value
        // is not replayed to later observers.
        event.observe(Owner()) { seen.add("second observer: $it") }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("one"), seen)
    }

    @Test
    fun dateValidatorsKeepDatesInRange() {
        val future = FutureDateValidator()
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
        val today = Calendar.getInstance()
        assertTrue(future.isOutOfRange(tomorrow[Calendar.YEAR], tomorrow[Calendar.MONTH], tomorrow[Calendar.DAY_OF_MONTH]))
        assertFalse(future.isOutOfRange(today[Calendar.YEAR], today[Calendar.MONTH], today[Calendar.DAY_OF_MONTH]))

        val range = RangeDateValidator(LocalDate.of(2024, 3, 1), LocalDate.of(2024, 3, 31))
        assertTrue(range.isOutOfRange(2024, 3, 1)) // April 1st: months are zero-based
        // March 31 (month 2) is inside the range, so the end date is inclusive.
        assertFalse(range.isOutOfRange(2024, 2, 31))
        // A date past the range is moved to its end: May 2 becomes March 31.
        assertEquals(LocalDate.of(2024, 3, 31), range.setToNearestDate(LocalDate.of(2024, 5, 2).toCalendar()).toLocalDate())
    }

    @Test
    fun errorMessageIsTheErrorBodysMessage() {
        fun error(body: String) = Response.error<Unit>(422, ResponseBody.create(MediaType.parse("application/json"), body))
        assertEquals("Name is missing", error("""{"success": false, "message": "Name is missing"}""").errorMessage())
        // A message array is joined with newlines, and a body without a message gives null.
        assertEquals("One\nTwo", error("""{"message": ["One", "Two"]}""").errorMessage())
        assertNull(error("""{"success": false}""").errorMessage())
    }

    @Test
    fun debouncedClickListenerIgnoresClicksWithinTheInterval() {
        var clicks = 0
        val listener = object : DebouncedClickListener(500) {
            override fun onDebouncedClick(v: View) {
                clicks++
            }
        }
        val view = View(ApplicationProvider.getApplicationContext())
        listener.onClick(view)
        listener.onClick(view)
        // The second click, at the same instant, is ignored; after 600 ms, more than the 500 ms
        // interval, the third click counts, giving 2.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600))
        listener.onClick(view)
        assertEquals(2, clicks)
    }
}
