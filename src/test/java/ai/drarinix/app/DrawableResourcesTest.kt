/*
 * Reflects over every public field of DrawableResources as an int and fails when two hold the same
 * value.
 */
package ai.drarinix.app

import org.junit.Assert.assertEquals
import org.junit.Test

import ui.drawable.DrawableResources

class DrawableResourcesTest {

    @Test
    fun noTwoNamesShareAnId() {
        val ids = DrawableResources::class.java.fields.map { it.getInt(null) }
        assertEquals(ids.size, ids.toSet().size)
    }
}
