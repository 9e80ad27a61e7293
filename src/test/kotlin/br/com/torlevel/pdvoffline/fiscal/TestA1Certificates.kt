package br.com.torlevel.pdvoffline.fiscal

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Test A1 certificates made at test time with the JDK's keytool (stubs notes): PKCS12, CNPJ of the
 * ERP stand-in's company in the CN and in the SubjectAltName otherName 2.16.76.1.3.3.
 */
object TestA1Certificates {
    const val CNPJ = "47281653000150"
    const val PASSWORD = "teste123"

    // SEQUENCE { [0] { OID 2.16.76.1.3.3, [0] { OCTET STRING "47281653000150" } } }
    private const val SAN_HEX = "301ba0190605604c010303a010040e3437323831363533303030313530"

    /**
     * An existing file is deleted first, because keytool refuses an alias the keystore already
     * holds.
     */
    fun create(dir: Path, name: String = "certificado-teste.pfx", expired: Boolean = false): Path {
        val file = dir.resolve(name)
        Files.deleteIfExists(file)
        // keytool comes from the running JDK's java.home, so PATH does not matter.
        val keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()
        // An expired certificate starts 400 days back and lasts 30, so it ended about 370 days
        // ago.
        val validity = if (expired) listOf("-startdate", "-400d", "-validity", "30") else listOf("-validity", "3650")
        val cmd = listOf(
            keytool, "-genkeypair", "-storetype", "PKCS12", "-keystore", file.toString(),
            "-storepass", PASSWORD, "-keypass", PASSWORD, "-alias", "loja-demo-a1",
            "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA",
            "-dname", "CN=LOJA DEMO COMERCIO DE UTILIDADES LTDA:$CNPJ, OU=Certificado A1 de teste, O=ICP-Brasil, C=BR",
            "-ext", "2.5.29.17=$SAN_HEX",
        ) + validity
        // stderr is merged and fully read before waitFor, so keytool cannot block on a full pipe.
        // The output goes into the failure message.
        val process = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val output = process.inputStream.readAllBytes().toString(Charsets.UTF_8)
        check(process.waitFor() == 0 && Files.isRegularFile(file)) { "keytool falhou: $output" }
        return file
    }
}
