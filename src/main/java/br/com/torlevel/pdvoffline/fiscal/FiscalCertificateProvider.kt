package br.com.torlevel.pdvoffline.fiscal

/**
 * Fonte do certificado A1 do **cadastro local** para assinatura fiscal.
 */
interface FiscalCertificateProvider {
    /**
     * Carrega o certificado cadastrado junto com o material de assinatura.
     */
    fun loadSigningMaterial(): FiscalCertificateLoadResult

    /**
     * Carrega os metadados do certificado cadastrado.
     */
    fun loadInfo(): FiscalCertificateLoadResult
}
