/*
 * Runs pdf.Sello's main in a child JVM that uses the current java.home and class path, with stdout
 * and stderr merged. It checks that a run with no arguments prints the help hint, and that "-H" as
 * the third argument prints the usage text without any "Parametro" output.
 */
package pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

public class AyudaTest {

	//main TERMINA CON System.exit: SE EJECUTA EN UNA JVM APARTE
	private String ejecutar(String... argumentos) throws Exception {
		List<String> comando = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "pdf.Sello"));
		comando.addAll(Arrays.asList(argumentos));
		Process proceso = new ProcessBuilder(comando).redirectErrorStream(true).start();
		// The "\\A" delimiter makes next() return the whole stream as one token. It throws if the
		// process printed nothing.
		String salida = new Scanner(proceso.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		// Reading runs before waitFor, and exit code 0 is required; on failure the captured output
		// becomes the assertion message.
		assertEquals(salida, 0, proceso.waitFor());
		return salida;
	}

	@Test
	public void sinArgumentosMuestraLaPista() throws Exception {
		assertTrue(ejecutar().contains("Ayuda --> java -jar firmadoDigital.jar -h"));
	}

	@Test
	public void conHMuestraElModoDeUsoSinConstruir() throws Exception {
		String salida = ejecutar("a", "b", "-H");
		assertTrue(salida.contains("MODO DE USO"));
		assertFalse(salida.contains("Parametro"));
	}
}
