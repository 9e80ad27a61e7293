package br.com.torlevel.pdvoffline.sync

/** Linha mínima de cliente para busca no PDV. */
data class CustomerSearchRow(
    val id: String,
    val name: String,
    val document: String,
)
