package br.com.torlevel.pdvoffline.hardware

import br.com.torlevel.pdvoffline.storage.CatalogProductRow
import br.com.torlevel.pdvoffline.ui.BarcodeLabelConfig
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.oned.Code128Writer
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.awt.print.PageFormat
import java.awt.print.Paper
import java.awt.print.Printable
import java.awt.print.PrinterJob
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.min
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Etiquetas de produto. Cada etiqueta vira uma imagem monocromatica (texto + codigo de barras
 * zxing), enviada como ZPL/EPL/ESC-POS pela mesma fila COM/USB do cupom, ou pela impressora do
 * sistema; a previa devolve as imagens em HTML.
 */
object LabelPrinter {
    /** 203 dpi, a resolucao das impressoras termicas de etiqueta. */
    private const val DOTS_PER_MM = 8

    /** Config da tela; sem tamanhos ou nomes de campo do ERP, usa os do catalogo local. */
    fun configJson(config: BarcodeLabelConfig): String =
        buildJsonObject {
            // Config fields go out as they are; only the size list and the field labels get local
            // fallbacks.
            put("size", config.size)
            put("output", config.output)
            put("barcodeType", config.barcodeType)
            put("extraFields", JsonArray(config.extraFields.map { JsonPrimitive(it) }))
            put("fieldsResolved", JsonArray(config.fieldsResolved.map { JsonPrimitive(it) }))
            // An empty size list from the config falls back to every size of the local catalog.
            val sizes = config.sizes.map { s ->
                LabelLayoutCatalog.Size(s.key, s.label, s.widthMm, s.heightMm, s.group, s.defaults, s.cols, s.rows)
            }.ifEmpty { LabelLayoutCatalog.sizes.values.toList() }
            put(
                "sizes",
                JsonArray(
                    sizes.map { s ->
                        buildJsonObject {
                            put("key", s.key)
                            put("label", s.label)
                            put("widthMm", s.widthMm)
                            put("heightMm", s.heightMm)
                            put("group", s.group)
                            put("defaults", JsonArray(s.defaults.map { JsonPrimitive(it) }))
                            put("cols", s.cols)
                            put("rows", s.rows)
                        }
                    },
                ),
            )
            // Likewise, no field labels in the config means the catalog labels are used.
            val labels = config.fieldLabels.ifEmpty { LabelLayoutCatalog.fieldLabels }
            put("fieldLabels", JsonObject(labels.mapValues { JsonPrimitive(it.value) }))
        }.toString()

    fun fromCatalog(row: CatalogProductRow, company: String, logoUrl: String): LabelPrintItem {
        // The GTIN may sit under any of these raw keys.
        val gtin = row.optionalStringFromRaw("gtin_ean", "gtin", "ean", "barcode", "codigo_barras")
        // A comma decimal is accepted: "12,50" becomes 12.5. An empty or unparseable price prints
        // as the formatted 0.0.
        val price = row.salePrice.trim().replace(',', '.').toDoubleOrNull() ?: 0.0
        return LabelPrintItem(
            name = row.name.trim(),
            sku = row.sku.trim(),
            price = ReceiptPrinter.formatMoney(price),
            unit = row.unitLabelForDisplay(),
            gtin = gtin,
            lote = row.optionalStringFromRaw("lote", "lot", "lot_number"),
            validade = row.optionalStringFromRaw("validade", "expiration_date", "expiry_date"),
            marca = row.optionalStringFromRaw("brand", "marca", "brand_name"),
            ncm = row.optionalStringFromRaw("ncm"),
            referencia = row.optionalStringFromRaw("referencia", "reference", "factory_reference"),
            company = company.trim(),
            // The barcode carries the GTIN when there is one, else the SKU, else the product id.
            barcodeValue = gtin.ifEmpty { row.sku.trim() }.ifEmpty { row.remoteId.toString() },
            logoUrl = logoUrl.trim(),
        )
    }

    /**
     * Each pair is an item and its number of copies. The preview returns an HTML fragment with one
     * PNG per item; printing returns the message of the target that took the job.
     */
    fun print(
        batch: List<Pair<LabelPrintItem, Int>>,
        size: LabelLayoutCatalog.Size,
        fields: List<String>,
        output: String,
        preview: Boolean,
    ): String {
        // An empty batch never reaches the preview, a device or the system printer.
        if (batch.isEmpty()) return "Nada para imprimir."
        // The logo is loaded once per job; a logo that cannot be read is left out of the labels.
        val logoUrl = batch.first().first.logoUrl
        val logo = if ("logo" in fields && logoUrl.isNotEmpty()) {
            // A URL that does not start with http, in any case, is read as a file path.
            ReceiptPrinter.readLogoImage(logoUrl, fromFile = !logoUrl.startsWith("http", ignoreCase = true))
        } else {
            null
        }
        if (preview) {
            return buildString {
                append("<div class=\"label-preview\">")
                for ((item, qty) in batch) {
                    val png = ByteArrayOutputStream()
                    // The preview renders at 8 dots per mm, so a 50 x 30 mm label is a 400 x 240
                    // PNG. The style below scales it back to millimetres. Copies appear only in
                    // the caption.
                    ImageIO.write(renderLabel(item, size, fields, logo, DOTS_PER_MM), "png", png)
                    append("<figure><img style=\"width:${size.widthMm}mm;height:${size.heightMm}mm;border:1px solid #999\" ")
                    append("src=\"data:image/png;base64,${Base64.getEncoder().encodeToString(png.toByteArray())}\">")
                    // The product name is escaped because it is placed inside HTML.
                    append("<figcaption>${htmlEscape(item.name)} × $qty</figcaption></figure>")
                }
                append("</div>")
            }
        }
        // Output is trimmed and case-insensitive. Any value other than zpl or epl takes the else
        // branch.
        return when (output.trim().lowercase()) {
            "zpl" -> ReceiptPrinter.printRawBytes(zpl(batch, size, fields, logo), "Etiquetas")
            "epl" -> ReceiptPrinter.printRawBytes(epl(batch, size, fields, logo), "Etiquetas")
            // A4 sheets go to the system printer; other sizes go to COM/USB as ESC/POS when set.
            else -> if (size.group != "a4" && ReceiptPrinter.hasDeviceTarget()) {
                ReceiptPrinter.printRawBytes(escPos(batch, size, fields, logo), "Etiquetas")
            } else {
                printOnSystemPrinter(batch, size, fields, logo)
            }
        }
    }

    private fun zpl(batch: List<Pair<LabelPrintItem, Int>>, size: LabelLayoutCatalog.Size, fields: List<String>, logo: BufferedImage?): ByteArray =
        buildString {
            for ((item, qty) in batch) {
                val img = renderLabel(item, size, fields, logo, DOTS_PER_MM)
                // ZPL ^GF takes the raster as hex text, with set bits printed black.
                val (widthBytes, raster) = packBits(img, blackBit = true)
                val hex = raster.joinToString("") { "%02X".format(it.toInt() and 0xff) }
                // ^GFA gets the total byte count twice plus the bytes per row. For example, 400
                // dots wide gives 50 bytes per row. ^PQ repeats the label, so each item's image is
                // sent once.
                append("^XA^PW${img.width}^LL${img.height}^FO0,0^GFA,${raster.size},${raster.size},$widthBytes,$hex^FS^PQ$qty^XZ\n")
            }
        }.toByteArray(Charsets.US_ASCII)

    private fun epl(batch: List<Pair<LabelPrintItem, Int>>, size: LabelLayoutCatalog.Size, fields: List<String>, logo: BufferedImage?): ByteArray {
        val out = ByteArrayOutputStream()
        for ((item, qty) in batch) {
            val img = renderLabel(item, size, fields, logo, DOTS_PER_MM)
            // EPL's GW prints the 0 bits, so the raster is packed with black as 0.
            val (widthBytes, raster) = packBits(img, blackBit = false)
            // q and Q take the label size in dots from the rendered image. Unlike ZPL, the raster
            // follows as raw binary.
            out.write("\nN\nq${img.width}\nQ${img.height},24\nGW0,0,$widthBytes,${img.height},".toByteArray(Charsets.US_ASCII))
            out.write(raster)
            out.write("\nP$qty\n".toByteArray(Charsets.US_ASCII))
        }
        return out.toByteArray()
    }

    private fun escPos(batch: List<Pair<LabelPrintItem, Int>>, size: LabelLayoutCatalog.Size, fields: List<String>, logo: BufferedImage?): ByteArray {
        // A label wider than the roll is drawn with fewer dots per mm so it fits the print head.
        val dotsPerMm = min(DOTS_PER_MM, ReceiptPrinter.currentPaperProfile().logoMaxWidthDots / size.widthMm).coerceAtLeast(1)
        val out = ByteArrayOutputStream()
        // ESC @ resets the printer once, before the first label.
        out.write(byteArrayOf(ReceiptPrinter.ESC, '@'.code.toByte()))
        for ((item, qty) in batch) {
            val img = renderLabel(item, size, fields, logo, dotsPerMm)
            val (widthBytes, raster) = packBits(img, blackBit = true)
            // The raster is resent for each copy. A qty of zero or less sends nothing for that
            // item.
            repeat(qty) {
                // GS v 0: raster image, width in bytes and height in dots, low byte first.
                out.write(byteArrayOf(ReceiptPrinter.GS, 'v'.code.toByte(), '0'.code.toByte(), 0))
                // For example, 45 bytes by 240 dots is sent as 45, 0, 240, 0.
                out.write(byteArrayOf((widthBytes and 0xff).toByte(), (widthBytes shr 8).toByte(), (img.height and 0xff).toByte(), (img.height shr 8).toByte()))
                out.write(raster)
                out.write(byteArrayOf('\n'.code.toByte(), '\n'.code.toByte()))
            }
        }
        // GS V 66 0 cuts once, after all labels.
        out.write(byteArrayOf(ReceiptPrinter.GS, 'V'.code.toByte(), 66, 0))
        return out.toByteArray()
    }

    /** Thermal sizes print one label per page of the label's size; A4 sizes fill cols x rows per sheet. */
    private fun printOnSystemPrinter(batch: List<Pair<LabelPrintItem, Int>>, size: LabelLayoutCatalog.Size, fields: List<String>, logo: BufferedImage?): String {
        val service = ReceiptPrinter.resolveDefaultPrintService()
            ?: return "Impressora nao configurada. Defina COM/USB da impressora de etiquetas, ou a impressora padrao do sistema."
        // Each item is rendered once. Its copies share the same image.
        val labels = batch.flatMap { (item, qty) ->
            val img = renderLabel(item, size, fields, logo, DOTS_PER_MM)
            List(qty) { img }
        }
        // 72 points per inch over 25.4 mm per inch gives about 2.835 pt per mm.
        val ptPerMm = 72.0 / 25.4
        val sheet = size.group == "a4"
        // Sizes without cols or rows count as 1. Thermal sizes always use one label per page.
        val cols = if (sheet) size.cols ?: 1 else 1
        val perPage = if (sheet) cols * (size.rows ?: 1) else 1
        val pageW = (if (sheet) 210 else size.widthMm) * ptPerMm
        val pageH = (if (sheet) 297 else size.heightMm) * ptPerMm
        // The grid is centred on the sheet.
        val marginX = (pageW - cols * size.widthMm * ptPerMm) / 2
        // perPage / cols is the row count. Three 70 mm columns on A4 leave marginX at 0.
        val marginY = (pageH - (perPage / cols) * size.heightMm * ptPerMm) / 2
        val page = PageFormat().apply {
            paper = Paper().apply {
                setSize(pageW, pageH)
                // The imageable area is the whole page, so label positions are taken from the
                // paper edge.
                setImageableArea(0.0, 0.0, pageW, pageH)
            }
        }
        val job = PrinterJob.getPrinterJob()
        job.printService = service
        job.setPrintable(
            Printable { g, _, pageIndex ->
                val slice = labels.drop(pageIndex * perPage).take(perPage)
                if (slice.isEmpty()) return@Printable Printable.NO_SUCH_PAGE
                slice.forEachIndexed { i, img ->
                    val x = marginX + (i % cols) * size.widthMm * ptPerMm
                    val y = marginY + (i / cols) * size.heightMm * ptPerMm
                    // The dot image is scaled into the label's size in points.
                    g.drawImage(img, x.toInt(), y.toInt(), (size.widthMm * ptPerMm).toInt(), (size.heightMm * ptPerMm).toInt(), null)
                }
                Printable.PAGE_EXISTS
            },
            page,
        )
        // A PrinterException thrown here reaches the caller. The count message is returned only
        // after print() returns.
        job.print()
        return "${labels.size} etiqueta(s) enviada(s) para ${service.name}"
    }

    /**
     * Text fields stack from the top in the order given; the QR code takes a square on the right
     * and the barcode the lower 40%. Lines that no longer fit are left out.
     */
    private fun renderLabel(
        item: LabelPrintItem,
        size: LabelLayoutCatalog.Size,
        fields: List<String>,
        logo: BufferedImage?,
        dotsPerMm: Int,
    ): BufferedImage {
        val w = size.widthMm * dotsPerMm
        val h = size.heightMm * dotsPerMm
        val m = dotsPerMm
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, w, h)
        g.color = Color.BLACK
        val code = item.barcodeValue.trim()
        // For 50 x 30 mm at 8 dots per mm (w 400, h 240, m 8), the QR side is min(224, 133) = 133.
        val qrSide = if ("qrcode" in fields && code.isNotEmpty()) min(h - 2 * m, w / 3) else 0
        // The barcode band is 2/5 of the height: 96 dots when h is 240.
        val barH = if ("barcode" in fields && code.isNotEmpty()) h * 2 / 5 else 0
        // With the 133-dot QR, text may run up to 400 - 8 - 141 = 251.
        val textRight = w - m - if (qrSide > 0) qrSide + m else 0
        // For h 240 the font is 26 px. Very small or large labels are held between 10 and 48 px.
        val fontPx = (h / 9).coerceIn(10, 48)
        var y = m
        if (logo != null) {
            // The logo is two text lines tall. Its width keeps the aspect ratio but never passes
            // the text column.
            val lh = fontPx * 2
            g.drawImage(logo, m, y, min(logo.width * lh / logo.height.coerceAtLeast(1), textRight - m), lh, null)
            y += lh
        }
        for (field in fields) {
            val text = fieldText(field, item) ?: continue
            val bold = field == "name" || field == "price"
            // The price is drawn 1.5 times the base size.
            g.font = Font(Font.SANS_SERIF, if (bold) Font.BOLD else Font.PLAIN, if (field == "price") fontPx * 3 / 2 else fontPx)
            val fm = g.fontMetrics
            // The first field that does not fit stops every later field, even shorter ones.
            if (y + fm.height > h - m - barH) break
            var t = text
            // Text is cut one character at a time. At least one character is always kept, even
            // when it is still too wide.
            while (t.length > 1 && fm.stringWidth(t) > textRight - m) t = t.dropLast(1)
            g.drawString(t, m, y + fm.ascent)
            y += fm.height
        }
        if (qrSide > 0) {
            // If the QR encode fails, the QR is left out and the text is unaffected.
            runCatching { QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, qrSide, qrSide) }
                .getOrNull()?.let { drawMatrix(g, it, w - m - qrSide, m) }
        }
        if (barH > 0) {
            g.font = Font(Font.MONOSPACED, Font.PLAIN, fontPx)
            val fm = g.fontMetrics
            // Code 128 takes only ASCII; a value it refuses leaves just the digits printed below.
            runCatching { Code128Writer().encode(code, BarcodeFormat.CODE_128, w - 2 * m, barH - fm.height - m) }
                .getOrNull()?.let { drawMatrix(g, it, (w - it.width) / 2, h - barH) }
            // The value starts at least one margin from the left, even when wider than the label.
            g.drawString(code, ((w - fm.stringWidth(code)) / 2).coerceAtLeast(m), h - m - fm.descent)
        }
        g.dispose()
        return img
    }

    private fun fieldText(field: String, item: LabelPrintItem): String? {
        val (prefix, value) = when (field) {
            "name" -> "" to item.name
            "company" -> "" to item.company
            "price" -> "" to item.price
            "sku" -> "SKU: " to item.sku
            "gtin" -> "EAN: " to item.gtin
            "unit" -> "Un: " to item.unit
            "lote" -> "Lote: " to item.lote
            "validade" -> "Val: " to item.validade
            "marca" -> "Marca: " to item.marca
            "ncm" -> "NCM: " to item.ncm
            "referencia" -> "Ref: " to item.referencia
            // barcode, qrcode and logo are drawn as images.
            else -> return null
        }
        // A blank value returns null, so neither the line nor its prefix is printed.
        return value.trim().takeIf { it.isNotEmpty() }?.let { prefix + it }
    }

    private fun drawMatrix(g: Graphics2D, matrix: BitMatrix, x0: Int, y0: Int) {
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                // Each module is one dot, drawn at the image's own resolution.
                if (matrix.get(x, y)) g.fillRect(x0 + x, y0 + y, 1, 1)
            }
        }
    }

    /** One bit per dot, rows padded to whole bytes, leftmost dot in the high bit. */
    private fun packBits(img: BufferedImage, blackBit: Boolean): Pair<Int, ByteArray> {
        // For example, 400 dots gives 50 bytes per row. 401 dots gives 51 bytes, with 7 padding
        // dots.
        val widthBytes = (img.width + 7) / 8
        val raster = ByteArray(widthBytes * img.height)
        for (y in 0 until img.height) {
            for (x in 0 until widthBytes * 8) {
                // Padding dots are read as white (-1), so they never print in either encoding.
                val rgb = if (x < img.width) img.getRGB(x, y) else -1
                // Integer luminance weighted 30/59/11. Dots below 145 of 255 count as black.
                val lum = (((rgb shr 16) and 0xff) * 30 + ((rgb shr 8) and 0xff) * 59 + (rgb and 0xff) * 11) / 100
                if ((lum < 145) == blackBit) {
                    val i = y * widthBytes + x / 8
                    // For example, x = 10 goes to byte 1 of the row with mask 0x20.
                    raster[i] = (raster[i].toInt() or (0x80 ushr (x % 8))).toByte()
                }
            }
        }
        return widthBytes to raster
    }

    /**
     * & is replaced first so the entities added after it are not escaped again.
     */
    private fun htmlEscape(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
