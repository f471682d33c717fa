package com.garberen.android

import com.garberen.onelakeplace.R
import org.junit.Assert.assertEquals
import org.junit.Test

class ViewIdsTest {
    @Test
    fun viewIdsKeepTheirValuesAsRIds() {
        assertEquals(ViewIds.homeCopyright, R.id.homeCopyright)
        assertEquals(ViewIds.ALT, R.id.ALT)
    }
}
