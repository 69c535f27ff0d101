package me.jalvavia.data.sync.fiscal

import java.io.StringWriter
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.UUID
import javax.xml.crypto.dsig.CanonicalizationMethod
import javax.xml.crypto.dsig.DigestMethod
import javax.xml.crypto.dsig.Transform
import javax.xml.crypto.dsig.XMLSignatureFactory
import javax.xml.crypto.dsig.dom.DOMSignContext
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec
import javax.xml.crypto.dsig.spec.TransformParameterSpec
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Builds the e-fiscal RegisterInvoiceRequest of one invoice and signs it with an enveloped
 * XML-DSig signature (RSA-SHA256 over the whole request, the certificate in KeyInfo).
 */
object FiscalXmlBuilder {

    private const val NS = "https://efi.tax.gov.me/fs/schema"

    /** One payment of the invoice; type is an e-fiscal payment type (BANKNOTE, CARD, ACCOUNT…). */
    data class PaymentItem(
        val type: String,
        val amount: BigDecimal,
        val advanceInvoiceIic: String? = null,
        val companyCardNumber: String? = null,
    )

    /** An earlier invoice this one refers to (summary or corrective references). */
    data class IICRef(
        val iic: String,
        val issueDateTime: String,
        val amount: BigDecimal,
    )

    /**
     * Everything the signed request carries. issueDateTime is the request's send time and
     * invoiceIssueDateTime the invoice's own issue time.
     */
    data class InvoiceXmlParams(
        val invoiceNumber: String,
        val ordinal: Int,
        val typeOfInv: String,
        val invType: String,
        val companyPIN: String,
        val businessUnitCode: String,
        val tcrCode: String,
        val softwareCode: String,
        val operatorCode: String,
        val vatEnabled: Boolean,
        val issueDateTime: String,
        val invoiceIssueDateTime: String,
        val totalPriceWithoutVat: BigDecimal,
        val totalVatAmount: BigDecimal,
        val totalPrice: BigDecimal,
        val ikof: String,
        val iic: String,
        val calculatedLines: List<InvoiceCalculation.CalculatedLine>,
        val sameTaxes: List<InvoiceCalculation.SameTax>,
        val payments: List<PaymentItem>,
        val sellerName: String,
        val sellerAddress: String,
        val sellerTown: String,
        val customerName: String? = null,
        val customerAddress: String? = null,
        val customerCity: String? = null,
        val customerCountry: String? = null,
        val customerIdNumber: String? = null,
        val customerIdentificationType: String? = null,
        val customerTaxCardNumber: String? = null,
        val iicRef: String? = null,
        val originalIssueDateTime: String? = null,
        val correctiveType: String? = null,
        val iicRefs: List<IICRef>? = null,
        val payDeadline: String? = null,
        val currentTaxPeriod: String? = null,
        val supplyDate: String? = null,
        val notes: String? = null,
        val subseqDelivType: String? = null,
    )

    /** An amount with exactly two decimals, the form the request and the IKOF carry. */
    fun fmt2(value: BigDecimal): String = value.setScale(2, RoundingMode.HALF_UP).toPlainString()

    private fun fmt(value: BigDecimal, scale: Int): String = value.setScale(scale, RoundingMode.HALF_UP).toPlainString()

    /** The signed request as text. */
    fun buildSignedXml(params: InvoiceXmlParams, privateKey: PrivateKey, certificate: X509Certificate): String {
        val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().newDocument()
        val root = doc.el("RegisterInvoiceRequest", "Id" to "Request", "Version" to "1")
        doc.appendChild(root)
        // Declared on the element itself, so the canonical form that is signed carries it too.
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", NS)
        root.setIdAttribute("Id", true)
        root.appendChild(doc.el("Header", "SendDateTime" to params.issueDateTime, "UUID" to UUID.randomUUID().toString(),
            "SubseqDelivType" to params.subseqDelivType))
        root.appendChild(invoice(doc, params))
        sign(doc, root, privateKey, certificate)
        val out = StringWriter()
        TransformerFactory.newInstance().newTransformer().transform(DOMSource(doc), StreamResult(out))
        return out.toString()
    }

    private fun invoice(doc: Document, p: InvoiceXmlParams): Element {
        val inv = doc.el("Invoice",
            "TypeOfInv" to p.typeOfInv, "InvType" to p.invType, "IssueDateTime" to p.invoiceIssueDateTime,
            "InvNum" to p.invoiceNumber, "InvOrdNum" to p.ordinal.toString(), "TCRCode" to p.tcrCode,
            "IsIssuerInVAT" to p.vatEnabled.toString(), "TotPriceWoVAT" to fmt2(p.totalPriceWithoutVat),
            "TotVATAmt" to fmt2(p.totalVatAmount).takeIf { p.vatEnabled }, "TotPrice" to fmt2(p.totalPrice),
            "OperatorCode" to p.operatorCode, "BusinUnitCode" to p.businessUnitCode, "SoftCode" to p.softwareCode,
            "IIC" to p.ikof, "IICSignature" to p.iic, "IsReverseCharge" to "false",
            "PayDeadline" to p.payDeadline, "TaxPeriod" to p.currentTaxPeriod, "Note" to p.notes)
        if (p.iicRef != null) {
            inv.appendChild(doc.el("CorrectiveInv", "IICRef" to p.iicRef, "IssueDateTime" to p.originalIssueDateTime,
                "Type" to (p.correctiveType ?: "CORRECTIVE")))
        }
        if (!p.iicRefs.isNullOrEmpty()) {
            inv.appendChild(doc.el("IICRefs").apply {
                p.iicRefs.forEach { appendChild(doc.el("IICRef", "IIC" to it.iic, "IssueDateTime" to it.issueDateTime, "Amount" to fmt2(it.amount))) }
            })
        }
        inv.appendChild(doc.el("PayMethods").apply {
            p.payments.forEach {
                appendChild(doc.el("PayMethod", "Type" to it.type, "Amt" to fmt2(it.amount), "AdvIIC" to it.advanceInvoiceIic,
                    "CompCard" to it.companyCardNumber))
            }
        })
        inv.appendChild(doc.el("Seller", "IDType" to "TIN", "IDNum" to p.companyPIN, "Name" to p.sellerName,
            "Address" to p.sellerAddress, "Town" to p.sellerTown, "Country" to "MNE"))
        if (p.customerIdNumber != null || p.customerName != null) {
            inv.appendChild(doc.el("Buyer", "IDType" to (p.customerIdentificationType ?: "TIN"), "IDNum" to p.customerIdNumber,
                "Name" to p.customerName, "Address" to p.customerAddress, "Town" to p.customerCity,
                "Country" to p.customerCountry, "TaxCardNum" to p.customerTaxCardNumber))
        }
        if (p.supplyDate != null) inv.appendChild(doc.el("SupplyDateOrPeriod", "Start" to p.supplyDate, "End" to p.supplyDate))
        inv.appendChild(doc.el("Items").apply {
            p.calculatedLines.forEach { l ->
                appendChild(doc.el("I", "N" to l.name, "C" to l.code, "U" to l.measureUnitCode, "Q" to fmt(l.quantity, 3),
                    "UPB" to fmt2(l.unitPriceBeforeVat), "UPA" to fmt2(l.unitPriceAfterVat), "R" to fmt2(l.discountPercent),
                    "RR" to "true", "PB" to fmt2(l.priceBeforeVat),
                    "VR" to fmt2(l.vatRate).takeIf { p.vatEnabled && l.exemptionCode == null },
                    "VA" to fmt2(l.vatAmount).takeIf { p.vatEnabled && l.exemptionCode == null },
                    "EX" to l.exemptionCode.takeIf { p.vatEnabled }, "PA" to fmt2(l.priceAfterVat)))
            }
        })
        if (p.vatEnabled && p.sameTaxes.isNotEmpty()) {
            inv.appendChild(doc.el("SameTaxes").apply {
                p.sameTaxes.forEach { t ->
                    appendChild(doc.el("SameTax", "NumOfItems" to t.numOfItems.toString(), "PriceBefVAT" to fmt2(t.priceBeforeVat),
                        "VATRate" to fmt2(t.vatRate).takeIf { t.exemptionCode == null },
                        "ExemptFromVAT" to t.exemptionCode, "VATAmt" to fmt2(t.vatAmount).takeIf { t.exemptionCode == null }))
                }
            })
        }
        return inv
    }

    private fun sign(doc: Document, root: Element, privateKey: PrivateKey, certificate: X509Certificate) {
        val factory = XMLSignatureFactory.getInstance("DOM")
        val reference = factory.newReference(
            "#Request",
            factory.newDigestMethod(DigestMethod.SHA256, null),
            listOf(
                factory.newTransform(Transform.ENVELOPED, null as TransformParameterSpec?),
                factory.newTransform(CanonicalizationMethod.EXCLUSIVE, null as TransformParameterSpec?),
            ),
            null, null,
        )
        val signedInfo = factory.newSignedInfo(
            factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, null as C14NMethodParameterSpec?),
            factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
            listOf(reference),
        )
        val keyInfoFactory = factory.keyInfoFactory
        val keyInfo = keyInfoFactory.newKeyInfo(listOf(keyInfoFactory.newX509Data(listOf(certificate))))
        factory.newXMLSignature(signedInfo, keyInfo).sign(DOMSignContext(privateKey, root))
    }

    /** An element of the request's namespace with the non-null attributes given. */
    private fun Document.el(name: String, vararg attrs: Pair<String, String?>): Element =
        createElementNS(NS, name).apply { attrs.forEach { (k, v) -> if (v != null) setAttribute(k, v) } }
}
