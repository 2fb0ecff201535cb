/*
 * Drives Sello end to end with fixture files from src/test/resources and two attachments written
 * into a temporary folder for each test. The main test runs main with stdout captured, then reads
 * the "-cf.pdf" result with iText. It checks the landscape page size, the stamped text, the
 * PDF/A-3B XMP data, the embedded files, and a certification signature that verifies and covers
 * the whole document. The other tests check the signed file name when the extension is uppercase,
 * and that a wrong keystore password keeps the unsigned PDF on disk.
 */
package pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

public class SelloTest {

	private static final String DATOS = "src/test/resources/";
	private static final String CLAVE = "clave123";

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	/**
	 * Each attachment holds its own name as UTF-8 text, so the two contents differ. The
	 * TemporaryFolder rule deletes the files after the test, and newFile throws if the name
	 * already exists.
	 */
	private String anexo(String nombre) throws Exception {
		File archivo = carpeta.newFile(nombre);
		FileOutputStream os = new FileOutputStream(archivo);
		os.write(("contenido de " + nombre).getBytes("UTF-8"));
		os.close();
		return archivo.getPath();
	}

	/**
	 * Argument order passed to Sello: logo, output PDF, detail text, PKCS#12 keystore, password,
	 * then the attachments. Each call creates anexo1.txt and anexo2.txt again, so only one call
	 * per test is possible.
	 */
	private String[] argumentos(String salida) throws Exception {
		return new String[] { DATOS + "logo.png", salida, DATOS + "detalle.txt", DATOS + "prueba.p12", CLAVE,
				anexo("anexo1.txt"), anexo("anexo2.txt") };
	}

	@Test
	public void construyeCertificaYFirmaElSello() throws Exception {
		String salida = new File(carpeta.getRoot(), "sello.pdf").getPath();
		PrintStream consola = System.out;
		ByteArrayOutputStream mensajes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(mensajes, true, "UTF-8"));
		try {
			Sello.main(argumentos(salida));
		} finally {
			System.setOut(consola);
		}
		// Capturing the console lets the test prove the keystore password is never printed.
		assertFalse(mensajes.toString("UTF-8").contains(CLAVE));

		// After main, the unsigned output no longer exists; the signed copy is named by replacing
		// ".pdf" with "-cf.pdf".
		assertFalse(new File(salida).exists());
		PdfReader reader = new PdfReader(salida.replace(".pdf", "-cf.pdf"));

		Rectangle pagina = reader.getPageSizeWithRotation(1);
		// A width of 792 and a height of 612 points, with rotation applied, means a letter page in
		// landscape; 0.5 is the allowed tolerance.
		assertEquals(792, pagina.getWidth(), 0.5);
		assertEquals(612, pagina.getHeight(), 0.5);

		String texto = PdfTextExtractor.getTextFromPage(reader, 1);
		assertTrue(texto, texto.contains("representación legal de la compañía Ñandú"));
		assertFalse(texto, texto.contains("Segunda línea"));

		String xmp = new String(reader.getMetadata(), "UTF-8");
		assertTrue(xmp, xmp.contains("pdfaid:part=\"3\""));
		assertTrue(xmp, xmp.contains("pdfaid:conformance=\"B\""));

		PdfDictionary catalogo = reader.getCatalog();
		PdfDictionary incrustados = catalogo.getAsDict(PdfName.NAMES).getAsDict(PdfName.EMBEDDEDFILES);
		// The name tree's array alternates names and file specifications, so 4 entries mean two
		// embedded files, which matches the two entries of the AF array.
		assertEquals(4, incrustados.getAsArray(PdfName.NAMES).size());
		assertEquals(2, catalogo.getAsArray(new PdfName("AF")).size());

		AcroFields campos = reader.getAcroFields();
		assertTrue(campos.verifySignature("firma").verify());
		assertTrue(campos.signatureCoversWholeDocument("firma"));
		assertEquals(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED, reader.getCertificationLevel());
		reader.close();
	}

	@Test
	public void sinExtensionPdfEnMinusculasFirmaEnOtroArchivo() throws Exception {
		String salida = new File(carpeta.getRoot(), "sello.PDF").getPath();
		Sello.main(argumentos(salida));

		assertFalse(new File(salida).exists());
		// The lowercase ".pdf" replace would not match "sello.PDF", yet the signed file is still
		// expected at sello-cf.pdf and the original is removed.
		PdfReader reader = new PdfReader(new File(carpeta.getRoot(), "sello-cf.pdf").getPath());
		assertTrue(reader.getAcroFields().verifySignature("firma").verify());
		reader.close();
	}

	@Test
	public void conClaveErradaNoFirmaYConservaElPdf() throws Exception {
		String salida = new File(carpeta.getRoot(), "sello.pdf").getPath();
		Sello app = new Sello();
		// Builds the unsigned PDF first and signs it in a separate call, so a signing failure from
		// the wrong password can be checked to leave the built file in place.
		app.construirSello(argumentos(salida));
		try {
			app.firmaPKCS12(DATOS + "prueba.p12", "errada", salida);
			fail("La firma con clave errada debe fallar");
		} catch (Exception e) {
			assertTrue(new File(salida).exists());
		}
	}
}
