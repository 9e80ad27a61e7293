/*
 * Lays out sale receipts (non-fiscal and NFC-e model 65), operational reports and quotations as
 * fixed-width text lines, then sends them to a receipt printer. Each print method builds its
 * lines, turns them into an ESC/POS byte stream with renderEscPos, and tries targets in a fixed
 * order: the COM port (configured, else environment variable), then the USB device path, then a
 * Java print service drawn through ReceiptPagePrintable, and finally returns the text itself when
 * nothing printed. Marker lines inside the list stand for a QR code or a logo; renderEscPos
 * expands them into printer commands, and the plain-text path replaces or keeps them as text.
 * Printer targets and the paper profile live in volatile fields shared by every call, and the
 * profile sets the column count of every layout.
 */
package br.com.torlevel.pdvoffline.hardware

import br.com.torlevel.pdvoffline.fiscal.IbscbsTotais
import br.com.torlevel.pdvoffline.storage.NfceLocalSnapshot
import br.com.torlevel.pdvoffline.storage.OfflineSalePayloadV1
import br.com.torlevel.pdvoffline.ui.PdvConfigSnapshot
import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.print.PageFormat
import java.awt.print.Paper
import java.awt.print.Printable
import java.awt.print.PrinterJob
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.Charset
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.imageio.ImageIO
import javax.print.DocFlavor
import javax.print.PrintService
import javax.print.PrintServiceLookup
import javax.print.SimpleDoc
import javax.print.attribute.HashPrintRequestAttributeSet
import kotlin.math.max
import org.slf4j.LoggerFactory

/**
 * Singleton; the configure* calls set state that every later build and print reads, so they should
 * run before printing.
 */
object ReceiptPrinter {
    private val log = LoggerFactory.getLogger(ReceiptPrinter::class.java)
    /**
     * DateTimeFormatter is immutable, so this one instance is shared by every call, including
     * concurrent ones.
     */
    private val dtFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")
    /**
     * Upper bound in printer dots for the logo raster height; appendEscPosRasterLogo scales the
     * image so its height stays at or below this while keeping the aspect ratio.
     */
    private const val LOGO_MAX_HEIGHT_DOTS = 160

    /**
     * Converts ESC/POS-oriented lines into plain-text lines by dropping logo markers and, when at
     * least one was present, putting a single placeholder line first. For example, a logo file
     * marker followed by a heavy separator becomes the placeholder followed by the separator.
     */
    private fun linesForPlainTextPreview(lines: List<String>): List<String> {
        val hasLogo = lines.any { it.startsWith(LOGO_URL_MARKER_PREFIX) || it.startsWith(LOGO_FILE_MARKER_PREFIX) }
        val filtered = lines.filter { !it.startsWith(LOGO_URL_MARKER_PREFIX) && !it.startsWith(LOGO_FILE_MARKER_PREFIX) }
        return buildList {
            if (hasLogo) {
                add("[Logo da empresa — impressao termica ESC/POS]")
            }
            addAll(filtered)
        }
    }

    /**
     * Each target is volatile, so a value set by configurePrinterTargets is seen by a print call
     * running on another thread. Null means the matching environment variable is consulted
     * instead.
     */
    @Volatile
    private var configuredCom: String? = null

    @Volatile
    private var configuredUsb: String? = null

    @Volatile
    private var configuredDefaultPrinterName: String? = null

    /**
     * Read again on every build and render for column counts, paper width, logo width and QR
     * module size.
     */
    @Volatile
    private var configuredPaperProfile: ReceiptPaperProfile = ReceiptPaperProfile.MM_80

    /**
     * Values that are blank after trimming are stored as null, so the PDV_RECEIPT_PRINTER_COM/USB
     * environment variables take over again in that case.
     */
    fun configurePrinterTargets(com: String?, usb: String?, defaultPrinterName: String?) {
        configuredCom = com?.trim()?.takeIf { it.isNotEmpty() }
        configuredUsb = usb?.trim()?.takeIf { it.isNotEmpty() }
        configuredDefaultPrinterName = defaultPrinterName?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun configurePaperProfile(profile: ReceiptPaperProfile) {
        configuredPaperProfile = profile
    }

    fun currentPaperProfile(): ReceiptPaperProfile = configuredPaperProfile

    /**
     * True when any target could be tried: COM or USB (configured value, else environment
     * variable), a configured printer name, or an OS default print service. An exception during
     * the lookup counts as false. A configured name counts even when no service with that name
     * exists.
     */
    fun isPrinterConfigured(): Boolean =
        !(configuredCom ?: System.getenv("PDV_RECEIPT_PRINTER_COM")?.trim().orEmpty()).isEmpty() ||
            !(configuredUsb ?: System.getenv("PDV_RECEIPT_PRINTER_USB")?.trim().orEmpty()).isEmpty() ||
            !configuredDefaultPrinterName.isNullOrBlank() ||
            runCatching { PrintServiceLookup.lookupDefaultPrintService() != null }.getOrDefault(false)

    /** COM ou USB definidos: a mesma fila de printRawBytes escreve direto no dispositivo. */
    internal fun hasDeviceTarget(): Boolean =
        !(configuredCom ?: System.getenv("PDV_RECEIPT_PRINTER_COM")?.trim().orEmpty()).isEmpty() ||
            !(configuredUsb ?: System.getenv("PDV_RECEIPT_PRINTER_USB")?.trim().orEmpty()).isEmpty()

    /** Mesmo layout do cupom, para preview em texto (sem ESC/POS). */
    fun formatSaleReceiptPreview(
        payload: OfflineSalePayloadV1,
        config: PdvConfigSnapshot,
        mode: ReceiptPrintMode = ReceiptPrintMode.NAO_FISCAL,
        nonFiscalLayout: NonFiscalReceiptLayout = NonFiscalReceiptLayout.DETALHADO,
        nfceSnapshot: NfceLocalSnapshot? = null,
    ): String =
        linesForPlainTextPreview(
            receiptLines(
                payload,
                config,
                mode,
                nonFiscalLayout,
                nfceSnapshot,
                includeLogoInNfce = false,
            ),
        ).joinToString("\n")

    /**
     * Chooses the layout by mode. includeLogoInNfce only affects the fiscal layout, since the
     * non-fiscal layout never emits a logo marker.
     */
    private fun receiptLines(
        payload: OfflineSalePayloadV1,
        config: PdvConfigSnapshot,
        mode: ReceiptPrintMode,
        nonFiscalLayout: NonFiscalReceiptLayout,
        nfceSnapshot: NfceLocalSnapshot?,
        includeLogoInNfce: Boolean,
    ): List<String> =
        when (mode) {
            ReceiptPrintMode.NAO_FISCAL ->
                buildCupomNaoFiscal(payload, config, nonFiscalLayout)
            ReceiptPrintMode.FISCAL_NFCE_M65 ->
                buildCupomFiscalM65(payload, config, nfceSnapshot, includeLogoInNfce)
        }

    /**
     * Builds the receipt and renders ESC/POS once, then tries COM, USB and the default print
     * service, and otherwise logs the text and returns it. Device write errors are not caught here
     * and reach the caller. Print-service errors are caught and lead to the text fallback. The
     * returned string is a status message for the operator.
     */
    fun printSaleReceipt(
        payload: OfflineSalePayloadV1,
        config: PdvConfigSnapshot,
        mode: ReceiptPrintMode = ReceiptPrintMode.NAO_FISCAL,
        nonFiscalLayout: NonFiscalReceiptLayout = NonFiscalReceiptLayout.DETALHADO,
        nfceSnapshot: NfceLocalSnapshot? = null,
        fastProvisional: Boolean = false,
    ): String {
        // The logo is left out only for a fast provisional NFC-e, so that path skips the file or
        // network read that a logo marker triggers during rendering.
        val lines =
            receiptLines(
                payload,
                config,
                mode,
                nonFiscalLayout,
                nfceSnapshot,
                includeLogoInNfce = !(mode == ReceiptPrintMode.FISCAL_NFCE_M65 && fastProvisional),
            )
        // Rendering happens before a target is chosen, so logo markers are loaded and rasterized
        // even when the bytes are not used by the print-service path.
        val data = renderEscPos(lines)
        val com = configuredCom ?: System.getenv("PDV_RECEIPT_PRINTER_COM")?.trim().orEmpty()
        if (com.isNotEmpty()) {
            // Adds the Windows device prefix \\.\ unless it is already there. For example, "COM4"
            // becomes \\.\COM4, while a value that already starts with the prefix is kept.
            val comPort = if (com.startsWith("\\\\.\\")) com else "\\\\.\\" + com
            writeToDevice(comPort, data)
            return "Cupom enviado para $comPort"
        }

        val usb = configuredUsb ?: System.getenv("PDV_RECEIPT_PRINTER_USB")?.trim().orEmpty()
        if (usb.isNotEmpty()) {
            writeToDevice(usb, data)
            return "Cupom enviado para $usb"
        }

        // The print-service path draws text rather than sending ESC/POS bytes, so it uses the text
        // version of the same lines, with logo markers replaced by the placeholder.
        val previewText = linesForPlainTextPreview(lines).joinToString("\n")
        val sentToPrinter = tryPrintOnDefaultPrinter(previewText)
        if (sentToPrinter != null) return sentToPrinter

        log.info("ReceiptPrinter (debug): impressora nao configurada. Cupom:\n$previewText")
        return "Impressora nao configurada.\n\nDefina PDV_RECEIPT_PRINTER_COM (ex.: COM4) ou PDV_RECEIPT_PRINTER_USB para imprimir.\n\n--- CUPOM (texto) ---\n$previewText"
    }

    /** Etiquetas ZPL/EPL ou bytes brutos — mesma fila COM/USB do cupom ESC/POS. */
    fun printRawBytes(bytes: ByteArray, jobName: String): String {
        // Returns early on empty input, before any target is opened.
        if (bytes.isEmpty()) return "Nada para imprimir."
        val com = configuredCom ?: System.getenv("PDV_RECEIPT_PRINTER_COM")?.trim().orEmpty()
        if (com.isNotEmpty()) {
            val comPort = if (com.startsWith("\\\\.\\")) com else "\\\\.\\" + com
            writeToDevice(comPort, bytes)
            return "$jobName enviado para $comPort"
        }
        val usb = configuredUsb ?: System.getenv("PDV_RECEIPT_PRINTER_USB")?.trim().orEmpty()
        if (usb.isNotEmpty()) {
            writeToDevice(usb, bytes)
            return "$jobName enviado para $usb"
        }
        // Same target order as receipts, but the bytes go out untouched, with no ESC/POS init or
        // cut added.
        return tryPrintRawOnDefaultPrinter(bytes, jobName)
            ?: "Impressora nao configurada. Defina COM/USB da impressora de cupom para ZPL/EPL, ou a impressora padrao do Windows."
    }

    /**
     * Returns null when no service resolves or any exception occurs, so printRawBytes falls back
     * to its not-configured message.
     */
    private fun tryPrintRawOnDefaultPrinter(bytes: ByteArray, jobName: String): String? {
        return try {
            val service = resolveDefaultPrintService() ?: return null
            // AUTOSENSE leaves the content type to the service. When the service does not accept
            // it, the bytes are decoded as UTF-8 and drawn as receipt text instead.
            val flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE
            if (service.isDocFlavorSupported(flavor)) {
                val job = service.createPrintJob()
                job.print(SimpleDoc(bytes, flavor, null), HashPrintRequestAttributeSet())
                "$jobName enviado para ${service.name}"
            } else {
                tryPrintOnDefaultPrinter(String(bytes, Charsets.UTF_8))
            }
        } catch (err: Exception) {
            log.warn("Falha ao imprimir bytes crus: {}", err.message)
            null
        }
    }

    /**
     * Builds a report: a centered title cut to the column count, separators, each input line
     * wrapped, the current local time and two blank lines for paper feed. It is then routed like a
     * sale receipt.
     */
    fun printOperationalReceipt(title: String, lines: List<String>): String {
        val maxChars = configuredPaperProfile.commercialColumns
        val separator = "-".repeat(maxChars)
        val buffer = mutableListOf<String>()
        buffer += center(title.take(maxChars), maxChars)
        buffer += separator
        // One input line may become several output lines. An empty input line still yields one
        // empty line, because wrapToWidth never returns an empty list.
        buffer += lines.flatMap { wrapToWidth(it, maxChars) }
        buffer += separator
        buffer += dtFormatter.format(LocalDateTime.now())
        buffer += ""
        buffer += ""

        val data = renderEscPos(buffer)
        val com = configuredCom ?: System.getenv("PDV_RECEIPT_PRINTER_COM")?.trim().orEmpty()
        if (com.isNotEmpty()) {
            val comPort = if (com.startsWith("\\\\.\\")) com else "\\\\.\\" + com
            writeToDevice(comPort, data)
            return "Relatório enviado para $comPort"
        }
        val usb = configuredUsb ?: System.getenv("PDV_RECEIPT_PRINTER_USB")?.trim().orEmpty()
        if (usb.isNotEmpty()) {
            writeToDevice(usb, data)
            return "Relatório enviado para $usb"
        }
        val preview = buffer.joinToString("\n")
        val sentToPrinter = tryPrintOnDefaultPrinter(preview)
        if (sentToPrinter != null) return sentToPrinter
        log.info("ReceiptPrinter (debug-op):\n$preview")
        return "Impressora não configurada.\n\n--- RELATÓRIO (texto) ---\n$preview"
    }

    /**
     * Shared text fallback for every print method. Builds a PrinterJob on the resolved service and
     * returns a status message, or null when there is no service or any exception occurs, so the
     * caller can return the text instead.
     */
    private fun tryPrintOnDefaultPrinter(text: String): String? {
        return try {
            val service = resolveDefaultPrintService() ?: return null
            val printer = PrinterJob.getPrinterJob()
            printer.printService = service
            val customPaper = configuredPaperProfile
            // Services whose names look like virtual or document printers keep their own default
            // page. All others get a page as narrow as the paper profile.
            val pageFormatCopy = if (looksLikeDocumentPrinter(service)) {
                printer.defaultPage()
            } else {
                thermalPageFormat(printer.defaultPage(), customPaper)
            }
            val lines = text.split('\n')
            printer.setPrintable(ReceiptPagePrintable(lines, customPaper), pageFormatCopy)
            printer.print()
            "Cupom ${customPaper.widthMm} mm enviado para impressora padrão: ${service.name}"
        } catch (err: Exception) {
            log.warn("Falha ao imprimir na impressora padrão: {}", err.message)
            null
        }
    }

    /**
     * Draws receipt text lines on a single page, delegating alignment of each line to
     * drawReceiptLine.
     */
    private class ReceiptPagePrintable(
        private val lines: List<String>,
        private val paperProfile: ReceiptPaperProfile,
    ) : Printable {
        /**
         * Everything is drawn on a single page; when the lines do not fit, the text and its line
         * spacing shrink together instead of adding pages.
         */
        override fun print(g: Graphics, pageFormat: PageFormat, pageIndex: Int): Int {
            // Only page 0 exists, which ends the job after one page.
            if (pageIndex != 0) return Printable.NO_SUCH_PAGE
            val g2 = g as Graphics2D
            val pageWidth = pageFormat.imageableWidth
            val pageHeight = pageFormat.imageableHeight
            // A page format with no imageable area produces no page at all.
            if (pageWidth <= 0.0 || pageHeight <= 0.0) return Printable.NO_SUCH_PAGE
            g2.translate(pageFormat.imageableX, pageFormat.imageableY)
            g2.color = Color.WHITE
            g2.fillRect(0, 0, pageWidth.toInt(), pageHeight.toInt())
            g2.color = Color.BLACK
            g2.font = receiptScreenFont(9)
            val fm = g2.getFontMetrics(g2.font)
            // Largura util da linha; a coluna da direita alinha nessa borda.
            val colPx = (pageWidth.toInt() - 4).coerceAtLeast(4)
            // Example: with lineHeight 12, imageable height 300 and 30 lines, usable = 288,
            // natural = 12 × 32 = 384 and scale = 0.75. The two extra lines counted in natural
            // leave room for the top offset.
            val lineHeight = fm.height.toDouble()
            val usable = (pageHeight - lineHeight).coerceAtLeast(lineHeight)
            val natural = lineHeight * (lines.size + 2)
            val scale = if (natural <= usable) 1.0 else usable / natural
            // The column width passed below is divided by the same factor, so right-aligned text
            // still ends at colPx in page units.
            if (scale < 1.0) g2.scale(scale, scale)
            // y is in scaled units: the first baseline sits one line height plus 4 units below the
            // top of the imageable area.
            var y = 4.0 + lineHeight
            for (line in lines) {
                drawReceiptLine(g2, line, 2, y.toInt(), (colPx / scale).toInt(), fm)
                y += lineHeight
            }
            return Printable.PAGE_EXISTS
        }
    }

    /**
     * Case-insensitive substring match of the service name against DOCUMENT_PRINTER_NEEDLES; for
     * example, a name containing "PDF" matches "pdf".
     */
    private fun looksLikeDocumentPrinter(service: PrintService): Boolean {
        val n = service.name.lowercase()
        return DOCUMENT_PRINTER_NEEDLES.any { n.contains(it) }
    }

    /**
     * Pagina na largura fisica da bobina, com margem de 2 mm;
     * altura e a do default da impressora, no minimo 297 mm.
     */
    private fun thermalPageFormat(defaultFormat: PageFormat, profile: ReceiptPaperProfile): PageFormat {
        // Example: a widthMm of 80 gives paperW ≈ 226.8 pt, a margin ≈ 5.67 pt and an imageable
        // width ≈ 215.4 pt. The height is never below ≈ 841.9 pt (297 mm).
        val pointsPerMm = 72.0 / 25.4
        val paperW = profile.widthMm * pointsPerMm
        val marginPt = 2.0 * pointsPerMm
        val defaultH = defaultFormat.paper.height.coerceAtLeast(297.0 * pointsPerMm)
        val paper = Paper().apply {
            setSize(paperW, defaultH)
            // Width and height are kept at 1 pt or more, so even a very narrow profile yields a
            // valid imageable area.
            setImageableArea(
                marginPt,
                marginPt,
                (paperW - 2 * marginPt).coerceAtLeast(1.0),
                (defaultH - 2 * marginPt).coerceAtLeast(1.0),
            )
        }
        return PageFormat().apply {
            orientation = PageFormat.PORTRAIT
            setPaper(paper)
        }
    }

    /**
     * A configured name is matched case-insensitively among all services. When no name is
     * configured or nothing matches, the OS default is returned, which may be null.
     */
    internal fun resolveDefaultPrintService(): PrintService? {
        val preferredName = configuredDefaultPrinterName?.trim().orEmpty()
        if (preferredName.isNotEmpty()) {
            val match = PrintServiceLookup.lookupPrintServices(null, null).firstOrNull {
                it.name.equals(preferredName, ignoreCase = true)
            }
            if (match != null) return match
            // Mantem fallback OS caso o nome configurado não exista mais.
            return PrintServiceLookup.lookupDefaultPrintService()
        }
        return PrintServiceLookup.lookupDefaultPrintService()
    }

    /**
     * Non-fiscal layout at commercialColumns width: header, sale data, items, financial summary,
     * payments, legal footer and three blank feed lines. DETALHADO adds representada,
     * representante, quotation origin and the sale reference, and shows quantity × unit price.
     * COMPACTO shows only the quantity per item.
     */
    private fun buildCupomNaoFiscal(
        payload: OfflineSalePayloadV1,
        config: PdvConfigSnapshot,
        layout: NonFiscalReceiptLayout,
    ): List<String> {
        val maxChars = configuredPaperProfile.commercialColumns
        val lines = mutableListOf<String>()
        val separatorLight = "-".repeat(maxChars)
        val separatorHeavy = "=".repeat(maxChars)

        lines += separatorHeavy
        // A blank company name prints no name line; a long name is wrapped and each piece
        // centered.
        config.companyName.trim().takeIf { it.isNotEmpty() }?.let { name ->
            lines += wrapToWidth(name, maxChars).map { center(it, maxChars) }
        }
        lines += center("CUPOM NÃO FISCAL", maxChars)
        lines += center("PDV OFFLINE", maxChars)
        lines += separatorHeavy
        lines += wrapToWidth("Data/Hora: ${formatCreatedAt(payload)}", maxChars)
        // A sequence of zero or less is treated as absent.
        if (payload.offlineSaleSequence > 0) {
            lines += wrapToWidth("Venda Offline #${payload.offlineSaleSequence}", maxChars)
        }
        lines += wrapToWidth("Data venda: ${formatSaleDatePt(payload.saleDate)}", maxChars)
        lines += wrapToWidth("Cliente: ${customerLabel(payload, config)}", maxChars)
        sellerLabel(payload, config)?.let { lines += wrapToWidth("Vendedor: $it", maxChars) }
        warehouseLabel(payload, config)?.let { lines += wrapToWidth("Depósito: $it", maxChars) }
        if (layout == NonFiscalReceiptLayout.DETALHADO) {
            representadaLabel(payload, config)?.let { lines += wrapToWidth("Representada: $it", maxChars) }
            representanteLabel(payload, config)?.let { lines += wrapToWidth("Representante: $it", maxChars) }
            // Placeholder ids such as "self" or "0" are not printed as the origin.
            payload.sourceQuotationId?.trim()?.takeIf { it.isNotEmpty() && !isTechnicalId(it) }?.let {
                lines += wrapToWidth("Origem orçamento: $it", maxChars)
            }
        }
        lines += separatorLight

        lines += center(if (layout == NonFiscalReceiptLayout.COMPACTO) "ITENS (RESUMO)" else "ITENS", maxChars)
        // Quantity, price and subtotal that fail to parse count as 0.0, so a malformed item shows
        // zeros instead of failing the receipt.
        payload.items.forEachIndexed { index, item ->
            val qty = item.quantity.toDoubleOrNull() ?: 0.0
            val unit = item.unitPrice.toDoubleOrNull() ?: 0.0
            val subtotal = item.subtotal.toDoubleOrNull() ?: 0.0
            lines += wrapToWidth("${index + 1}. ${item.description}", maxChars)
            val leftDetail =
                if (layout == NonFiscalReceiptLayout.COMPACTO) {
                    "Qtd ${formatQty(qty)}"
                } else {
                    "${formatQty(qty)} x ${formatMoney(unit)}"
                }
            // The stored item subtotal is printed as is, not recomputed from quantity × unit
            // price.
            lines += twoColumns(leftDetail, formatMoney(subtotal), maxChars)
        }
        lines += separatorLight

        val discount = payload.discount.toDoubleOrNull() ?: 0.0
        val addition = payload.addition.toDoubleOrNull() ?: 0.0
        val subtotalItems = payload.items.sumOf { it.subtotal.toDoubleOrNull() ?: 0.0 }
        // Example: items summing 100.00 with discount 5.00 and addition 2.00 give 97.00. Values
        // are doubles, and any parse failure counts as zero.
        val totalFinal = subtotalItems - discount + addition
        lines += center("RESUMO FINANCEIRO", maxChars)
        lines += twoColumns("Subtotal itens:", formatMoney(subtotalItems), maxChars)
        // Discount and addition lines appear only when positive; a negative value still changes
        // the total but gets no line.
        if (discount > 0) lines += twoColumns("Desconto:", formatMoney(discount), maxChars)
        if (addition > 0) lines += twoColumns("Acréscimo:", formatMoney(addition), maxChars)
        lines += separatorLight
        lines += twoColumns("TOTAL FINAL", formatMoney(totalFinal), maxChars)
        lines += separatorLight

        lines += center("PAGAMENTOS", maxChars)
        var totalPago = 0.0
        payload.payments.forEach { pay ->
            totalPago += pay.amount.toDoubleOrNull() ?: 0.0
            // Installments are shown only when above 1, so 3 adds " 3x", while null or 1 adds
            // nothing.
            val installments = pay.installments?.takeIf { it > 1 }?.let { " ${it}x" }.orEmpty()
            val label = paymentMethodLabelPt(pay.method, config) + installments
            lines += twoColumns(label, formatMoney(pay.amount.toDoubleOrNull() ?: 0.0), maxChars)
        }
        // Example: paying 100.00 against 97.00 gives diff 3.00, printed as expected change. Paying
        // 90.00 gives -7.00, printed as 7,00 still to receive. Any gap within one cent prints a
        // zero difference.
        val diff = totalPago - totalFinal
        lines += separatorLight
        lines += twoColumns("Total pago:", formatMoney(totalPago), maxChars)
        when {
            kotlin.math.abs(diff) <= 0.01 -> lines += twoColumns("Diferença:", formatMoney(0.0), maxChars)
            diff > 0.01 -> lines += twoColumns("Troco previsto:", formatMoney(diff), maxChars)
            else -> lines += twoColumns("Falta receber:", formatMoney(-diff), maxChars)
        }

        lines += separatorHeavy
        lines += wrapToWidth(
            "Comprovante não fiscal. Documento fiscal (NFC-e modelo 65) será processado no ERP após sincronização.",
            maxChars,
        )
        lines += wrapToWidth("Não é válido como documento fiscal.", maxChars).map { center(it, maxChars) }
        lines += separatorLight
        lines += center("Obrigado pela preferência!", maxChars)
        // The reference line needs the DETALHADO layout and a non-blank offline sale id.
        if (layout == NonFiscalReceiptLayout.DETALHADO && payload.offlineSaleId.isNotBlank()) {
            lines += separatorLight
            lines += wrapToWidth("Ref. ${payload.offlineSaleId.trim()}", maxChars).map { center(it, maxChars) }
        }
        lines += ""
        lines += ""
        lines += ""
        return lines
    }

    /**
     * Treats null or blank input, "self" in any case, "0" and the literal text "null" as
     * placeholders that mean no real id.
     */
    private fun isTechnicalId(value: String?): Boolean {
        val v = value?.trim().orEmpty()
        if (v.isEmpty()) return true
        return v.equals("self", true) || v == "0" || v == "null"
    }

    /**
     * Falls back to the payload's walk-in label when there is no real id, no matching customer, or
     * the match has a blank label.
     */
    private fun customerLabel(payload: OfflineSalePayloadV1, config: PdvConfigSnapshot): String {
        val customerId = payload.customerId?.trim().orEmpty()
        if (customerId.isEmpty() || isTechnicalId(customerId)) return payload.walkInLabel
        return config.customers.firstOrNull { it.id == customerId }?.label?.trim()?.takeIf { it.isNotEmpty() }
            ?: payload.walkInLabel
    }

    /**
     * Takes the seller id from the payload, else the operator id. A label from the seller list
     * wins. The operator name is used only when the resolved id is the operator's own id. Returns
     * null when neither id is real or nothing yields a label.
     */
    internal fun sellerLabel(payload: OfflineSalePayloadV1, config: PdvConfigSnapshot): String? {
        val sellerId = payload.sellerId?.trim()
        val resolvedId =
            when {
                !isTechnicalId(sellerId) -> sellerId.orEmpty()
                !isTechnicalId(config.operatorUserId) -> config.operatorUserId.trim()
                else -> return null
            }
        return config.sellers.firstOrNull { it.id == resolvedId }?.label?.trim()?.takeIf { it.isNotEmpty() }
            ?: config.operatorUserName.trim().takeIf { resolvedId == config.operatorUserId.trim() && it.isNotEmpty() }
    }

    /**
     * A blank warehouse id prints nothing. An unknown id, or a match with a blank label, prints
     * the raw id.
     */
    private fun warehouseLabel(payload: OfflineSalePayloadV1, config: PdvConfigSnapshot): String? {
        val warehouseId = payload.warehouseId.trim()
        if (warehouseId.isEmpty()) return null
        return config.warehouses.firstOrNull { it.id == warehouseId }?.label?.trim()?.takeIf { it.isNotEmpty() }
            ?: warehouseId
    }

    /**
     * Returns null for placeholder ids, ids not in the config, the company-fallback option, or a
     * label that is itself a placeholder.
     */
    private fun representadaLabel(payload: OfflineSalePayloadV1, config: PdvConfigSnapshot): String? {
        val id = payload.representadaId?.trim().orEmpty()
        if (isTechnicalId(id)) return null
        val option =
            config.representadas.firstOrNull { it.id == id }
                ?: return null
        if (option.isCompanyFallback) return null
        val label = option.displayLabel().trim()
        return label.takeIf { it.isNotEmpty() && !isTechnicalId(it) }
    }

    private fun representanteLabel(payload: OfflineSalePayloadV1, config: PdvConfigSnapshot): String? {
        val id = payload.representanteId?.trim().orEmpty()
        if (isTechnicalId(id)) return null
        return config.representantes.firstOrNull { it.id == id }?.label?.trim()?.takeIf { it.isNotEmpty() && !isTechnicalId(it) }
    }

    /**
     * A value that starts with year-month-day digits is rewritten as day/month/year, ignoring
     * anything after that prefix. Any other value is printed trimmed, as given.
     */
    private fun formatSaleDatePt(raw: String): String {
        val s = raw.trim()
        val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(s) ?: return s
        return "${m.groupValues[3]}/${m.groupValues[2]}/${m.groupValues[1]}"
    }

    /**
     * NFC-e layout at nfceColumns width. A snapshot counts as authorized only when hasChave() is
     * true; then number, series, access key, protocol, an optional QR code and an optional PDF
     * link are printed. Otherwise a provisional pre-receipt shows a placeholder number and a
     * reserved-QR note. Logo and QR appear as marker lines that renderEscPos expands.
     */
    private fun buildCupomFiscalM65(
        payload: OfflineSalePayloadV1,
        config: PdvConfigSnapshot,
        nfceSnapshot: NfceLocalSnapshot? = null,
        includeLogo: Boolean = true,
    ): List<String> {
        val w = configuredPaperProfile.nfceColumns
        val lines = mutableListOf<String>()
        val sepHeavy = "=".repeat(w)
        val sepLight = "-".repeat(w)
        val authorized = nfceSnapshot?.takeIf { it.hasChave() }

        // The PDV_RECEIPT_LOGO_PATH file wins. The configured URL is used only when that variable
        // is missing or blank, because the let block yields Unit and so never reaches the run
        // branch.
        if (includeLogo) {
            System.getenv("PDV_RECEIPT_LOGO_PATH")?.trim()?.takeIf { it.isNotEmpty() }?.let {
                lines += "$LOGO_FILE_MARKER_PREFIX$it"
            } ?: run {
                val logoUrl = config.companyLogoPrintUrl.trim()
                if (logoUrl.isNotEmpty()) {
                    lines += "$LOGO_URL_MARKER_PREFIX$logoUrl"
                }
            }
        }

        lines += sepHeavy
        lines += center(if (authorized != null) "DANFE NFC-e" else "PRE-CUPOM NFC-e", w)
        lines += center("NFC-E", w)
        lines += if (authorized != null) {
            center("DOCUMENTO AUXILIAR DA NFC-E (MODELO 65)", w)
        } else {
            center("SEM AUTORIZACAO SEFAZ - NAO E DANFE", w)
        }
        lines +=
            if (authorized != null) {
                center("Identificacao oficial NFC-e 65", w)
            } else {
                center("Use somente como controle ate sincronizar", w)
            }
        if (authorized != null) {
            lines += center("NFC-e AUTORIZADA (SEFAZ)", w)
            lines += center("Dados espelhados do ERP apos emissao na SEFAZ", w)
            lines += sepLight
            val num = authorized.numero.ifBlank { "—" }
            val ser = authorized.serie.ifBlank { "—" }
            lines += wrapToWidth("NFC-e No $num · Serie $ser", w)
            if (authorized.nfceId > 0) {
                lines += wrapToWidth("ID fiscal (ERP): ${authorized.nfceId}", w)
            }
        } else {
            lines += center("Documento fiscal ainda nao autorizado", w)
            lines += center("MODELO 65 (provisorio offline)", w)
            lines += sepLight
            lines += center("NFC-e No 000.000.000 (provisorio offline)", w)
            config.nfceSerie?.let { lines += center("Serie: $it", w) }
        }
        // The test-environment warning prints when nfceAmbiente is "homologacao" in any case, or
        // otherwise when nfceTpAmb is 2; both branches add the same line.
        if (!config.nfceAmbiente.equals("homologacao", true) && config.nfceTpAmb == 2) {
            lines += center("SEFAZ: HOMOLOGACAO (sem valor fiscal)", w)
        } else if (config.nfceAmbiente.equals("homologacao", true)) {
            lines += center("SEFAZ: HOMOLOGACAO (sem valor fiscal)", w)
        }
        lines += sepLight

        lines += "EMITENTE"
        lines += wrapToWidth(config.companyName.ifBlank { "Emitente conforme ERP" }, w)
        lines += sepLight
        lines += "IDENTIFICACAO DA VENDA (OFFLINE)"
        lines += wrapToWidth("Data emissao: ${formatCreatedAt(payload)}", w)
        if (payload.offlineSaleSequence > 0) {
            lines += wrapToWidth("Controle PDV offline / COO: ${payload.offlineSaleSequence}", w)
        }
        lines += wrapToWidth("ID evento (fila sync): ${payload.offlineSaleId}", w)
        sellerLabel(payload, config)?.let { lines += wrapToWidth("Vendedor: $it", w) }
        lines += sepLight

        lines += "DESTINATARIO"
        lines += wrapToWidth(
            "Documento emitido em contingencia / PDV offline; identificacao do consumidor conforme cadastro no ERP na importacao.",
            w,
        )
        lines += sepLight

        lines += "DETALHE DE PRODUTOS E SERVICOS"
        payload.items.forEach { item ->
            val cod = item.productId.take(6)
            // The code column printed before the description is the first six characters of the
            // product id.
            val vl = item.subtotal.toDoubleOrNull() ?: 0.0
            val qty = item.quantity.toDoubleOrNull() ?: 0.0
            lines += wrapToWidth("$cod ${item.description}", w)
            lines += twoColumns("Qtd ${formatQty(qty)}", formatMoney(vl), w)
        }
        lines += sepLight

        val discount = payload.discount.toDoubleOrNull() ?: 0.0
        val addition = payload.addition.toDoubleOrNull() ?: 0.0
        val subtotalItems = payload.items.sumOf { it.subtotal.toDoubleOrNull() ?: 0.0 }
        // Same total formula as the non-fiscal layout: the sum of item subtotals, minus discount,
        // plus addition.
        val totalFinal = subtotalItems - discount + addition
        lines += twoColumns(if (authorized != null) "TOTAL NFC-e:" else "TOTAL NFC-e (prov.):", formatMoney(totalFinal), w)
        if (discount > 0) {
            lines += twoColumns("Desconto:", formatMoney(discount), w)
        }
        if (addition > 0) {
            lines += twoColumns("Acrescimo:", formatMoney(addition), w)
        }
        lines += sepLight

        lines += ibscbsLines(authorized, w, sepLight)

        lines += "FORMA DE PAGAMENTO"
        payload.payments.forEach { pay ->
            val inst = pay.installments?.takeIf { it > 1 }?.let { " ${it}x" }.orEmpty()
            // The payment method is printed as its raw value uppercased, without the label lookup
            // the non-fiscal layout uses.
            val label = pay.method.uppercase() + inst
            lines += twoColumns(label, formatMoney(pay.amount.toDoubleOrNull() ?: 0.0), w)
        }
        lines += sepLight

        if (authorized != null) {
            lines += "CHAVE DE ACESSO (44 digitos)"
            // Groups the key in fours separated by spaces; a 44-digit key becomes 11 groups and 54
            // characters, which are then wrapped to the column count.
            val chFmt = authorized.chaveAcesso.chunked(4).joinToString(" ")
            lines += wrapToWidth(chFmt, w)
            lines += sepLight
            lines += "PROTOCOLO DE AUTORIZACAO"
            lines += wrapToWidth(authorized.protocolo.ifBlank { "—" }, w)
            if (authorized.qrcodeUrl.isNotBlank()) {
                lines += sepLight
                lines += "QR CODE NFC-e (consulta)"
                // renderEscPos replaces this marker line with an ESC/POS QR code; the URL is also
                // printed as text below it.
                lines += "$QR_MARKER_PREFIX${authorized.qrcodeUrl}"
                lines += "Chave/URL de consulta:"
                lines += wrapToWidth(authorized.qrcodeUrl, w)
            }
            if (authorized.danfcePdfUrl.isNotBlank()) {
                lines += sepLight
                lines += wrapToWidth("DANFE PDF (ERP) — opcional / complementar", w)
                lines += wrapToWidth(authorized.danfcePdfUrl, w)
                lines += wrapToWidth(
                    "Cupom acima: documento auxiliar em papel (${configuredPaperProfile.widthMm} mm). O PDF e gerado no servidor; use para arquivo ou segunda via digital.",
                    w,
                )
            }
        } else {
            lines += wrapToWidth("DADOS FISCAIS (APOS SINCRONIZACAO)", w)
            lines += wrapToWidth(
                "Chave de acesso (44 digitos), QR Code e autorizacao SEFAZ serao impressos apenas apos emissao pelo ERP/Fiscal2026 ou por emissor local homologado com certificado, CSC e numeracao.",
                w,
            )
            lines += wrapToWidth("[ QR Code reservado para emissao autorizada ]", w).map { center(it, w) }
        }

        lines += sepHeavy
        lines += wrapToWidth(
            if (authorized != null) {
                "Consulta de autenticidade: portal nacional da NF-e / app NFC-e (dados acima)."
            } else {
                "Consulta de autenticidade: portal nacional ou app NFC-e apos emissao definitiva."
            },
            w,
        )
        lines += ""
        lines += ""
        lines += ""
        return lines
    }

    /**
     * Returns an empty list, without even the separator, when IbscbsTotais.fromCompact yields
     * null, so the whole section disappears.
     */
    internal fun ibscbsLines(snap: NfceLocalSnapshot?, w: Int, sep: String): List<String> {
        val tot = IbscbsTotais.fromCompact(snap?.ibscbsTotais) ?: return emptyList()
        return buildList {
            add("TRIBUTOS IBS/CBS (LC 214/2025)")
            add(twoColumns("IBS UF:", formatMoney(tot.ibsUf), w))
            add(twoColumns("IBS Municipal:", formatMoney(tot.ibsMun), w))
            add(twoColumns("CBS:", formatMoney(tot.cbs), w))
            add(sep)
        }
    }

    /**
     * Parses an ISO-8601 instant and shows it in the system time zone. Any value Instant.parse
     * rejects is shown as its first 19 characters.
     */
    private fun formatCreatedAt(payload: OfflineSalePayloadV1): String =
        try {
            dtFormatter.format(Instant.parse(payload.createdAt).atZone(ZoneId.systemDefault()))
        } catch (_: Exception) {
            payload.createdAt.take(19)
        }

    /**
     * Greedy word wrap on runs of whitespace. Example with maxChars 10: "abcdefghijklmnop xy"
     * gives "abcdefghij", then "klmnop xy". A too-long word is cut into full-width chunks, and its
     * remainder starts the next line. Blank input returns one empty string.
     */
    private fun wrapToWidth(text: String, maxChars: Int): List<String> {
        val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val result = mutableListOf<String>()
        var current = StringBuilder()
        for (word in words) {
            if (word.length > maxChars) {
                flushCurrent(current, result)
                var rest = word
                while (rest.length > maxChars) {
                    result += rest.take(maxChars)
                    rest = rest.drop(maxChars)
                }
                // The remainder stays in the buffer so that following words can join it on the
                // same line.
                current.append(rest)
                continue
            }
            if (current.isEmpty()) {
                current.append(word)
            } else if (current.length + 1 + word.length <= maxChars) {
                current.append(' ').append(word)
            } else {
                flushCurrent(current, result)
                current.append(word)
            }
        }
        flushCurrent(current, result)
        if (result.isEmpty()) result += ""
        return result
    }

    /**
     * Moves the buffered text to out and clears the buffer; an empty buffer adds nothing.
     */
    private fun flushCurrent(current: StringBuilder, out: MutableList<String>) {
        if (current.isNotEmpty()) {
            out += current.toString()
            current.setLength(0)
        }
    }

    /**
     * Two decimals with a comma and no thousands grouping, so 1234.5 becomes "R$ 1234,50".
     * Locale.US fixes the decimal dot before it is replaced.
     */
    internal fun formatMoney(value: Double): String =
        "R$ ${"%.2f".format(Locale.US, value).replace('.', ',')}"

    /**
     * Values within 0.0005 of an integer print as whole numbers (2.0 → "2"). Others keep up to
     * three decimals with trailing zeros removed (2.25 → "2,250" → "2,25").
     */
    private fun formatQty(value: Double): String =
        if (kotlin.math.abs(value - kotlin.math.round(value)) < 0.0005) {
            kotlin.math.round(value).toLong().toString()
        } else {
            String.format(Locale.US, "%.3f", value).replace('.', ',').trimEnd('0').trimEnd(',')
        }

    /**
     * The right text has priority and is cut to the width; the left text is cut so at least one
     * space separates the two. Example at width 20 with "Subtotal itens:" and "R$ 12,50": budget
     * 11, the left becomes "Subtotal it" padded to 12, and the line totals 20. When the right text
     * fills the width, it is returned alone.
     */
    private fun twoColumns(left: String, right: String, maxChars: Int): String {
        val r = right.take(maxChars)
        val budget = (maxChars - r.length - 1).coerceAtLeast(0)
        if (budget == 0) {
            return r.padStart(maxChars)
        }
        val safeLeft = left.take(budget).padEnd(maxChars - r.length)
        return "$safeLeft$r"
    }

    /**
     * With an odd gap, the extra space goes to the right: "ABC" at width 8 gets 2 spaces before
     * and 3 after. Text at or over the width is cut to the width.
     */
    private fun center(text: String, width: Int): String {
        if (text.length >= width) return text.take(width)
        val left = (width - text.length) / 2
        val right = width - text.length - left
        return " ".repeat(left) + text + " ".repeat(right)
    }

    /**
     * Looks up a configured label by the exact key, then by the lowercase key, and uppercases the
     * match. Otherwise it uses built-in Portuguese names for known codes, and otherwise the code
     * itself uppercased.
     */
    private fun paymentMethodLabelPt(method: String, config: PdvConfigSnapshot): String {
        val key = method.trim()
        config.paymentMethodLabels[key]?.trim()?.takeIf { it.isNotEmpty() }?.let { return it.uppercase() }
        config.paymentMethodLabels[key.lowercase()]?.trim()?.takeIf { it.isNotEmpty() }?.let { return it.uppercase() }
        return when (key.lowercase()) {
            "cash", "dinheiro" -> "DINHEIRO"
            "pix" -> "PIX"
            "debit_card", "debito", "débito" -> "CARTÃO DÉBITO"
            "credit_card", "credito", "crédito" -> "CARTÃO CRÉDITO"
            "other" -> "OUTROS"
            else -> key.uppercase()
        }
    }

    /**
     * Input for a quotation; createdAt defaults to the moment the object is constructed.
     */
    data class QuotationPrintData(
        val companyName: String = "",
        val number: String? = null,
        val createdAt: Instant = Instant.now(),
        val customerName: String? = null,
        val sellerName: String? = null,
        val items: List<QuotationPrintItem>,
        val discount: BigDecimal = BigDecimal.ZERO,
        val note: String? = null,
        val validity: String? = null,
    )

    data class QuotationPrintItem(
        val description: String,
        val quantity: BigDecimal,
        val unitPrice: BigDecimal,
    ) {
        /**
         * Unrounded product; rounding to cents happens in buildQuotationLines.
         */
        val total: BigDecimal get() = unitPrice.multiply(quantity)
    }

    /**
     * Keeps money in BigDecimal and converts to Double only for formatting.
     */
    internal fun buildQuotationLines(data: QuotationPrintData, maxChars: Int): List<String> {
        val separatorLight = "-".repeat(maxChars)
        val separatorHeavy = "=".repeat(maxChars)
        val lines = mutableListOf<String>()
        lines += separatorHeavy
        data.companyName.trim().takeIf { it.isNotEmpty() }?.let { name ->
            lines += wrapToWidth(name, maxChars).map { center(it, maxChars) }
        }
        lines += center("ORÇAMENTO", maxChars)
        lines += center("SEM VALOR FISCAL", maxChars)
        lines += separatorHeavy
        data.number?.trim()?.takeIf { it.isNotEmpty() }?.let { number ->
            lines += wrapToWidth("Orçamento nº $number", maxChars)
        }
        val dt =
            LocalDateTime.ofInstant(data.createdAt, ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
        lines += wrapToWidth("Data: $dt", maxChars)
        lines += wrapToWidth("Cliente: ${data.customerName?.trim()?.takeIf { it.isNotEmpty() } ?: "Cliente balcão"}", maxChars)
        data.sellerName?.trim()?.takeIf { it.isNotEmpty() }?.let { seller ->
            lines += wrapToWidth("Vendedor: $seller", maxChars)
        }
        data.validity?.trim()?.takeIf { it.isNotEmpty() }?.let { validity ->
            lines += wrapToWidth("Validade: $validity", maxChars)
        }
        lines += separatorLight
        var subtotal = BigDecimal.ZERO
        data.items.forEachIndexed { index, item ->
            val lineTotal = item.total.setScale(2, RoundingMode.HALF_UP)
            subtotal = subtotal.add(lineTotal)
            val desc = item.description.trim().ifEmpty { "Item" }
            lines += wrapToWidth("${index + 1}. $desc", maxChars)
            // The two leading spaces keep this detail line from matching TWO_COL_LINE, so the
            // print-service path centers it as one string.
            lines +=
                twoColumns(
                    "  ${formatQty(item.quantity.toDouble())} x ${formatMoney(item.unitPrice.toDouble())}",
                    formatMoney(lineTotal.toDouble()),
                    maxChars,
                )
        }
        lines += separatorLight
        // A negative discount is clamped to zero. The Subtotal and Desconto lines appear only when
        // the discount is positive.
        val discount = data.discount.max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        if (discount.signum() > 0) {
            lines += twoColumns("Subtotal", formatMoney(subtotal.toDouble()), maxChars)
            lines += twoColumns("Desconto", "-${formatMoney(discount.toDouble())}", maxChars)
        }
        // The total never goes below zero; for example, a subtotal of 10.00 with a discount of
        // 15.00 prints 0,00.
        val total = subtotal.subtract(discount).max(BigDecimal.ZERO)
        lines += twoColumns("TOTAL", formatMoney(total.toDouble()), maxChars)
        data.note?.trim()?.takeIf { it.isNotEmpty() }?.let { note ->
            lines += separatorLight
            lines += wrapToWidth("Obs: $note", maxChars)
        }
        lines += separatorLight
        lines += wrapToWidth("Documento sem valor fiscal. Não comprova pagamento nem reserva de estoque.", maxChars)
        lines += ""
        lines += ""
        return lines
    }

    /**
     * Uses the same builder and commercial column count as printQuotationReceipt.
     */
    fun formatQuotationPreview(data: QuotationPrintData): String =
        buildQuotationLines(data, configuredPaperProfile.commercialColumns).joinToString("\n")

    /**
     * Same target order and error behaviour as printSaleReceipt.
     */
    fun printQuotationReceipt(data: QuotationPrintData): String {
        val maxChars = configuredPaperProfile.commercialColumns
        val buffer = buildQuotationLines(data, maxChars)
        val bytes = renderEscPos(buffer)
        val com = configuredCom ?: System.getenv("PDV_RECEIPT_PRINTER_COM")?.trim().orEmpty()
        if (com.isNotEmpty()) {
            val comPort = if (com.startsWith("\\\\.\\")) com else "\\\\.\\" + com
            writeToDevice(comPort, bytes)
            return "Orçamento enviado para $comPort"
        }
        val usb = configuredUsb ?: System.getenv("PDV_RECEIPT_PRINTER_USB")?.trim().orEmpty()
        if (usb.isNotEmpty()) {
            writeToDevice(usb, bytes)
            return "Orçamento enviado para $usb"
        }
        val preview = buffer.joinToString("\n")
        val sent = tryPrintOnDefaultPrinter(preview)
        if (sent != null) return sent
        log.info("ReceiptPrinter (orçamento): impressora nao configurada.\n$preview")
        return "Impressora nao configurada.\n\nDefina a impressora em Configurações ou PDV_RECEIPT_PRINTER_COM / PDV_RECEIPT_PRINTER_USB.\n\n--- ORÇAMENTO (texto) ---\n$preview"
    }

    /**
     * Reads the logo from a local file or over HTTP. Returns null for a missing file, an image
     * format ImageIO cannot read, or any exception, so rendering simply omits the logo.
     */
    internal fun readLogoImage(source: String, fromFile: Boolean): BufferedImage? =
        try {
            if (fromFile) {
                val f = File(source)
                if (!f.isFile) null else ImageIO.read(f)
            } else {
                val url = URI.create(source.trim()).toURL()
                // A URL whose connection is not an HttpURLConnection throws at this cast and ends
                // in the null branch.
                val conn = url.openConnection() as HttpURLConnection
                // Connect and read limits of 5 s and 12 s bound how long a print can wait on the
                // logo.
                conn.connectTimeout = 5000
                conn.readTimeout = 12000
                conn.instanceFollowRedirects = true
                conn.setRequestProperty("User-Agent", "ReceiptLogoFetcher/1")
                conn.connect()
                conn.inputStream.use { ImageIO.read(it) }
            }
        } catch (err: Exception) {
            log.warn("ReceiptPrinter: nao foi possivel carregar a logo: {}", err.message)
            null
        }

    /**
     * Weighted gray level from 0 to 255 taken from packed RGB; the integer weights add up to 100.
     */
    private fun luminance(rgb: Int): Int {
        val r = (rgb shr 16) and 0xff
        val g = (rgb shr 8) and 0xff
        val b = rgb and 0xff
        return (r * 30 + g * 59 + b * 11) / 100
    }

    private fun appendEscPosRasterLogo(out: ByteArrayOutputStream, src: BufferedImage) {
        // Reduz a logo para a largura maxima do perfil e LOGO_MAX_HEIGHT_DOTS de altura
        // e imprime centralizada como raster monocromatico (GS v 0).
        val iw0 = src.width.coerceAtLeast(1)
        val ih0 = src.height.coerceAtLeast(1)
        val maxW = configuredPaperProfile.logoMaxWidthDots
        // Example: a 600×300 source with a logoMaxWidthDots of 512 gets scale min(0.853, 0.533,
        // 1.0) = 0.533, giving 320×160 dots. The 1.0 term keeps small logos from being enlarged.
        val scale =
            minOf(
                maxW.toDouble() / iw0,
                LOGO_MAX_HEIGHT_DOTS.toDouble() / ih0,
                1.0,
            )
        val iw = max(1, (iw0 * scale).toInt())
        val ih = max(1, (ih0 * scale).toInt())
        val resized = BufferedImage(iw, ih, BufferedImage.TYPE_INT_RGB)
        val g2 = resized.createGraphics()
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        // Filling with white first makes transparent parts of the logo print as blank paper.
        g2.color = Color.WHITE
        g2.fillRect(0, 0, iw, ih)
        g2.drawImage(src, 0, 0, iw, ih, null)
        g2.dispose()
        // Each row is padded to whole bytes: 320 dots give 40 bytes per row, and 321 dots would
        // give 41.
        val widthBytes = (iw + 7) / 8
        val raster = ByteArray(widthBytes * ih)
        var p = 0
        for (y in 0 until ih) {
            for (xByte in 0 until widthBytes) {
                var bits = 0
                for (bit in 0 until 8) {
                    val x = xByte * 8 + bit
                    // Padding pixels past the image width stay white. A pixel prints black when
                    // its gray level is below 145.
                    val black =
                        x < iw &&
                            luminance(resized.getRGB(x, y)) < 145
                    if (black) {
                        // The most significant bit is the leftmost pixel of the byte.
                        bits = bits or (0x80 ushr bit)
                    }
                }
                raster[p++] = bits.toByte()
            }
        }
        out.write(byteArrayOf(ESC, 'a'.code.toByte(), 1))
        out.write(byteArrayOf(GS, 'v'.code.toByte(), '0'.code.toByte(), 0))
        // Width in bytes and height in dots, each as a little-endian pair; 40 and 160 become 40,
        // 0, 160, 0.
        out.write(
            byteArrayOf(
                (widthBytes and 0xff).toByte(),
                (widthBytes shr 8 and 0xff).toByte(),
                (ih and 0xff).toByte(),
                (ih shr 8 and 0xff).toByte(),
            ),
        )
        out.write(raster)
        out.write(byteArrayOf(LF, LF))
        // Restores left alignment so that later text lines are not centered.
        out.write(byteArrayOf(ESC, 'a'.code.toByte(), 0))
    }

    /**
     * Initializes the printer (ESC @), selects the code page, then writes each line: QR and logo
     * markers become printer commands, and every other line becomes CP1252 text plus a line feed.
     * Characters CP1252 cannot encode are replaced by the encoder. The stream ends with a cut
     * command.
     */
    private fun renderEscPos(lines: List<String>): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(ESC, '@'.code.toByte()))
        // Tabela de caracteres CP1252 (ESC t 16), a mesma codificacao usada no texto abaixo.
        out.write(byteArrayOf(ESC, 't'.code.toByte(), 16.toByte()))
        val textCs = Charset.forName("windows-1252")
        lines.forEach { line ->
            when {
                line.startsWith(QR_MARKER_PREFIX) -> {
                    val payload = line.removePrefix(QR_MARKER_PREFIX).trim()
                    // A blank QR payload writes nothing, not even a line feed.
                    if (payload.isNotEmpty()) {
                        appendEscPosQrCode(out, payload)
                        out.write(byteArrayOf(LF))
                    }
                }
                line.startsWith(LOGO_FILE_MARKER_PREFIX) -> {
                    val path = line.removePrefix(LOGO_FILE_MARKER_PREFIX).trim()
                    // The logo is loaded during rendering; when loading fails it is left out, and
                    // only readLogoImage's warning is logged.
                    readLogoImage(path, fromFile = true)?.let { appendEscPosRasterLogo(out, it) }
                }
                line.startsWith(LOGO_URL_MARKER_PREFIX) -> {
                    val url = line.removePrefix(LOGO_URL_MARKER_PREFIX).trim()
                    readLogoImage(url, fromFile = false)?.let { appendEscPosRasterLogo(out, it) }
                }
                else -> {
                    out.write(line.toByteArray(textCs))
                    out.write(byteArrayOf(LF))
                }
            }
        }
        // The GS V cut in the form that takes a feed amount, here 0.
        out.write(byteArrayOf(GS, 'V'.code.toByte(), 66, 0))
        return out.toByteArray()
    }

    /**
     * Sends the GS ( k QR sequence in order: model, module size from the profile, error
     * correction, store the data, then print the stored symbol.
     */
    private fun appendEscPosQrCode(out: ByteArrayOutputStream, data: String) {
        // ISO-8859-1 gives one byte per character, and characters outside that set are replaced by
        // the encoder.
        val bytes = data.toByteArray(Charsets.ISO_8859_1)
        // The stored length counts the data plus the three bytes '1', 'P' and 48 that follow pL
        // and pH. A 100-byte URL gives 103, so pL = 103 and pH = 0.
        val storeLen = bytes.size + 3
        val pL = (storeLen and 0xff).toByte()
        val pH = (storeLen shr 8 and 0xff).toByte()
        // Centraliza o QR no papel termico.
        out.write(byteArrayOf(ESC, 'a'.code.toByte(), 1))
        out.write(
            byteArrayOf(
                GS, '('.code.toByte(), 'k'.code.toByte(), 4, 0, '1'.code.toByte(), 'A'.code.toByte(), 50, 0,
            ),
        )
        // The module size comes from the paper profile and is truncated to one byte.
        out.write(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), 3, 0, '1'.code.toByte(), 'C'.code.toByte(), configuredPaperProfile.qrModuleSize.toByte()))
        out.write(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), 3, 0, '1'.code.toByte(), 'E'.code.toByte(), 48))
        out.write(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), pL, pH, '1'.code.toByte(), 'P'.code.toByte(), 48))
        out.write(bytes)
        // The print step must come after the store step, because it prints the symbol already
        // stored.
        out.write(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), 3, 0, '1'.code.toByte(), 'Q'.code.toByte(), 48))
        out.write(byteArrayOf(LF, LF))
        // Retorna alinhado a esquerda para os demais blocos (NFC-e usa colunas manuais).
        out.write(byteArrayOf(ESC, 'a'.code.toByte(), 0))
    }

    /**
     * Opens the path as a file (COM device or USB path), writes every byte and closes it. Any
     * IOException propagates to the caller of the print method.
     */
    private fun writeToDevice(path: String, bytes: ByteArray) {
        // No Windows, escrever em \\.\COM4 depende de acesso ao dispositivo.
        FileOutputStream(path).use { fos ->
            fos.write(bytes)
            fos.flush()
        }
    }

    // Prefere Courier New; cai no Monospaced quando a Courier New nao esta disponivel.
    internal fun receiptScreenFont(size: Int): Font {
        // Java maps an unknown font family to a logical default, so checking the family and name
        // shows whether Courier New really resolved.
        val cn = Font("Courier New", Font.PLAIN, size)
        if (cn.family.equals("Courier New", ignoreCase = true) || cn.name.contains("Courier", ignoreCase = true)) {
            return cn
        }
        return Font("Monospaced", Font.PLAIN, size)
    }

    // Linha de duas colunas: texto a esquerda, dois ou mais espacos e texto a direita.
    private val TWO_COL_LINE = Regex("^(\\S.*?)(\\s{2,})(\\S.*)$")

    // Linhas de duas colunas alinham a direita em colPx; linhas indentadas sao centralizadas.
    internal fun drawReceiptLine(g2: Graphics2D, line: String, x: Int, y: Int, colPx: Int, fm: FontMetrics) {
        // A blank line draws nothing; the caller still advances y for it.
        val trimmedEnd = line.trimEnd()
        if (trimmedEnd.isEmpty()) return
        val leadingIndent = line.takeWhile { it == ' ' }.length
        // A line with a leading space never matches, because the pattern needs a non-space first
        // character, so an indented line goes to the centered branch instead.
        val two = TWO_COL_LINE.matchEntire(trimmedEnd)
        if (two != null) {
            val left = two.groupValues[1]
            val right = two.groupValues[3]
            if (left.isNotEmpty()) g2.drawString(left, x, y)
            val rw = fm.stringWidth(right)
            // The right text ends exactly at x + colPx, measured with the supplied font metrics.
            g2.drawString(right, x + colPx - rw, y)
        } else if (leadingIndent > 0) {
            val text = trimmedEnd.trim()
            val w = fm.stringWidth(text)
            // Centering never starts left of x, even when the text is wider than colPx.
            g2.drawString(text, x + ((colPx - w) / 2).coerceAtLeast(0), y)
        } else {
            g2.drawString(trimmedEnd, x, y)
        }
    }

    /**
     * ESC and GS are the ESC/POS command prefix bytes used by the rendering and raster methods.
     */
    internal const val ESC: Byte = 0x1B
    internal const val GS: Byte = 0x1D
    private const val LF: Byte = '\n'.code.toByte()
    /**
     * A text line must not start with any of these prefixes, since renderEscPos treats such a line
     * as a command and never prints it as text.
     */
    private const val QR_MARKER_PREFIX = "__QR_ESC__:"
    private const val LOGO_URL_MARKER_PREFIX = "__LOGO_ESC__:"
    private const val LOGO_FILE_MARKER_PREFIX = "__LOGO_FILE__:"

    /**
     * Lowercase substrings that identify virtual or office printers, which keep their default page
     * instead of the narrow receipt page.
     */
    private val DOCUMENT_PRINTER_NEEDLES =
        listOf(
            "pdf",
            "xps",
            "onenote",
            "fax",
            "adobe",
            "foxit",
            "cutepdf",
            "dopdf",
            "novapdf",
            "microsoft print to",
            "export",
            "imageprinter",
            "writer",
        )
}
