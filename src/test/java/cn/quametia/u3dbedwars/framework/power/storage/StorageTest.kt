/*
 * Checks that a key-value store got by name keeps a written value for a later lookup by the same
 * name, while another name sees only the default.
 */
package cn.quametia.u3dbedwars.framework.power.storage

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @Test
    fun namedStoreKeepsItsValuesForNewInstances() {
        Storage.getKeyValueStorage("j18").putString("k", "v")
        assertEquals("v", Storage.getKeyValueStorage("j18").getString("k", "none"))
        assertEquals("none", Storage.getKeyValueStorage("other").getString("k", "none"))
    }
}
