package br.com.torlevel.pdvoffline.ui

import br.com.torlevel.pdvoffline.storage.CatalogProductRow
import java.math.BigDecimal
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox

class PdvSalesPane : BorderPane() {
    private val searchField = TextField()
    private val categoryFilterCombo = ComboBox<String>()
    private val onlyPositiveStockCheck = CheckBox()

    internal val customerCombo = ComboBox<NamedOption>()

    private fun runSearchOrAddUnique() {
        val cat = categoryFilterCombo.selectionModel.selectedItem
        val (repF, repNomeOficial, repNf) = effectiveRepresentadaFilter()
        val qRaw = searchField.text.trim()
        // "<qtd>*<código>" adiciona a quantidade direto quando o código é único
        val m = Regex("^\\s*(\\d{1,4})\\s*\\*\\s*(.+?)\\s*$").matchEntire(qRaw)
        // Only a "<qty>*<code>" entry whose code matches exactly one catalog row adds in bulk;
        // zero or several matches fall through and the whole text, asterisk included, is searched
        // as a normal query.
        if (m != null) {
            // The regex allows 1 to 4 digits, so quantity runs 1..9999; "0*abc" is raised to 1
            // rather than ignored.
            val qty = m.groupValues[1].toIntOrNull()?.coerceAtLeast(1) ?: 1
            val code = m.groupValues[2].trim()
            if (code.isNotEmpty()) {
                // A limit of 3 is enough to tell one match from several; only size == 1 is acted
                // on.
                val one = PdvOfflineAppContext.localStore.searchCatalog(
                    code, 3, cat, repF, repNomeOficial, repNf, onlyPositiveStockCheck.isSelected,
                )
                if (one.size == 1) {
                    // Each unit goes through addProductToCart separately, so "5*123" makes five
                    // add calls, not one call with quantity 5.
                    repeat(qty) {
                        addProductToCart(one[0])
                    }
                    searchField.clear()
                    runSearch()
                    searchField.requestFocus()
                    return
                }
            }
        }
        val q = qRaw
        if (q.isBlank()) {
            runSearch()
            return
        }
        // Limit 5 only needs to distinguish a single match from many; the grid itself is refilled
        // by runSearch.
        val matches = PdvOfflineAppContext.localStore.searchCatalog(
            q, 5, cat, repF, repNomeOficial, repNf, onlyPositiveStockCheck.isSelected,
        )
        // A single match is added at once and the field cleared, which lets a scanner type a code
        // and press Enter; otherwise the results are shown and focus stays in the field.
        if (matches.size == 1) {
            addProductToCart(matches[0])
            searchField.clear()
            runSearch()
            searchField.requestFocus()
        } else {
            runSearch()
            searchField.requestFocus()
        }
    }

    private fun buildProductCard(row: CatalogProductRow): VBox {
        val img = ImageView().apply {
            fitWidth = 88.0
            fitHeight = 88.0
            isPreserveRatio = true
            isSmooth = true
            styleClass.add("pdv-product-card-image")
            style = "-fx-background-color: #e5e7eb;"
            image = getFallbackProductImage()
        }
        // No URL means the fallback set on the ImageView above stays in place.
        val raw = row.effectiveProductImageUrl()
        if (raw.isNotEmpty()) {
            try {
                val resolved = CatalogImageUrlResolver.resolve(raw, PdvOfflineAppContext.erpBaseUrl)
                if (resolved.isEmpty()) {
                    img.image = getFallbackProductImage()
                } else {
                    val loaded = loadCatalogImage(row.remoteId, resolved)
                    if (loaded == null) {
                        img.image = getFallbackProductImage()
                    } else {
                        img.image = loaded
                        // The image can fail at once (isError) or later while loading in the
                        // background, so both cases switch back to the fallback.
                        if (loaded.isError) {
                            img.image = getFallbackProductImage()
                        } else {
                            // The listener swaps in the fallback if a background load reports an
                            // exception after the card is shown.
                            loaded.exceptionProperty().addListener { _, _, ex ->
                                if (ex != null) {
                                    img.image = getFallbackProductImage()
                                }
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                img.image = getFallbackProductImage()
            }
        }
        val brand = row.optionalStringFromRaw(arrayOf("brand", "marca", "brand_name"))
        val desc = row.optionalStringFromRaw(arrayOf("description", "desc", "short_description")).take(120)
        val price = formatMoney(parseMoney(row.salePrice))
        val unit = row.unitLabelForDisplay()
        val sku = Label().apply {
            isWrapText = true
            style = "-fx-font-size: 10px; -fx-text-fill: #64748b;"
            text = if (brand.isNotEmpty()) "SKU: ${row.sku.ifBlank { "—" }}    $brand" else "SKU: ${row.sku.ifBlank { "—" }}"
        }
        val cat = row.categoryName.trim().ifBlank { "" }
        val warehouse = row.optionalStringFromRaw(arrayOf("warehouse_name", "warehouse", "warehouse_label"))
        val warehouseId = row.optionalStringFromRaw(arrayOf("warehouse_id"))
        val binId = row.optionalStringFromRaw(arrayOf("bin_id"))
        val zona = row.optionalStringFromRaw(arrayOf("zona"))
        val corredor = row.optionalStringFromRaw(arrayOf("corredor"))
        val coluna = row.optionalStringFromRaw(arrayOf("coluna"))
        val nivel = row.optionalStringFromRaw(arrayOf("nivel"))
        val unidadeGondola = row.optionalStringFromRaw(arrayOf("unidade_gondola"))
        val qtdGondola = row.optionalStringFromRaw(arrayOf("quantidade_gondola"))
        val localLine = buildString {
            if (warehouse.isNotEmpty()) append("Dep: ").append(warehouse)
            else if (warehouseId.isNotEmpty() && warehouseId != "0") append("Dep #").append(warehouseId)
            // Each location part is prefixed with " · " only once something is already written, so
            // the line never starts with a separator.
            if (binId.isNotEmpty() && binId != "0") {
                if (isNotEmpty()) append(" · ")
                append("Bin #").append(binId)
            }
            if (zona.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append("Zona ").append(zona)
            }
            if (corredor.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append("Corredor ").append(corredor)
            }
            if (coluna.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append("Coluna ").append(coluna)
            }
            if (nivel.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append("Nível ").append(nivel)
            }
            if (unidadeGondola.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append("Gôndola ").append(unidadeGondola)
                // The gondola quantity is shown only beside a gondola unit, never on its own.
                if (qtdGondola.isNotEmpty()) append(" (").append(qtdGondola).append(")")
            }
        }
        val categoryLabel = Label().apply {
            isWrapText = true
            maxHeight = 36.0
            style = "-fx-font-size: 10px; -fx-text-fill: #6b7280;"
            // The description (cut to 120 chars) wins over the category; with neither, the label
            // is hidden and takes no layout space.
            if (desc.isNotEmpty()) {
                text = desc
            } else if (cat.isNotEmpty()) {
                text = cat
            } else {
                isVisible = false
                isManaged = false
            }
        }
        val locationLabel = Label().apply {
            isWrapText = true
            maxHeight = 30.0
            style = "-fx-font-size: 10px; -fx-text-fill: #0369a1;"
            if (localLine.isNotEmpty()) text = localLine
            else {
                isVisible = false
                isManaged = false
            }
        }
        val priceLbl = Label("R$ $price").apply {
            styleClass.add("pdv-product-card-price")
            style = "-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: #ffffff; -fx-background-color: #0d9488; -fx-background-radius: 4; -fx-padding: 4 8 4 8;"
        }
        // A blank quantity is shown as "0" instead of an empty field.
        val stockLbl = Label("Estoque: ${row.quantity.trim().ifBlank { "0" }} $unit").apply {
            style = "-fx-font-size: 10px; -fx-text-fill: #374151; -fx-background-color: #ecfdf5; -fx-background-radius: 4; -fx-padding: 3 6 3 6;"
        }
        val chips = HBox(6.0).apply {
            alignment = Pos.CENTER_LEFT
            children.addAll(priceLbl, stockLbl)
        }
        val card = VBox(5.0).apply {
            minHeight = 220.0
            styleClass.add("pdv-product-card")
            style = "-fx-border-color: #cbd5e1; -fx-border-radius: 8; -fx-background-radius: 8; -fx-padding: 8; -fx-background-color: #ffffff;"
        }
        val addAction = { addProductToCart(row) }
        val name = Label(row.name).apply {
            isWrapText = true
            maxHeight = 44.0
            style = "-fx-font-weight: bold; -fx-font-size: 12px; -fx-text-fill: #111827;"
        }
        val addBtn = Button("Adicionar").apply {
            styleClass.add("pdv-product-card-add")
            maxWidth = Double.MAX_VALUE
            setOnAction { addAction() }
        }
        card.children.addAll(img, name, sku, categoryLabel, locationLabel, chips, addBtn)
        // Clique em qualquer área do card (incl. imagem, texto, rótulos) adiciona o produto.
        card.setOnMouseClicked { addAction() }
        return card
    }

    private fun priceForCart(row: CatalogProductRow, quantity: BigDecimal): BigDecimal {
        val seg = customerCombo.selectionModel.selectedItem?.pricingSegmentId
        // The customer's pricing segment may give a table price that depends on quantity; with no
        // customer, or no table price, the sale price is used.
        return row.unitPriceForPriceTable(seg, quantity) ?: parseMoney(row.salePrice)
    }
}
