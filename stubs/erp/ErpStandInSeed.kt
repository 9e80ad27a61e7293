/*
 * ERP stand-in (stubs/erp): a local replacement for the vendor's ERP, for development and tests.
 * Own code, written from the calls the PDV client makes (AuthApiClient, ErpSyncClient, SyncEngine,
 * PdvOfflineUpdateClient, PdvOfflineUpdateInstaller); it is not the vendor's server.
 *
 * This file: the shape of the seed data file (erp-seed.json) and how it is found and read.
 * The seed never carries the tenant's billing state: the tenant always starts unpaid.
 */
package br.com.torlevel.pdvoffline.stubs.erp

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class SeedAddress(
    val street: String = "",
    val number: String = "S/N",
    val district: String = "",
    val city_code: String = "",
    val city: String = "",
    val uf: String = "",
    val uf_code: String = "",
    val cep: String = "",
    val phone: String = "",
)

@Serializable
internal data class SeedCompany(
    val id: Long,
    val name: String,
    val fantasy_name: String = "",
    val cnpj: String,
    val ie: String = "",
    val crt: Int = 1,
    val logo_print_url: String = "",
    val address: SeedAddress = SeedAddress(),
)

@Serializable
internal data class SeedUser(
    val id: Long,
    val name: String,
    val email: String,
    val password_hash: String,
    val seller_id: Int = 0,
    val can_operate_cashier: Boolean = true,
)

@Serializable
internal data class SeedWarehouse(val id: Int, val name: String, val establishment_name: String = "")

@Serializable
internal data class SeedCategory(val id: Int, val name: String, val type: Int = 0, val color: String = "000000")

@Serializable
internal data class SeedUnit(val id: Int, val name: String)

@Serializable
internal data class SeedTax(val id: Int, val name: String, val rate: String = "0")

@Serializable
internal data class SeedPriceTablePrice(
    val pricing_segment_id: Int,
    val mode: String,
    val valor: String,
    val quantidade_minima: String = "0",
)

@Serializable
internal data class SeedProduct(
    val id: Int,
    val name: String,
    val sku: String = "",
    val type: String = "product",
    val sale_price: String = "0",
    val purchase_price: String = "0",
    val category_id: Int? = null,
    val unit_id: Int? = null,
    val tax_id: Int? = null,
    val gtin_ean: String = "",
    val ncm: String = "",
    val cest: String = "",
    val image_url: String = "",
    val description: String = "",
    val representada_ids: List<Int> = emptyList(),
    /** Stock per warehouse id (as text keys, JSON objects have string keys). */
    val stock: Map<String, String> = emptyMap(),
    val price_table_prices: List<SeedPriceTablePrice> = emptyList(),
)

@Serializable
internal data class SeedPriceGroup(val id: Int, val name: String = "", val pricing_segment_id: Int)

@Serializable
internal data class SeedCustomer(
    val id: Int,
    val name: String,
    val document: String = "",
    val phone: String = "",
    val customer_price_group_id: Int = 0,
)

@Serializable
internal data class SeedLedgerEntry(val customer_id: Int, val kind: String, val amount: String, val note: String = "")

@Serializable
internal data class SeedNamed(val id: Int, val name: String)

@Serializable
internal data class SeedRepresentada(
    val id: Int,
    val name: String,
    val nome_fantasia: String = "",
    val is_company_fallback: Boolean = false,
)

@Serializable
internal data class SeedRepresentante(val id: Int, val name: String, val representada_id: Int = 0)

@Serializable
internal data class SeedAuthorizer(val id: Int, val name: String, val pin_hash: String = "", val password_hash: String = "")

@Serializable
internal data class SeedNfce(
    val emission_mode: String = "semi",
    val serie: String = "1",
    val next_number: Int = 1,
    val tp_amb: Int = 2,
    val csc_id: String = "1",
    val csc: String = "",
    val qrcode_url: String = "",
    val url_chave: String = "",
    val lease_minutes: Long = 15,
    val numeracao_offline_help: String = "",
    val contingencia_ativa: Boolean = false,
    val tipo_contingencia: String = "offline",
    val contingencia_auto: Boolean = false,
    val offline_note: String = "",
    val contingencia_note: String = "",
)

@Serializable
internal data class SeedPix(val key: String = "", val merchant_name: String = "", val merchant_city: String = "")

@Serializable
internal data class SeedUpdate(
    val latest_version: String = "",
    val release_notes: String = "",
    val minimum_java_major: Int = 21,
    val force_update: Boolean = false,
)

@Serializable
internal data class ErpSeed(
    val company: SeedCompany,
    val users: List<SeedUser>,
    val warehouses: List<SeedWarehouse>,
    val categories: List<SeedCategory> = emptyList(),
    val units: List<SeedUnit> = emptyList(),
    val taxes: List<SeedTax> = emptyList(),
    val products: List<SeedProduct> = emptyList(),
    val customer_price_groups: List<SeedPriceGroup> = emptyList(),
    val customers: List<SeedCustomer> = emptyList(),
    val cashback_ledger: List<SeedLedgerEntry> = emptyList(),
    val sellers: List<SeedNamed> = emptyList(),
    val representadas: List<SeedRepresentada> = emptyList(),
    val representantes: List<SeedRepresentante> = emptyList(),
    val cashier_authorizers: List<SeedAuthorizer> = emptyList(),
    val payment_method_labels: Map<String, String> = emptyMap(),
    val nfce: SeedNfce = SeedNfce(),
    /** Plain config flags passed on as they are in the config answer (pix/cashback/drawer/label...). */
    val settings: JsonObject = JsonObject(emptyMap()),
    val pix: SeedPix = SeedPix(),
    val update: SeedUpdate = SeedUpdate(),
)

internal object ErpSeedLoader {
    private val json = Json { ignoreUnknownKeys = true }

    private const val RELATIVE = "stubs/erp/erp-seed.json"

    fun parse(text: String): ErpSeed = json.decodeFromString(ErpSeed.serializer(), text)

    /**
     * Looks for stubs/erp/erp-seed.json from the working directory upwards, then from the place the
     * stand-in's classes were loaded from (target/test-classes sits two levels under the project).
     */
    fun findDefault(): Path {
        val starts = mutableListOf<Path>(Paths.get("").toAbsolutePath())
        runCatching {
            val src = ErpSeedLoader::class.java.protectionDomain?.codeSource?.location?.toURI()
            if (src != null) starts.add(Paths.get(src).toAbsolutePath())
        }
        for (start in starts) {
            var dir: Path? = start
            var depth = 0
            while (dir != null && depth < 6) {
                val candidate = dir.resolve(RELATIVE)
                if (Files.isRegularFile(candidate)) return candidate
                dir = dir.parent
                depth++
            }
        }
        throw IllegalStateException("Arquivo de seed do ERP stand-in nao encontrado ($RELATIVE).")
    }

    fun loadDefault(): ErpSeed = parse(Files.readString(findDefault()))
}
