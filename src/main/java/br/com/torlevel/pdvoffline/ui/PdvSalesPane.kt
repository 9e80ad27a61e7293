package br.com.torlevel.pdvoffline.ui

/** Lista fixa de bandeiras de cartão. */
internal val pdvDefaultCardBrandOptions = listOf(
    PdvCardBrandOption("", "(Selecione)"),
    PdvCardBrandOption("visa", "Visa"),
    PdvCardBrandOption("mastercard", "Mastercard"),
    PdvCardBrandOption("elo", "Elo"),
    PdvCardBrandOption("amex", "American Express"),
    PdvCardBrandOption("hipercard", "Hipercard"),
    PdvCardBrandOption("hiper", "Hiper"),
    PdvCardBrandOption("diners", "Diners Club"),
    PdvCardBrandOption("discover", "Discover"),
    PdvCardBrandOption("jcb", "JCB"),
    PdvCardBrandOption("unionpay", "UnionPay"),
    PdvCardBrandOption("outro", "Outro"),
)

/**
 * Unlike the chips, this list ends with "other" instead of "boleto", so the two sets are not
 * interchangeable.
 */
internal fun defaultPaymentChoices(): List<PaymentChoice> = listOf(
    PaymentChoice("pix", "PIX"),
    PaymentChoice("cash", "Dinheiro"),
    PaymentChoice("credit_card", "Cartão de crédito"),
    PaymentChoice("debit_card", "Cartão de débito"),
    PaymentChoice("other", "Outros")
)
