package me.jalvavia.data.sync.fiscal

import java.io.File
import java.math.BigDecimal
import java.nio.file.Path
import java.security.cert.X509Certificate
import javax.xml.crypto.dsig.XMLSignature
import javax.xml.crypto.dsig.XMLSignatureFactory
import javax.xml.crypto.dsig.dom.DOMValidateContext
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.w3c.dom.Element

class FiscalXmlBuilderTest {

    /** A self-signed RSA certificate in a PKCS#12 file, made with the JDK's keytool. */
    private fun testPfx(password: String): ByteArray {
        val file = File.createTempFile("fiscal-test-", ".p12").apply { delete() }
        val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
        val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "fiscal", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "30", "-dname", "CN=Test, C=ME", "-storetype", "PKCS12", "-keystore", file.path,
            "-storepass", password, "-keypass", password).redirectErrorStream(true).start()
        check(p.waitFor() == 0) { p.inputStream.bufferedReader().readText() }
        return file.readBytes().also { file.delete() }
    }

    private fun verifies(xml: String, cert: X509Certificate): Boolean {
        val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            .parse(xml.byteInputStream())
        doc.documentElement.setIdAttribute("Id", true)
        val sig = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0)
        val signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(DOMValidateContext(cert.publicKey, sig))
        return signature.validate(DOMValidateContext(cert.publicKey, sig))
    }

    @Test
    fun `the signed request verifies with the certificate and breaks when a total is changed`() {
        val (key, cert) = FiscalCrypto.extractFromPfx(testPfx("secret"), "secret")
        val line = InvoiceCalculation.calculateLine(
            InvoiceCalculation.LineInput("Kafa", null, BigDecimal("12.10"), BigDecimal.ONE, BigDecimal("21"),
                BigDecimal.ZERO, "kom", null)
        )
        val totals = InvoiceCalculation.computeTotals(listOf(line))
        val ikof = FiscalCrypto.generateIKOF("02000000", "2025-03-01T10:00:00+01:00", "bu123/1/2025/tcr1", "bu123",
            "tcr1", "sw1", FiscalXmlBuilder.fmt2(totals.totalPrice))
        val xml = FiscalXmlBuilder.buildSignedXml(
            FiscalXmlBuilder.InvoiceXmlParams(
                invoiceNumber = "bu123/1/2025/tcr1", ordinal = 1, typeOfInv = "CASH", invType = "INVOICE",
                companyPIN = "02000000", businessUnitCode = "bu123", tcrCode = "tcr1", softwareCode = "sw1",
                operatorCode = "op1", vatEnabled = true, issueDateTime = "2025-03-01T10:00:00+01:00",
                invoiceIssueDateTime = "2025-03-01T10:00:00+01:00", totalPriceWithoutVat = totals.totalPriceWithoutVat,
                totalVatAmount = totals.totalVatAmount, totalPrice = totals.totalPrice, ikof = ikof,
                iic = FiscalCrypto.signIKOF(ikof, key), calculatedLines = totals.lines, sameTaxes = totals.sameTaxes,
                payments = listOf(FiscalXmlBuilder.PaymentItem("BANKNOTE", totals.totalPrice)),
                sellerName = "Firma", sellerAddress = "Ulica 1", sellerTown = "Podgorica",
            ),
            key, cert,
        )

        assertTrue(verifies(xml, cert))
        val invoice = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            .parse(xml.byteInputStream()).getElementsByTagNameNS("*", "Invoice").item(0) as Element
        assertEquals("12.10", invoice.getAttribute("TotPrice"))
        assertEquals(ikof, invoice.getAttribute("IIC"))
        assertFalse(verifies(xml.replace("TotPrice=\"12.10\"", "TotPrice=\"1.10\""), cert))
    }
}
