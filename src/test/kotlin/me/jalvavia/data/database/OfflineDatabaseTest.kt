package me.jalvavia.data.database

import androidx.room.Room
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.jalvavia.data.database.entity.OfflineCashDeposit
import me.jalvavia.data.database.entity.OfflineInvoice
import me.jalvavia.data.database.entity.OfflineInvoiceLine
import me.jalvavia.data.database.entity.PrintQueueEntry
import me.jalvavia.data.database.entity.SyncOutbox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class OfflineDatabaseTest {

    private lateinit var db: OfflineDatabase

    @Before
    fun open() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), OfflineDatabase::class.java)
            .allowMainThreadQueries()
            .build()
    }

    @After
    fun close() = db.close()

    private fun invoice(number: String, tcr: String = "ab123cd456") = OfflineInvoice(
        invoiceNumber = number, invoiceOrdinal = 1, issueDatetime = "2025-03-01T10:00:00+01:00",
        sendDatetime = "2025-03-01T10:00:00+01:00", fiscalDate = "2025-03-01", businessUnitId = 1, posTerminalId = 2,
        invoiceType = "CASH", invType = "INVOICE", operatorCode = "op123", tcrCode = tcr, businessUnitCode = "bu123",
        softCode = "sw123", companyPib = "02000000", isIssuerInVat = true, ikof = "IKOF-$number", iic = "IKOF-$number",
        signedXml = "<x/>", qrUrl = "https://q", totalPrice = 12.1, totalVatAmount = 2.1, totalPriceWithoutVat = 10.0,
        totalDiscount = 0.0, paymentMethods = "[]", sameTaxes = "[]", operatorUserId = 5, schemaName = "t1",
    )

    private fun line(invoiceId: Long, n: Int) = OfflineInvoiceLine(
        offlineInvoiceId = invoiceId, lineNumber = n, vatGroupId = 1, measureUnitId = 1, name = "Kafa $n",
        quantity = 1.0, unitPriceBeforeVat = 10.0, unitPriceAfterVat = 12.1, priceBeforeVat = 10.0, vatAmount = 2.1,
        priceAfterVat = 12.1, vatRate = 21.0, rebateReducingBase = true,
    )

    @Test
    fun `an invoice's lines are stored, read in line order and go with the invoice`() = runBlocking {
        val id = db.offlineInvoiceDao().insert(invoice("A/1"))
        db.offlineInvoiceLineDao().insertAll(listOf(line(id, 2), line(id, 1)))

        val lines = db.offlineInvoiceLineDao().getByInvoiceId(id)
        assertEquals(listOf(1, 2), lines.map { it.lineNumber })
        assertEquals(true, lines[0].rebateReducingBase)
        assertNull(lines[0].code)

        db.offlineInvoiceDao().deleteById(id)
        assertEquals(0, db.offlineInvoiceLineDao().getByInvoiceId(id).size)
    }

    @Test
    fun `the ordinal counter counts up, seeds only upward and gives back only its newest value`() = runBlocking {
        val dao = db.ordinalCounterDao()
        dao.increment("tcr1", 2025)
        dao.increment("tcr1", 2025)
        assertEquals(2, dao.getCurrentValue("tcr1", 2025))
        assertEquals(0, dao.seedToGreatest("tcr1", 2025, 1))
        assertEquals(1, dao.seedToGreatest("tcr1", 2025, 10))
        assertEquals(11, dao.increment("tcr1", 2025).let { dao.getCurrentValue("tcr1", 2025) })
        assertEquals(0, dao.releaseIfNewest("tcr1", 2025, 10))
        assertEquals(1, dao.releaseIfNewest("tcr1", 2025, 11))
        assertEquals(10, dao.get("tcr1", 2025)?.currentValue)
        assertEquals(true, dao.existsForTcr("tcr1"))
        assertEquals(false, dao.existsForTcr("tcr2"))
    }

    @Test
    fun `outbox entries move from pending through syncing to synced and are counted by tcr`() = runBlocking {
        val dao = db.syncOutboxDao()
        val invoiceId = db.offlineInvoiceDao().insert(invoice("A/2", tcr = "old"))
        val outboxId = dao.insert(SyncOutbox(entityType = "invoice", entityId = invoiceId, schemaName = "t1"))
        val depositId = db.offlineCashDepositDao().insert(
            OfflineCashDeposit(requestUuid = "u1", operation = "INITIAL", amount = 50.0, posTerminalId = 2,
                operatorUserId = 5, changeDatetime = "2025-03-01T08:00:00+01:00", schemaName = "t1")
        )
        dao.insert(SyncOutbox(entityType = "cash_deposit", entityId = depositId, schemaName = "t1"))

        assertEquals(2, dao.getPendingEntries("t1", 10).size)
        assertEquals(1, dao.countUnsyncedInvoicesUnderTcr("t1", null))
        assertEquals(1, dao.countBlockingInvoicesUnderOtherTcr("t1", "new"))
        assertEquals(0, dao.countBlockingInvoicesUnderOtherTcr("t1", "old"))
        assertEquals(1, dao.countUnsyncedInitialDepositsForHold("t1", 2))
        assertEquals(1, dao.countBlockingDepositsForOtherTerminal("t1", 3))

        dao.updateStatusBatch(listOf(outboxId), "syncing")
        assertEquals("syncing", dao.getById(outboxId)?.status)
        dao.updateResult(outboxId, "synced", fic = "FIC-1")
        val synced = dao.getById(outboxId)!!
        assertEquals("FIC-1", synced.fic)
        assertEquals(1, synced.attempts)
        assertEquals(1, dao.countUnsynced("t1"))
        assertEquals(mapOf("synced" to 1, "pending" to 1), dao.getStatusCounts("t1").associate { it.status to it.count })
        assertEquals("A/2", dao.getAllForExport("t1").first { it.outboxId == outboxId }.invoiceNumber)
        assertEquals(1, dao.cleanupOld(retentionCutoff = Long.MAX_VALUE, rejectedCutoff = 0))
    }

    @Test
    fun `a print job is claimed once, printed, and watched through its flow`() = runBlocking {
        val dao = db.printQueueDao()
        val id = dao.insert(PrintQueueEntry(invoiceNumber = "A/3", schemaName = "t1", receiptJson = "{}"))
        assertEquals(1, dao.countPending("t1"))
        assertEquals(1, dao.claimPending(id))
        assertEquals(0, dao.claimPending(id))
        dao.markPrinted(id)
        assertEquals("printed", dao.observeById(id).first()?.status)
        assertEquals(1, dao.observeAll("t1").first().size)
    }

    @Test
    fun `a print job queued over a day ago expires and is no longer printed`() = runBlocking {
        val dao = db.printQueueDao()
        val now = System.currentTimeMillis()
        val id = dao.insert(PrintQueueEntry(invoiceNumber = "A/4", schemaName = "t1", receiptJson = "{}", createdAt = now - 25 * 3_600_000L))
        assertEquals(1, dao.expireStalePending("t1", now - 24 * 3_600_000L, "Expired", now))
        assertEquals("expired", dao.getById(id)?.status)
        assertEquals(0, dao.getRetryable("t1").size)
    }
}
