package br.com.torlevel.pdvoffline.auth

import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom

/**
 * Segredo de instalação: bytes aleatórios guardados em arquivo no diretório de dados,
 * recriados quando o arquivo falta ou tem tamanho inválido.
 */
object InstallSecretBytes {
    private const val FILE_NAME = ".pdv-install-secret"
    private const val SECRET_LEN = 32

    fun resolvePath(dataRoot: Path): Path = dataRoot.resolve(FILE_NAME)

    fun getOrCreate(dataRoot: Path): ByteArray {
        // Creates the data directory first so the write in regenerate cannot fail on a missing
        // parent.
        Files.createDirectories(dataRoot)
        val p = resolvePath(dataRoot)
        if (Files.isRegularFile(p)) {
            val raw = Files.readAllBytes(p)
            // Any other length, including empty or truncated files, is treated as corrupt and
            // replaced. Any prior proofs keyed on the old secret stop verifying.
            if (raw.size == SECRET_LEN) {
                return raw
            }
        }
        return regenerate(p)
    }

    private fun regenerate(p: Path): ByteArray {
        val b = ByteArray(SECRET_LEN)
        SecureRandom().nextBytes(b)
        Files.write(p, b)
        // Restringe o arquivo ao dono; falhas são ignoradas.
        try {
            // Clears read for everyone, then grants read and write to the owner only. The Boolean
            // results are not checked, so on file systems without these bits the file keeps its
            // default permissions.
            p.toFile().setReadable(false, false)
            p.toFile().setReadable(true, true)
            p.toFile().setWritable(true, true)
            p.toFile().setExecutable(false, false)
        } catch (e: Exception) {
        }
        return b
    }
}
