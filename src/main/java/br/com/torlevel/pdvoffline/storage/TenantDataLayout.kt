/*
 * Builds per-company storage paths and key strings, so each company's offline data sits in its own
 * directory.
 */
package br.com.torlevel.pdvoffline.storage

import java.nio.file.Path

object TenantDataLayout {

    const val TENANTS_DIR = "tenants"

    const val META_SESSION_COMPANY_ID = "session_company_id"
    const val META_SESSION_USER_ID = "session_user_id"

    /** `{dataRoot}/tenants/{companyId}` */
    fun tenantDirectory(
        dataRoot: Path,
        companyId: Long,
    ): Path {
        // Zero or negative ids throw IllegalArgumentException before any path is built.
        require(companyId > 0L) {
            "company_id deve ser positivo para isolar o PDV Offline."
        }
        // For example, companyId 7 gives dataRoot/tenants/7.
        return dataRoot.resolve(TENANTS_DIR).resolve(companyId.toString())
    }

    /**
     * For example, companyId 7 gives "c:7"; unlike tenantDirectory, no positivity check is made.
     */
    fun tenantKey(companyId: Long): String =
        "c:$companyId"
}
