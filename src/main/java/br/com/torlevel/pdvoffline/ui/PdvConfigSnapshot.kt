/*
 * Turns the ERP's PDV configuration JSON into an immutable snapshot and renders a few fiscal
 * fields as display text. fromJsonOrNull parses the raw string into a tree and rejects it unless
 * `status` is 1. It then builds the option lists (warehouses, customers, representadas,
 * representantes, sellers, cashier authorizers) and the scalar settings with the private companion
 * helpers. Those helpers accept booleans and integers written as numbers or as strings, clamp
 * ranges and fill defaults. Any exception during parsing makes the whole result null. The instance
 * methods only read the finished fields and build UI strings from them.
 */
package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.storage.jsonPrimitiveToInt
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Fields without a default (emission mode, contingency flags, lists, notes, cash drawer settings)
 * must always be passed; fromJsonOrNull supplies every one of them, using fallbacks such as
 * "manual" or "none" when the JSON key is missing.
 */
data class PdvConfigSnapshot(
    val companyName: String = "",
    val companyLogoPrintUrl: String = "",
    val nfceEmissionMode: String,
    val nfceCscConfigured: Boolean,
    val nfceSerie: String?,
    val nfceProximoNumeroErp: Int? = null,
    val nfceNumeracaoOfflineHelp: String = "",
    val nfceContingenciaAtiva: Boolean,
    val nfceTipoContingencia: String?,
    /** Mirror de `nfce_contingencia_auto` do ERP. */
    val nfceContingenciaAuto: Boolean = false,
    /** `homologacao` | `producao` (fiscal no ERP). */
    val nfceAmbiente: String = "",
    val nfceTpAmb: Int? = null,
    val warehouses: List<NamedOption>,
    val customers: List<NamedOption>,
    val representadas: List<RepresentadaConfigOption>,
    val representantes: List<RepresentanteOption>,
    val paymentMethodLabels: Map<String, String>,
    /** Módulo PDV ativo na loja (além de status=1). */
    val posModuleActive: Boolean,
    /** PDV Fiscal 2026 ativo no tenant. */
    val fiscal2026Available: Boolean,
    /** Gera NFC-e para vendas importadas do app offline. */
    val pdvOfflineEmitNfceAfterImport: Boolean = true,
    val pdvOfflineContingenciaAutoReprocess: Boolean = true,
    /** Limitado entre 1 e 50 na leitura do JSON. */
    val pdvOfflineContingenciaAutoLimite: Int = 8,
    /** Intervalo (minutos) do worker de sync; padrão 1. */
    val pdvOfflineSyncIntervalMinutes: Int = 1,
    /** Texto do ERP para a banda offline. */
    val nfceOfflineNote: String,
    val nfceContingenciaNote: String,
    val cashDrawerMode: String,
    val cashDrawerEscposBase64: String,
    val cashDrawerHelp: String,
    /** PIX ativo no ERP. */
    val pixModuleActive: Boolean = false,
    /** Uma chave PIX no ERP. */
    val pixManualGateway: Boolean = false,
    val pixManualKey: String = "",
    /** Cashback habilitado na loja. */
    val cashbackModuleActive: Boolean = false,
    /** Máximo de parcelas no cartão de crédito (1 a 48). */
    val pdvOfflineMaxCreditInstallments: Int? = null,
    /** Colaborador vinculado ao login do PDV. */
    val operatorUserId: String = "",
    val operatorUserName: String = "",
    /** Colaboradores para vinculo e gestao local do PDV offline. */
    val sellers: List<NamedOption> = emptyList(),
    /** Lista remota de logins autorizados a operar o caixa. Apenas hash PIN/senha. */
    val cashierAuthorizers: List<CashierAuthorizerSnapshot> = emptyList(),
    val canOperateCashier: Boolean = true,
    val terminalDisplayName: String = "",
    /** Id do terminal cadastrado no ERP. */
    val terminalIdFromErp: String = "",
    /** Tamanhos / campos de etiqueta; ausente na API -> defaults. */
    val barcodeLabel: BarcodeLabelConfig = BarcodeLabelConfig(),
    /** Tela de bloqueio do ERP ainda ativa. */
    val accessBlocked: Boolean = false,
    val accessBlockCode: String = "",
    val accessBlockMessage: String = "",
) {
    // The match is exact and case-sensitive: only "automatic" and "semi" get their own text, so
    // "manual", an empty string or any unknown or differently-cased value falls through to the
    // manual description.
    fun nfceModeDescription(): String = when (nfceEmissionMode) {
        "automatic" -> "Automatica (como no PDV web: emissao tratada no servidor apos sync)"
        "semi" -> "Semi-automatica (servidor segue a mesma regra do ERP)"
        else -> "Manual (equivalente ao modo manual do PDV web)"
    }

    // The textual nfceAmbiente is checked before the numeric tpAmb, so ambiente "producao" with
    // tpAmb 2 still reports producao. tpAmb is used only when the text is neither known value, and
    // an empty string means neither field identifies the environment.
    fun fiscalAmbienteShort(): String = when {
        nfceAmbiente.equals("homologacao", ignoreCase = true) ->
            "Fiscal: homologacao (tpAmb 2)"
        nfceAmbiente.equals("producao", ignoreCase = true) ->
            "Fiscal: producao (tpAmb 1)"
        nfceTpAmb == 2 ->
            "Fiscal: homologacao (tpAmb 2)"
        nfceTpAmb == 1 ->
            "Fiscal: producao (tpAmb 1)"
        else -> ""
    }

    // Contingency counts as allowed when the ERP has it switched on or set to enter automatically;
    // either flag alone is enough.
    fun contingenciaPermitida(): Boolean = nfceContingenciaAtiva || nfceContingenciaAuto

    fun contingenciaLine(): String {
        // The automatic message applies only while contingency is not already active. When both
        // flags are true, the active branch below wins and the auto flag is not mentioned.
        if (!nfceContingenciaAtiva && nfceContingenciaAuto) {
            return "Contingencia SEFAZ: automatica (entra sozinha se a SEFAZ cair)."
        }
        if (!nfceContingenciaAtiva) {
            return "Contingencia SEFAZ no ERP: inativa."
        }
        // The type suffix is added only for a non-blank type, so type X yields "ATIVA (tipo: X). "
        // while a null or blank type yields "ATIVA. " followed by the note.
        val tipo = nfceTipoContingencia?.takeIf { it.isNotBlank() }?.let { " (tipo: $it)" }.orEmpty()
        // A blank ERP note is replaced by the fixed fallback sentence, so the active line always
        // ends with some explanation.
        val extra = nfceContingenciaNote.ifBlank {
            "Notas podem sair em contingencia; retransmissao e monitoramento no modulo Fiscal 2026 do ERP."
        }
        return "Contingencia SEFAZ no ERP: ATIVA$tipo. $extra"
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Parses a lenient boolean. A JSON boolean is used as-is, and an integer is true only when
         * it equals 1, so 2 gives false. Otherwise the trimmed, lowercased text must be "1",
         * "true" or "yes". A missing key or JsonNull gives false, and since the result is never
         * null, callers cannot tell "missing" from "false" through this function alone.
         */
        private fun JsonPrimitive?.jsonBool(): Boolean {
            if (this == null) return false
            booleanOrNull?.let { return it }
            intOrNull?.let { return it == 1 }
            contentOrNull?.trim()?.lowercase(Locale.ROOT)?.let { s ->
                return s == "1" || s == "true" || s == "yes"
            }
            return false
        }

        /**
         * Reads an integer from a number or trimmed numeric text, falling back to default, and
         * then clamps the value. For example, with (8, 1, 50): "0" becomes 1, "120" becomes 50,
         * "abc" or a missing key becomes 8. The default itself is also passed through coerceIn.
         */
        private fun JsonPrimitive?.jsonPositiveInt(default: Int, min: Int, max: Int): Int {
            val v = this?.intOrNull ?: this?.contentOrNull?.trim()?.toIntOrNull() ?: default
            return v.coerceIn(min, max)
        }

        /**
         * Calling jsonPrimitive on an object or array throws. Inside fromJsonOrNull that exception
         * reaches the outer catch and discards the whole snapshot; inside label-size parsing,
         * runCatching drops only that record.
         */
        private fun JsonElement?.trimmedContent(): String? =
            this?.jsonPrimitive?.contentOrNull?.trim()

        /**
         * Returns the id as trimmed text for both numeric and string ids, for example 7 becomes
         * "7". A missing key, JsonNull or blank text gives null, and callers skip that row.
         */
        private fun JsonObject.parseIdAsString(key: String = "id"): String? {
            val e = this[key]?.jsonPrimitive ?: return null
            e.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            e.intOrNull?.let { return it.toString() }
            return null
        }

        /**
         * The keys are tried in a fixed order and the first non-empty value wins, so "document"
         * takes priority over "cpf_cnpj", "cnpj" and the others. No match returns an empty string.
         */
        private fun JsonObject.parseCustomerDocument(): String {
            for (key in listOf("document", "cpf_cnpj", "tax_number", "cnpj", "cpf")) {
                val raw = this[key]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                if (raw.isNotEmpty()) return raw
            }
            return ""
        }

        /**
         * Only the digit count decides the mask: 11 digits get the CPF mask (12345678901 becomes
         * 123.456.789-01), and 14 digits get the CNPJ mask (12345678000199 becomes
         * 12.345.678/0001-99). Any other length returns the raw text trimmed, so an empty document
         * stays empty.
         */
        private fun formatBrazilianDocument(raw: String): String {
            val digits = raw.filter { it.isDigit() }
            return when (digits.length) {
                11 -> "${digits.substring(0, 3)}.${digits.substring(3, 6)}.${digits.substring(6, 9)}-${digits.substring(9)}"
                14 -> "${digits.substring(0, 2)}.${digits.substring(2, 5)}.${digits.substring(5, 8)}/${digits.substring(8, 12)}-${digits.substring(12)}"
                else -> raw.trim()
            }
        }

        /**
         * The first key that yields an integer, either as a number or as numeric text, wins. This
         * lets snake_case and camelCase spellings both work. When none yields one the result is 0,
         * which callers treat as "absent" (cols and rows keep only positive values).
         */
        private fun JsonObject.jsonInt(vararg keys: String): Int {
            for (k in keys) {
                val p = this[k]?.jsonPrimitive ?: continue
                val v = p.intOrNull ?: p.contentOrNull?.trim()?.toIntOrNull()
                if (v != null) return v
            }
            return 0
        }

        /**
         * A non-array gives an empty list, and blank or JsonNull entries are dropped. A nested
         * object inside the array throws from jsonPrimitive.
         */
        private fun parseStringList(el: JsonElement?): List<String> {
            val arr = el as? JsonArray ?: return emptyList()
            return arr.mapNotNull { it.jsonPrimitive.contentOrNull?.trim()?.takeIf { s -> s.isNotEmpty() } }
        }

        /**
         * A size without a non-blank key is rejected. The label falls back to the key and the
         * group falls back to "thermal". A missing width or height becomes 0, and cols and rows
         * become null unless they are positive.
         */
        private fun parseBarcodeLabelSize(row: JsonObject): BarcodeLabelSizeInfo? {
            val key = row["key"].trimmedContent().orEmpty()
            if (key.isEmpty()) return null
            val defaults = parseStringList(row["defaults"])
            return BarcodeLabelSizeInfo(
                key = key,
                label = row["label"].trimmedContent().orEmpty().ifEmpty { key },
                widthMm = row.jsonInt("width_mm", "widthMm"),
                heightMm = row.jsonInt("height_mm", "heightMm"),
                group = row["group"].trimmedContent().orEmpty().ifEmpty { "thermal" },
                defaults = defaults,
                cols = row.jsonInt("cols").takeIf { it > 0 },
                rows = row.jsonInt("rows").takeIf { it > 0 },
            )
        }

        /**
         * The sizes may arrive as an object keyed by anything (only its values are used) or as an
         * array. Each record is parsed under runCatching, so a malformed entry is skipped without
         * failing the whole config.
         */
        private fun parseBarcodeLabelSizes(el: JsonElement?): List<BarcodeLabelSizeInfo> {
            fun parseRecord(item: JsonElement): BarcodeLabelSizeInfo? =
                runCatching { parseBarcodeLabelSize(item.jsonObject) }.getOrNull()

            return when (el) {
                is JsonObject -> el.values.mapNotNull { parseRecord(it) }
                is JsonArray -> el.mapNotNull { parseRecord(it) }
                else -> emptyList()
            }
        }

        /**
         * A missing or non-object value yields the default BarcodeLabelConfig. For each field the
         * snake_case key is tried before its camelCase twin, and empty values fall back to fixed
         * defaults such as size "60x40", output "html", type "code128" and the four standard
         * fields.
         */
        private fun parseBarcodeLabel(el: JsonElement?): BarcodeLabelConfig {
            val o = el as? JsonObject ?: return BarcodeLabelConfig()
            val fields = mutableMapOf<String, String>()
            (o["field_labels"] ?: o["fieldLabels"])?.let { fl ->
                if (fl is JsonObject) {
                    for ((k, v) in fl) {
                        // A JsonNull label is skipped by continue, while an object or array value
                        // throws from jsonPrimitive and propagates to fromJsonOrNull's catch.
                        fields[k] = v.jsonPrimitive.contentOrNull ?: continue
                    }
                }
            }
            return BarcodeLabelConfig(
                size = o["size"].trimmedContent().orEmpty().ifEmpty { "60x40" },
                extraFields = parseStringList(o["extra_fields"] ?: o["extraFields"]),
                fieldsResolved = parseStringList(o["fields_resolved"] ?: o["fieldsResolved"])
                    .ifEmpty { listOf("barcode", "sku", "name", "price") },
                output = o["output"].trimmedContent().orEmpty().lowercase().ifEmpty { "html" },
                barcodeType = o["barcode_type"].trimmedContent().orEmpty().ifEmpty { "code128" },
                sizes = parseBarcodeLabelSizes(o["sizes"]),
                fieldLabels = fields,
            )
        }

        /** Linha com `id` numérico/string + `name`. */
        private fun parseSimpleOption(el: JsonElement): NamedOption? {
            // jsonObject throws for a non-object row, and that exception propagates out and turns
            // the whole snapshot into null; a row missing its id or name is only skipped.
            val r = el.jsonObject
            val id = r.parseIdAsString() ?: return null
            val nm = r["name"]?.jsonPrimitive?.contentOrNull ?: return null
            return NamedOption(id, nm)
        }

        /**
         * Returns null for null or blank input, for a status other than 1, and for any parse
         * failure. Otherwise the lists are built first and then passed to the constructor together
         * with the scalar fields.
         */
        fun fromJsonOrNull(raw: String?): PdvConfigSnapshot? {
            if (raw == null || raw.isBlank()) return null
            return try {
                val o = json.parseToJsonElement(raw).jsonObject
                val statusPrim = o["status"]?.jsonPrimitive
                // The status may be a number or numeric text; a missing or non-numeric status
                // becomes 0 and rejects the config.
                val st = statusPrim?.intOrNull ?: statusPrim?.contentOrNull?.toIntOrNull() ?: 0
                if (st != 1) return null

                val warehouses = o["warehouses"]?.jsonArray?.mapNotNull { el ->
                    parseSimpleOption(el)
                }.orEmpty()

                // Builds a map from customer price group id to pricing segment id, which the
                // customer parsing below uses. Entries missing either value, or with a value of 0
                // or less, are dropped, and with duplicate group ids toMap keeps the last one.
                val groupSegmentById = o["customer_price_groups"]?.jsonArray
                    ?.mapNotNull { el ->
                        val r = el.jsonObject
                        val id = r["id"]?.jsonPrimitive?.let { jsonPrimitiveToInt(it) } ?: return@mapNotNull null
                        val segment = r["pricing_segment_id"]?.jsonPrimitive?.let { jsonPrimitiveToInt(it) }
                            ?: return@mapNotNull null
                        if (id <= 0 || segment <= 0) null else id to segment
                    }
                    ?.toMap()
                    .orEmpty()

                val customers = o["customers"]?.jsonArray?.mapNotNull { el ->
                    val r = el.jsonObject
                    val id = r.parseIdAsString() ?: return@mapNotNull null
                    val nm = r["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    val doc = r.parseCustomerDocument()
                    val docLabel = formatBrazilianDocument(doc).takeIf { it.isNotBlank() }
                    // The document suffix is skipped for id "0" and when no document exists. For
                    // example, a name with CNPJ digits 12345678000199 is shown as "name -
                    // 12.345.678/0001-99". The search text includes the name, the raw document and
                    // its digits only, so both masked and bare numbers match.
                    val displayName = if (docLabel != null && id != "0") "$nm - $docLabel" else nm
                    val ownSegment = r["pricing_segment_id"]?.jsonPrimitive?.let { jsonPrimitiveToInt(it) }
                        ?.takeIf { it > 0 }
                    val groupId = r["customer_price_group_id"]?.jsonPrimitive?.let { jsonPrimitiveToInt(it) }
                        ?.takeIf { it > 0 }
                    // The customer's own positive segment takes precedence; otherwise the segment
                    // comes from the group map, and it is null when the group is unknown.
                    val segmentId = ownSegment ?: groupId?.let { groupSegmentById[it] }
                    NamedOption(
                        id = id,
                        label = displayName,
                        searchText = "$nm $doc ${doc.filter { ch -> ch.isDigit() }}",
                        pricingSegmentId = segmentId,
                    )
                }.orEmpty()

                val representadas = o["representadas"]?.jsonArray?.mapNotNull { el ->
                    val r = el.jsonObject
                    // A numeric id is converted to text first; otherwise trimmed non-empty text is
                    // used, and without either the row is skipped.
                    val id = r["id"]?.jsonPrimitive?.intOrNull?.toString()
                        ?: r["id"]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
                        ?: return@mapNotNull null
                    val nm = r["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    val nf = r["nome_fantasia"]?.trimmedContent().orEmpty()
                    val fb = r["is_company_fallback"]?.jsonPrimitive.jsonBool()
                    RepresentadaConfigOption(
                        id = id,
                        nome = nm,
                        nomeFantasia = nf,
                        isCompanyFallback = fb,
                    )
                }.orEmpty()

                val representantes = o["representantes"]?.jsonArray?.mapNotNull { el ->
                    val r = el.jsonObject
                    val id = r.parseIdAsString() ?: return@mapNotNull null
                    val nm = r["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    // A representante without a usable representada_id is linked to "0" instead of
                    // being dropped.
                    val rid = r.parseIdAsString("representada_id") ?: "0"
                    RepresentanteOption(id, nm, rid)
                }.orEmpty()

                // A non-object value leaves the map empty, and a JsonNull label falls back to its
                // own key, so "pix": null maps "pix" to "pix".
                val pay = mutableMapOf<String, String>()
                (o["payment_method_labels"] as? JsonObject)?.forEach { (k, v) ->
                    pay[k] = v.jsonPrimitive.contentOrNull ?: k
                }

                val sellers = o["sellers"]?.jsonArray?.mapNotNull { el ->
                    val r = el.jsonObject
                    val id = r.parseIdAsString() ?: return@mapNotNull null
                    val nm = r["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    NamedOption(id, nm)
                }.orEmpty()

                val cashierAuthorizers = o["cashier_authorizers"]?.jsonArray?.mapNotNull { el ->
                    val r = el.jsonObject
                    val id = r.parseIdAsString() ?: return@mapNotNull null
                    val nm = r["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    // hasPin is true when the flag says so or when a non-blank pin hash is
                    // present, even if has_pin is false or missing.
                    val hash = r["pin_hash"]?.jsonPrimitive?.contentOrNull.orEmpty()
                    val passwordHash = r["password_hash"]?.jsonPrimitive?.contentOrNull.orEmpty()
                    CashierAuthorizerSnapshot(
                        id = id,
                        name = nm,
                        hasPin = r["has_pin"]?.jsonPrimitive.jsonBool() || hash.isNotBlank(),
                        pinHash = hash,
                        passwordHash = passwordHash,
                    )
                }.orEmpty()

                val nfceAmb = o["nfce_ambiente"].trimmedContent().orEmpty()
                // Unlike the clamped settings, tpAmb is kept as given when it parses as an integer
                // and is left null otherwise.
                val nfceTp = o["nfce_tp_amb"]?.jsonPrimitive?.intOrNull

                // Several fields use `?.jsonBool() ?: true`: a missing key gives true, while a
                // present but unrecognised value gives false. An empty customer list is replaced
                // by a single "0" counter customer. Max installments stays null when missing or
                // non-numeric and is otherwise clamped to 1..48. accessBlocked is also true
                // whenever a non-empty block code exists, and the block message is read from the
                // top-level "message" key.
                PdvConfigSnapshot(
                    companyName = o["company_name"]?.jsonPrimitive?.contentOrNull ?: "",
                    companyLogoPrintUrl = o["company_logo_print_url"].trimmedContent().orEmpty(),
                    nfceEmissionMode = o["nfce_emission_mode"]?.jsonPrimitive?.contentOrNull ?: "manual",
                    nfceCscConfigured = o["nfce_csc_configured"]?.jsonPrimitive.jsonBool(),
                    nfceSerie = o["nfce_serie"]?.jsonPrimitive?.contentOrNull,
                    nfceProximoNumeroErp = o["nfce_proximo_numero_erp"]?.jsonPrimitive?.intOrNull,
                    nfceNumeracaoOfflineHelp = o["nfce_numeracao_offline_help"]?.jsonPrimitive?.contentOrNull ?: "",
                    nfceContingenciaAtiva = o["nfce_contingencia_ativa"]?.jsonPrimitive.jsonBool(),
                    nfceTipoContingencia = o["nfce_tipo_contingencia"]?.jsonPrimitive?.contentOrNull,
                    nfceContingenciaAuto = o["nfce_contingencia_auto"]?.jsonPrimitive.jsonBool(),
                    nfceAmbiente = nfceAmb,
                    nfceTpAmb = nfceTp,
                    warehouses = warehouses,
                    customers = customers.ifEmpty { listOf(NamedOption("0", "Cliente Balcão")) },
                    representadas = representadas,
                    representantes = representantes,
                    paymentMethodLabels = pay,
                    posModuleActive = o["pos_module_active"]?.jsonPrimitive.jsonBool(),
                    fiscal2026Available = o["fiscal2026_available"]?.jsonPrimitive.jsonBool(),
                    pdvOfflineEmitNfceAfterImport =
                        o["pdv_offline_emit_nfce_after_import"]?.jsonPrimitive?.jsonBool() ?: true,
                    pdvOfflineContingenciaAutoReprocess =
                        o["pdv_offline_contingencia_auto_reprocess"]?.jsonPrimitive?.jsonBool() ?: true,
                    pdvOfflineContingenciaAutoLimite =
                        o["pdv_offline_contingencia_auto_limite"]?.jsonPrimitive.jsonPositiveInt(8, 1, 50),
                    pdvOfflineSyncIntervalMinutes =
                        o["pdv_offline_sync_interval_minutes"]?.jsonPrimitive.jsonPositiveInt(1, 1, 60),
                    nfceOfflineNote = o["nfce_offline_note"]?.jsonPrimitive?.contentOrNull ?: "",
                    nfceContingenciaNote = o["nfce_contingencia_note"]?.jsonPrimitive?.contentOrNull ?: "",
                    cashDrawerMode = o["cash_drawer_mode"]?.jsonPrimitive?.contentOrNull ?: "none",
                    cashDrawerEscposBase64 = o["cash_drawer_escpos_base64"]?.jsonPrimitive?.contentOrNull ?: "",
                    cashDrawerHelp = o["cash_drawer_help"]?.jsonPrimitive?.contentOrNull ?: "",
                    pixModuleActive = o["pix_module_active"]?.jsonPrimitive.jsonBool(),
                    pixManualGateway = o["pix_manual_gateway"]?.jsonPrimitive.jsonBool(),
                    pixManualKey = o["pix_manual_key"].trimmedContent().orEmpty(),
                    cashbackModuleActive = o["cashback_module_active"]?.jsonPrimitive.jsonBool(),
                    pdvOfflineMaxCreditInstallments =
                        o["pdv_offline_max_credit_installments"]?.jsonPrimitive?.let {
                            (it.intOrNull ?: it.contentOrNull?.trim()?.toIntOrNull())?.coerceIn(1, 48)
                        },
                    operatorUserId = o.parseIdAsString("operator_user_id").orEmpty(),
                    operatorUserName = o["operator_user_name"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    sellers = sellers,
                    cashierAuthorizers = cashierAuthorizers,
                    canOperateCashier = o["can_operate_cashier"]?.jsonPrimitive?.jsonBool() ?: true,
                    terminalDisplayName = o["terminal_display_name"].trimmedContent().orEmpty(),
                    terminalIdFromErp = o["terminal_id"].trimmedContent().orEmpty(),
                    barcodeLabel = parseBarcodeLabel(o["barcode_label"]),
                    accessBlocked = o["access_blocked"]?.jsonPrimitive.jsonBool() ||
                        o["access_block_code"].trimmedContent().orEmpty().isNotEmpty(),
                    accessBlockCode = o["access_block_code"].trimmedContent().orEmpty(),
                    accessBlockMessage = o["message"].trimmedContent().orEmpty(),
                )
            } catch (e: Exception) {
                // Any exception while reading the tree, such as malformed JSON, a non-object root
                // or an element of the wrong kind, yields null, just like an absent or inactive
                // config.
                null
            }
        }
    }
}
