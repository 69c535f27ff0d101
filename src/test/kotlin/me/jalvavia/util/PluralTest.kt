package me.jalvavia.util

import org.junit.Assert.assertEquals
import org.junit.Test

class PluralTest {
    @Test
    fun picksTheMontenegrinFormByTheLastDigits() {
        assertEquals("1 račun", countMe(1, "račun", "računa", "računa"))
        assertEquals("21 kategoriji", 21.countMe("kategoriji", "kategorije", "kategorija"))
        assertEquals("3 stavke", countMe(3, "stavka", "stavke", "stavki"))
        assertEquals("11 stavki", countMe(11, "stavka", "stavke", "stavki"))
        assertEquals("14 stavki", countMe(14, "stavka", "stavke", "stavki"))
        assertEquals("0 stavki", countMe(0, "stavka", "stavke", "stavki"))
        assertEquals("čekaju", pluralMe(24, "čeka", "čekaju", "čeka"))
    }
}
