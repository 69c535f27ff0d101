package me.jalvavia.util.printer

import com.google.gson.Gson
import me.jalvavia.data.model.invoice.InvoiceResponse

/** A fiscalized sale as the backend answers POST fiscal/invoices: one line of tea, paid in cash. */
internal fun fiscalizedTeaSale(): InvoiceResponse = Gson().fromJson(
    """
    {"invoiceId": 41, "invoiceNumber": "ab123cd456/41/2025/xy789zw012", "fic": "0a1b2c3d-fic",
     "ikof": "6F3A9C0D11E24B5F8A7C3D2E1F0A9B8C", "iic": "6F3A9C0D11E24B5F8A7C3D2E1F0A9B8C",
     "issueDatetime": "2025-03-14T09:26:53+01:00", "totalPrice": "4.40",
     "qrCodeUrl": "https://efitest.tax.gov.me/ic/#/verify?iic=6F3A&tin=02999999&crtd=2025-03-14T09:26:53%2B01:00&ord=41&bu=xx111xx111&cr=yy222yy222&sw=zz333zz333&prc=4.40",
     "invoice": {"id": 41, "invoiceNumber": "ab123cd456/41/2025/xy789zw012", "invType": "INVOICE",
       "totalPrice": 4.40, "operatorCode": "op001",
       "invoiceLines": [{"id": 1, "lineNumber": 1, "name": "Čaj od nane", "quantity": 2,
         "unitPriceBeforeVat": 1.82, "unitPriceAfterVat": 2.20, "priceBeforeVat": 3.64, "vatAmount": 0.76,
         "priceAfterVat": 4.40, "vatRate": 21, "isVatExempt": false}],
       "paymentMethods": [{"paymentType": "BANKNOTE", "amount": 4.40}]}}
    """.trimIndent(),
    InvoiceResponse::class.java,
)
