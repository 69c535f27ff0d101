/*
 * Models a contact record that Gson maps to and from JSON and that java.io serialization can
 * store, with display strings for address, identification number and initials recomputed on every
 * read. Beside it sit a country table keyed by three-letter code, a lookup that turns a code into
 * its bare display name, and a rule that adjusts an identification type when the contact's country
 * changes. The getters and both functions hold no state and work only from their inputs, so the
 * order of calls does not matter.
 */
package me.jalvavia.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Contact(
    val id: Int,
    val name: String,
    @SerializedName("identificationNumber") val identificationNumber: String? = null,
    @SerializedName("identificationType") val identificationType: IdentificationType? = null,
    @SerializedName("secondaryVatNumber") val secondaryVatNumber: String? = null,
    @SerializedName("taxCardNumber") val taxCardNumber: String? = null,
    val street: String? = null,
    val city: String? = null,
    @SerializedName("postalCode") val postalCode: String? = null,
    val country: String? = null,
    val phone: String? = null,
    val email: String? = null,
    @SerializedName("secondaryEmail") val secondaryEmail: String? = null,
    @SerializedName("bankAccount") val bankAccount: String? = null,
    val notes: String? = null,
    val type: ContactType? = ContactType.CUSTOMER,
    @SerializedName("createdAt") val createdAt: String? = null,
    @SerializedName("updatedAt") val updatedAt: String? = null,
) : Serializable {
    /**
     * Joins street, city and postal code in that order. Nulls and blank strings are dropped, so no
     * empty segment appears between commas. Country is never included. For example, street
     * "Njegoševa 1", city null and postalCode "81000" give "Njegoševa 1, 81000", and all three
     * missing give "".
     */
    val displayAddress: String
        get() = listOfNotNull(street, city, postalCode)
            .filter { it.isNotBlank() }
            .joinToString(", ")

    val displayIdNumber: String
        get() {
            // Without a number the result is empty, even when a type is set.
            val num = identificationNumber ?: return ""
            // A missing type, or one whose display name is empty, leaves the number on its own. A
            // type displayed as "PIB" with number "02345678" yields "PIB: 02345678".
            val type = identificationType?.getDisplayName() ?: ""
            return if (type.isNotEmpty()) "$type: $num" else num
        }

    val initials: String
        get() {
            // Splits on single spaces only and keeps the first two pieces. "Ana Marić Petrović"
            // gives "AM", while "Ana  Marić" (two spaces) keeps ["Ana", ""] and yields just "A".
            val parts = name.split(" ").take(2)
            // Empty pieces have no first character, so mapNotNull skips them.
            val letters = parts.mapNotNull { it.firstOrNull()?.uppercaseChar() }
            // The letter list is empty only when both kept pieces are empty, as for an empty name,
            // which returns "".
            return if (letters.isEmpty()) name.take(1).uppercase() else letters.joinToString("")
        }
}

/**
 * resolveIdentificationTypeForCountry substitutes this code for a blank country, and it equals the
 * first code in COUNTRIES.
 */
const val DEFAULT_COUNTRY_CODE = "MNE"

/** Countries by three-letter code with Montenegrin names, Montenegro first. */
val COUNTRIES: List<Pair<String, String>> = listOf(
    // Montenegro and the region first
    "MNE" to "Crna Gora (MNE)",
    "ALB" to "Albanija (ALB)",
    "BIH" to "Bosna i Hercegovina (BIH)",
    "HRV" to "Hrvatska (HRV)",
    "MKD" to "Sjeverna Makedonija (MKD)",
    "SVN" to "Slovenija (SVN)",
    "SRB" to "Srbija (SRB)",
    // Rest alphabetical by Montenegrin name
    "AFG" to "Afganistan (AFG)",
    "ALA" to "Ålandski otoci (ALA)",
    "DZA" to "Alžir (DZA)",
    "ASM" to "Američka Samoa (ASM)",
    "VIR" to "Američki Djevičanski otoci (VIR)",
    "AND" to "Andora (AND)",
    "AGO" to "Angola (AGO)",
    "AIA" to "Angvila (AIA)",
    "ATA" to "Antarktika (ATA)",
    "ATG" to "Antigva i Barbuda (ATG)",
    "ARG" to "Argentina (ARG)",
    "ARM" to "Armenija (ARM)",
    "ABW" to "Aruba (ABW)",
    "AUS" to "Australija (AUS)",
    "AUT" to "Austrija (AUT)",
    "AZE" to "Azerbajdžan (AZE)",
    "BHS" to "Bahami (BHS)",
    "BHR" to "Bahrein (BHR)",
    "BGD" to "Bangladeš (BGD)",
    "BRB" to "Barbados (BRB)",
    "BEL" to "Belgija (BEL)",
    "BLZ" to "Belize (BLZ)",
    "BEN" to "Benin (BEN)",
    "BMU" to "Bermudi (BMU)",
    "BLR" to "Bjelorusija (BLR)",
    "BWA" to "Bocvana (BWA)",
    "BOL" to "Bolivija (BOL)",
    "CXR" to "Božićni otok (CXR)",
    "BRA" to "Brazil (BRA)",
    "VGB" to "Britanski Djevičanski otoci (VGB)",
    "IOT" to "Britanski Indijskooceanski teritorij (IOT)",
    "BRN" to "Brunej (BRN)",
    "BGR" to "Bugarska (BGR)",
    "BFA" to "Burkina Faso (BFA)",
    "BDI" to "Burundi (BDI)",
    "BTN" to "Butan (BTN)",
    "CYP" to "Cipar (CYP)",
    "COK" to "Cookovi Otoci (COK)",
    "CUW" to "Curaçao (CUW)",
    "TCD" to "Čad (TCD)",
    "CZE" to "Češka (CZE)",
    "CHL" to "Čile (CHL)",
    "DNK" to "Danska (DNK)",
    "DMA" to "Dominika (DMA)",
    "DOM" to "Dominikanska Republika (DOM)",
    "DJI" to "Džibuti (DJI)",
    "EGY" to "Egipat (EGY)",
    "ECU" to "Ekvador (ECU)",
    "GNQ" to "Ekvatorska Gvineja (GNQ)",
    "ERI" to "Eritreja (ERI)",
    "EST" to "Estonija (EST)",
    "ETH" to "Etiopija (ETH)",
    "FLK" to "Falklandski otoci (FLK)",
    "FRO" to "Farski otoci (FRO)",
    "FJI" to "Fidži (FJI)",
    "PHL" to "Filipini (PHL)",
    "FIN" to "Finska (FIN)",
    "FRA" to "Francuska (FRA)",
    "GUF" to "Francuska Gijana (GUF)",
    "PYF" to "Francuska Polinezija (PYF)",
    "ATF" to "Francuski južni i antarktički teritoriji (ATF)",
    "GAB" to "Gabon (GAB)",
    "GMB" to "Gambija (GMB)",
    "GHA" to "Gana (GHA)",
    "GIB" to "Gibraltar (GIB)",
    "GRC" to "Grčka (GRC)",
    "GRD" to "Grenada (GRD)",
    "GRL" to "Grenland (GRL)",
    "GEO" to "Gruzija (GEO)",
    "GLP" to "Guadalupe (GLP)",
    "GUM" to "Guam (GUM)",
    "GGY" to "Guernsey (GGY)",
    "GUY" to "Gvajana (GUY)",
    "GTM" to "Gvatemala (GTM)",
    "GIN" to "Gvineja (GIN)",
    "GNB" to "Gvineja Bisau (GNB)",
    "HTI" to "Haiti (HTI)",
    "HND" to "Honduras (HND)",
    "IND" to "Indija (IND)",
    "IDN" to "Indonezija (IDN)",
    "IRQ" to "Irak (IRQ)",
    "IRN" to "Iran (IRN)",
    "IRL" to "Irska (IRL)",
    "ISL" to "Island (ISL)",
    "ITA" to "Italija (ITA)",
    "ISR" to "Izrael (ISR)",
    "JAM" to "Jamajka (JAM)",
    "JPN" to "Japan (JPN)",
    "YEM" to "Jemen (YEM)",
    "JEY" to "Jersey (JEY)",
    "JOR" to "Jordan (JOR)",
    "SGS" to "Južna Georgija i Južni Sendvički Otoci (SGS)",
    "KOR" to "Južna Koreja (KOR)",
    "SSD" to "Južni Sudan (SSD)",
    "ZAF" to "Južnoafrička Republika (ZAF)",
    "CYM" to "Kajmanski otoci (CYM)",
    "KHM" to "Kambodža (KHM)",
    "CMR" to "Kamerun (CMR)",
    "CAN" to "Kanada (CAN)",
    "BES" to "Karipski otoci Nizozemske (BES)",
    "QAT" to "Katar (QAT)",
    "KAZ" to "Kazahstan (KAZ)",
    "KEN" to "Kenija (KEN)",
    "CHN" to "Kina (CHN)",
    "KGZ" to "Kirgistan (KGZ)",
    "KIR" to "Kiribati (KIR)",
    "CCK" to "Kokosovi (Keelingovi) otoci (CCK)",
    "COL" to "Kolumbija (COL)",
    "COM" to "Komori (COM)",
    "COG" to "Kongo - Brazzaville (COG)",
    "COD" to "Kongo - Kinshasa (COD)",
    "RKS" to "Kosovo (RKS)",
    "CRI" to "Kostarika (CRI)",
    "CUB" to "Kuba (CUB)",
    "KWT" to "Kuvajt (KWT)",
    "LAO" to "Laos (LAO)",
    "LVA" to "Latvija (LVA)",
    "LSO" to "Lesoto (LSO)",
    "LBN" to "Libanon (LBN)",
    "LBR" to "Liberija (LBR)",
    "LBY" to "Libija (LBY)",
    "LIE" to "Lihtenštajn (LIE)",
    "LTU" to "Litva (LTU)",
    "LUX" to "Luksemburg (LUX)",
    "MDG" to "Madagaskar (MDG)",
    "HUN" to "Mađarska (HUN)",
    "MWI" to "Malavi (MWI)",
    "MDV" to "Maldivi (MDV)",
    "MYS" to "Malezija (MYS)",
    "MLI" to "Mali (MLI)",
    "UMI" to "Mali udaljeni otoci SAD-a (UMI)",
    "MLT" to "Malta (MLT)",
    "MAR" to "Maroko (MAR)",
    "MHL" to "Maršalovi Otoci (MHL)",
    "MTQ" to "Martinique (MTQ)",
    "MRT" to "Mauretanija (MRT)",
    "MUS" to "Mauricijus (MUS)",
    "MYT" to "Mayotte (MYT)",
    "MEX" to "Meksiko (MEX)",
    "FSM" to "Mikronezija (FSM)",
    "MMR" to "Mjanmar (Burma) (MMR)",
    "MDA" to "Moldavija (MDA)",
    "MCO" to "Monako (MCO)",
    "MNG" to "Mongolija (MNG)",
    "MSR" to "Montserrat (MSR)",
    "MOZ" to "Mozambik (MOZ)",
    "NAM" to "Namibija (NAM)",
    "NRU" to "Nauru (NRU)",
    "NPL" to "Nepal (NPL)",
    "NER" to "Niger (NER)",
    "NGA" to "Nigerija (NGA)",
    "NIC" to "Nikaragva (NIC)",
    "NIU" to "Niue (NIU)",
    "NLD" to "Nizozemska (NLD)",
    "NOR" to "Norveška (NOR)",
    "NCL" to "Nova Kaledonija (NCL)",
    "NZL" to "Novi Zeland (NZL)",
    "DEU" to "Njemačka (DEU)",
    "CIV" to "Obala Bjelokosti (CIV)",
    "OMN" to "Oman (OMN)",
    "HMD" to "Otoci Heard i McDonald (HMD)",
    "PCN" to "Otoci Pitcairn (PCN)",
    "TCA" to "Otoci Turks i Caicos (TCA)",
    "BVT" to "Otok Bouvet (BVT)",
    "IMN" to "Otok Man (IMN)",
    "NFK" to "Otok Norfolk (NFK)",
    "PAK" to "Pakistan (PAK)",
    "PLW" to "Palau (PLW)",
    "PSE" to "Palestinsko Područje (PSE)",
    "PAN" to "Panama (PAN)",
    "PNG" to "Papua Nova Gvineja (PNG)",
    "PRY" to "Paragvaj (PRY)",
    "PER" to "Peru (PER)",
    "POL" to "Poljska (POL)",
    "PRI" to "Portoriko (PRI)",
    "PRT" to "Portugal (PRT)",
    "HKG" to "PUP Hong Kong Kina (HKG)",
    "MAC" to "PUP Makao Kina (MAC)",
    "REU" to "Réunion (REU)",
    "RWA" to "Ruanda (RWA)",
    "ROU" to "Rumunjska (ROU)",
    "RUS" to "Rusija (RUS)",
    "BLM" to "Saint Barthélemy (BLM)",
    "MAF" to "Saint Martin (MAF)",
    "SPM" to "Saint-Pierre-et-Miquelon (SPM)",
    "SLB" to "Salomonski Otoci (SLB)",
    "SLV" to "Salvador (SLV)",
    "WSM" to "Samoa (WSM)",
    "SMR" to "San Marino (SMR)",
    "SAU" to "Saudijska Arabija (SAU)",
    "SYC" to "Sejšeli (SYC)",
    "SEN" to "Senegal (SEN)",
    "SLE" to "Sijera Leone (SLE)",
    "SGP" to "Singapur (SGP)",
    "SXM" to "Sint Maarten (SXM)",
    "SYR" to "Sirija (SYR)",
    "USA" to "Sjedinjene Američke Države (USA)",
    "PRK" to "Sjeverna Koreja (PRK)",
    "MNP" to "Sjevernomarijanski otoci (MNP)",
    "SVK" to "Slovačka (SVK)",
    "SOM" to "Somalija (SOM)",
    "CAF" to "Srednjoafrička Republika (CAF)",
    "SDN" to "Sudan (SDN)",
    "SUR" to "Surinam (SUR)",
    "SJM" to "Svalbard i Jan Mayen (SJM)",
    "SWZ" to "Svazi (SWZ)",
    "SHN" to "Sveta Helena (SHN)",
    "LCA" to "Sveta Lucija (LCA)",
    "KNA" to "Sveti Kristofor i Nevis (KNA)",
    "STP" to "Sveti Toma i Princip (STP)",
    "VCT" to "Sveti Vincent i Grenadini (VCT)",
    "ESP" to "Španjolska (ESP)",
    "LKA" to "Šri Lanka (LKA)",
    "SWE" to "Švedska (SWE)",
    "CHE" to "Švicarska (CHE)",
    "TJK" to "Tadžikistan (TJK)",
    "THA" to "Tajland (THA)",
    "TWN" to "Tajvan (TWN)",
    "TZA" to "Tanzanija (TZA)",
    "TLS" to "Timor-Leste (TLS)",
    "TGO" to "Togo (TGO)",
    "TKL" to "Tokelau (TKL)",
    "TON" to "Tonga (TON)",
    "TTO" to "Trinidad i Tobago (TTO)",
    "TUN" to "Tunis (TUN)",
    "TKM" to "Turkmenistan (TKM)",
    "TUR" to "Turska (TUR)",
    "TUV" to "Tuvalu (TUV)",
    "UGA" to "Uganda (UGA)",
    "ARE" to "Ujedinjeni Arapski Emirati (ARE)",
    "GBR" to "Ujedinjeno Kraljevstvo (GBR)",
    "UKR" to "Ukrajina (UKR)",
    "URY" to "Urugvaj (URY)",
    "UZB" to "Uzbekistan (UZB)",
    "VUT" to "Vanuatu (VUT)",
    "VAT" to "Vatikanski Grad (VAT)",
    "VEN" to "Venezuela (VEN)",
    "VNM" to "Vijetnam (VNM)",
    "WLF" to "Wallis i Futuna (WLF)",
    "ZMB" to "Zambija (ZMB)",
    "ESH" to "Zapadna Sahara (ESH)",
    "CPV" to "Zelenortska Republika (CPV)",
    "ZWE" to "Zimbabve (ZWE)"
)

/** Resolves a three-letter country code to its name, e.g. MNE -> "Crna Gora"; unknown codes are returned trimmed. */
fun countryDisplayName(code: String?): String {
    // Null input and whitespace-only input both end up here as an empty string.
    val c = code?.trim().orEmpty()
    if (c.isEmpty()) return ""
    // Only the input is uppercased, so "mne" matches "MNE". The table is scanned from the top and
    // the first match wins.
    val match = COUNTRIES.firstOrNull { it.first == c.uppercase() }
    // The regex removes only a trailing parenthesised three-capital code and the whitespace before
    // it, so "Mjanmar (Burma) (MMR)" becomes "Mjanmar (Burma)". With no table match, the trimmed
    // input comes back in its original case, so " xyz " gives "xyz".
    return match?.second?.replace(Regex("\\s*\\([A-Z]{3}\\)$"), "") ?: c
}

/**
 * Given a country (blank means Montenegro) and the current type, return the appropriate type:
 * - Montenegro with VAT -> PIB.
 * - Foreign country with a Montenegrin type (PIB/JMBG) -> VAT.
 * - Otherwise keep current.
 */
fun resolveIdentificationTypeForCountry(country: String?, currentType: IdentificationType?): IdentificationType? {
    // A null type stays null whatever the country, so a contact with no type chosen keeps none.
    if (currentType == null) return null
    // Null, empty and whitespace-only countries all fall back to the default code.
    val c = (country?.takeIf { it.isNotBlank() }) ?: DEFAULT_COUNTRY_CODE
    // The comparison is exact, with no trimming or case folding, so only the exact string "MNE"
    // takes this branch, unlike the uppercased lookup in countryDisplayName.
    return if (c == DEFAULT_COUNTRY_CODE) {
        when (currentType) {
            // For Montenegro only VAT is replaced. Every other type, PIB and JMBG included, passes
            // through unchanged.
            IdentificationType.VAT -> IdentificationType.PIB
            else -> currentType
        }
    } else {
        when (currentType) {
            // Both Montenegrin types become VAT abroad. For example, country "SRB" with JMBG
            // returns VAT, and switching back to "MNE" then returns PIB rather than JMBG, because
            // the earlier type is not remembered.
            IdentificationType.PIB, IdentificationType.JMBG -> IdentificationType.VAT
            else -> currentType
        }
    }
}
