package me.jalvavia.util.printer

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EscPosInvoicePrinterTest {

    @Test
    fun aReceiptIsPrintedInCodePage852OnThe32CharacterLineOf58mmPaper() {
        val bytes = EscPosInvoicePrinter().generateInvoiceCommands(fiscalizedTeaSale())

        // ESC @ resets the printer, ESC t 18 selects CP852 for the Montenegrin letters.
        assertTrue(bytes.startsWith(0x1B, 0x40, 0x1B, 0x74, 0x12))
        // The item name (Č = 0xAC in CP852) left and its VAT badge right, filling exactly 32 columns.
        val itemLine = byteArrayOf(0xAC.toByte()) + "aj od nane${" ".repeat(16)}(21%)\n".toByteArray()
        assertTrue(bytes.contains(itemLine))
        assertTrue(bytes.contains("IKOF: 6F3A9C0D11E24B5F8A7C3D2E1F0A9B8C\n".toByteArray()))
        assertTrue(bytes.contains("JIKR: 0a1b2c3d-fic\n".toByteArray()))
    }

    @Test
    fun aShortTotalPrintedDoubleHeightEndsAtThePapersRightEdge() {
        val bytes = EscPosInvoicePrinter().generateInvoiceCommands(fiscalizedTeaSale())

        // GS ! 1 doubles only the height, so the bold UKUPNO line still fills the 32 columns.
        val totalLine = byteArrayOf(0x1D, 0x21, 0x01, 0x1B, 0x45, 0x01) + "UKUPNO:${" ".repeat(17)}4.40 EUR\n".toByteArray()
        assertTrue(bytes.contains(totalLine))
    }

    /** A diplomat's sale: the VAT exemption note, wider than the 32 columns, wraps at a word. */
    @Test
    fun aDiplomatsExemptionNoteWrapsAtAWord() {
        val sale = fiscalizedTeaSale().run { copy(invoice = invoice!!.copy(customerTaxCardNumber = "DK-0042")) }
        val bytes = EscPosInvoicePrinter().generateInvoiceCommands(sale)

        assertTrue(String(bytes, charset("Cp852")).contains("Isporuka ne podliježe plaćanju\n"))
    }

    private fun ByteArray.startsWith(vararg prefix: Int) = prefix.indices.all { this[it] == prefix[it].toByte() }

    private fun ByteArray.contains(part: ByteArray) =
        (0..size - part.size).any { i -> part.indices.all { this[i + it] == part[it] } }
}
