/*
 * Records point-of-sale operations in a LocalStore and applies their stock and cash-drawer
 * effects. Sales receive an offline sequence and lower catalog stock per item. Cancellations and
 * returns put stock back and adjust the cash drawer, while exchanges and quotations are only
 * saved. Only sale creation checks the tenant block, and quotation conversion reaches that check
 * through createSale.
 */
package br.com.torlevel.pdvoffline.service

import br.com.torlevel.pdvoffline.domain.model.ProductExchange
import br.com.torlevel.pdvoffline.domain.model.ProductReturn
import br.com.torlevel.pdvoffline.domain.model.Quotation
import br.com.torlevel.pdvoffline.domain.model.QuotationStatus
import br.com.torlevel.pdvoffline.domain.model.Sale
import br.com.torlevel.pdvoffline.domain.model.SaleCancellation
import br.com.torlevel.pdvoffline.storage.LocalStore
import br.com.torlevel.pdvoffline.ui.PdvOfflineAppContext

class PosOfflineService(private val localStore: LocalStore) {
    fun createSale(sale: Sale): Sale {
        if (PdvOfflineAppContext.isTenantAccessBlocked()) {
            throw IllegalStateException(PdvOfflineAppContext.tenantAccessBlockMessage())
        }
        val seq = localStore.allocateOfflineSaleSequence()
        // A sale that already carries sequence 7 keeps 7, and one with a null sequence takes the
        // newly allocated value.
        val finalized = sale.copy(offlineSequence = sale.offlineSequence ?: seq)
        localStore.saveSale(finalized)
        for (item in finalized.items) {
            // Example: productId " 42 " with quantity 3 lowers product 42 by 3, while an id like
            // "ABC" parses to null and changes no stock.
            item.productId.trim().toIntOrNull()?.let { pid ->
                localStore.applyCatalogStockDelta(pid, -item.quantity)
            }
        }
        return finalized
    }

    /**
     * Registra o cancelamento da venda, devolve o estoque dos itens vendidos e estorna o valor no caixa.
     */
    fun cancelSale(
        saleId: String,
        reason: String,
        cancelNfceInSefaz: Boolean = false,
        sefazCancelJustificativa: String = "",
        devolucaoNfeId: Long = 0L
    ): SaleCancellation {
        // With the defaults, no SEFAZ cancellation is requested, the justification is empty and
        // devolucaoNfeId is 0.
        val cancellation = SaleCancellation(
            saleId = saleId,
            reason = reason,
            cancelNfceInSefaz = cancelNfceInSefaz,
            sefazCancelJustificativa = sefazCancelJustificativa,
            devolucaoNfeId = devolucaoNfeId
        )
        localStore.saveCancellation(cancellation)
        localStore.applyCatalogStockDeltaForOfflineSale(saleId, 1)
        localStore.applyCashDrawerCancellation(saleId)
        return cancellation
    }

    /** Registra a devolução, repõe o estoque dos itens devolvidos e ajusta o caixa. */
    fun createReturn(productReturn: ProductReturn): ProductReturn {
        localStore.saveReturn(productReturn)
        // Return quantities become positive deltas, so product "12" with quantity 2 becomes 12 to
        // 2. Non-numeric ids are dropped here but still reach the cash drawer below with the full
        // item list.
        val deltas = productReturn.items.mapNotNull { item ->
            item.productId.trim().toIntOrNull()?.let { pid -> pid to item.quantity }
        }
        localStore.applyCatalogStockDeltaForReturnItems(deltas)
        localStore.applyCashDrawerReturn(productReturn.originalSaleId, productReturn.items)
        return productReturn
    }

    /**
     * Exchanges are stored as given, with no stock or cash change here.
     */
    fun createExchange(exchange: ProductExchange): ProductExchange {
        localStore.saveExchange(exchange)
        return exchange
    }

    fun createQuotation(quotation: Quotation): Quotation {
        localStore.saveQuotation(quotation)
        return quotation
    }

    fun convertQuotationToSale(quotation: Quotation, sale: Sale): Pair<Quotation, Sale> {
        val convertedQuotation = quotation.copy(status = QuotationStatus.CONVERTED_TO_SALE)
        val sourceQuotationId = sale.sourceQuotationId ?: quotation.id
        val saleWithSeller = sale.copy(
            sourceQuotationId = sourceQuotationId,
            sellerId = sale.sellerId?.takeIf { it.isNotBlank() } ?: quotation.sellerId
        )
        val saved = createSale(saleWithSeller)
        // The quotation is marked converted only once the sale exists, so a refused sale (a
        // blocked tenant, say) leaves it open to be converted again.
        localStore.saveQuotation(convertedQuotation)
        return convertedQuotation to saved
    }
}
