package pdf;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ICC_Profile;
import com.itextpdf.text.pdf.PdfAConformanceLevel;
import com.itextpdf.text.pdf.PdfAWriter;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfFileSpecification;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/*
 *  --> EL ARCHIVO TXT DE DETALLE SE LEE EN FORMATO UTF-8
 *  
 *  java -jar firmadoDigital.jar  argumentos
 *  [1] RUTA DEL LOGO DE LA CAMARA
 *  [2] RUTA DEL ARCHIVO SALIDA (SE OBTIENE UN ARCHIVO FORMATO PDF/A-3B)
 *  [3] RUTA DEL ARCHIVO TXT CON DETALLE
 *  [4] RUTA DEL CERTIFICADO (pfx,p12)
 *  [5] CLAVE PRIVADA DEL CERTIFICADO
 *  [6] ANEXOS (ADICIONAR LA RUTA COMPLETA DE CADA ARCHIVO)
 *  
 */
public class Sello {

	//RECURSOS
	public static final String FUENTE_PURITAN = "recursos/Puritan2.otf";
	public static final String PROFILE = "recursos/sRGB.profile";
	public static final String FONDO = "recursos/plantilla_fondo.jpg";
	
	public void construirSello(String[] parametros) throws FileNotFoundException, DocumentException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, GeneralSecurityException, BadElementException, IOException {
		
		String RUTA_IMG_LOGO = parametros[0];
		String RUTA_PDF_SALIDA =  parametros[1];
		String RUTA_TXT_DETALLE = parametros[2];
		
		// step 1: creation of a document-object

		Document document = new Document(PageSize.LETTER.rotate());
		FileOutputStream os = new FileOutputStream(RUTA_PDF_SALIDA);

		// step 2:
		// we create a PDF/A-3B writer that listens to the document
		// and directs the output to a file

		PdfAWriter writer = PdfAWriter.getInstance(document, os,PdfAConformanceLevel.PDF_A_3B);
		writer.createXmpMetadata();
		document.open();
		document.addAuthor("X.Y.Z.");
		document.addCreator("X.Y.Z.");
		
		Image fondo = Image.getInstance(FONDO);
		fondo.setAbsolutePosition(5, 5);
		// On landscape Letter (792 x 612 pt), this leaves a 5 pt margin, so the image fits in 782
		// x 602.
		fondo.scaleToFit(PageSize.LETTER.rotate().getWidth() - 10, PageSize.LETTER.rotate().getHeight() - 10);
					
		Image logo = Image.getInstance(RUTA_IMG_LOGO);
		// Bottom edge at 612 - 125 = 487. With at most 85 pt of height, the top stays at or below
		// 572.
		logo.setAbsolutePosition(40, PageSize.LETTER.rotate().getHeight() - 125);
		logo.scaleToFit(85, 85);
		
		//LECTURA DEL ARCHIVO TXT/UTF-8
		FileInputStream archivo = new FileInputStream(RUTA_TXT_DETALLE);
		InputStreamReader fr = new InputStreamReader(archivo, "UTF-8");
		BufferedReader br = new BufferedReader(fr);
		
		// The font is embedded because PDF/A does not allow fonts that are not embedded.
		Font font = FontFactory.getFont(FUENTE_PURITAN ,"Cp1252",true, 14f);
		font.setStyle(Font.NORMAL);
		
		// Only the first line of the UTF-8 file is used, and any other lines are ignored.
		Paragraph detalle = new Paragraph(br.readLine(), font); //SOLO SE LEE LA PRIMERA LINEA
		detalle.setSpacingBefore(160);
		detalle.setAlignment(Element.ALIGN_JUSTIFIED);
				
		document.add(fondo);
		document.add(logo);
		document.add(detalle);
		
		//PERFIL DE COLOR
		ICC_Profile icc = ICC_Profile.getInstance(new FileInputStream(PROFILE));
		// PDF/A needs an output intent for colour content. It is set before document.close(),
		// which writes the file.
		writer.setOutputIntents("Custom", "", "http://www.color.org", "sRGB IEC61966-2.1", icc);
		
        //IR AGREGANDO LOS ANEXOS
        PdfDictionary parameters = new PdfDictionary();
		parameters.put(PdfName.MODDATE, new PdfDate());
		// DEBE LLEVAR LA REFERENCIA DE LOS ANEXOS
		PdfArray array = new PdfArray();
		int cont = 1;
		// Attachments start at index 5 because indexes 0 to 4 hold logo, output, text, certificate
		// and password. Each attachment is declared as application/pdf whatever its real type.
		for(int i =5; i< parametros.length;i++) {
			 PdfFileSpecification fileSpec =  PdfFileSpecification.fileEmbedded(writer,  parametros[i], parametros[i], null, "application/pdf",parameters,0);
			 
			 // PDF/A-3 requires each embedded file to state its relationship to the document.
			 fileSpec.put(new PdfName("AFRelationship"), new PdfName("Data"));
			
			 writer.addFileAttachment("Archivo Anexo # " + cont, fileSpec);
			 
			 array.add(fileSpec.getReference());
			
			 // The same array is put again on each pass, so AF ends up listing every attachment.
			 // With no attachments, AF is never written.
			 writer.getExtraCatalog().put(new PdfName("AF"), array);
			
			 cont++; 
		}
        
		document.close();
	}
	
	
	
	public void firmaPKCS12(String RUTA_CERTIFICADO, String PASS_CERTIFICADO, String RUTA_PDF_ORIGEN) throws GeneralSecurityException, IOException, DocumentException {
		// FIRMAR EL PDF CON EL SELLO
		
		PdfReader reader = new PdfReader(RUTA_PDF_ORIGEN);
		// Replaces a trailing ".pdf" in any letter case, or appends when it is missing:
		// "sello.PDF" becomes "sello-cf.pdf" and "sello" becomes "sello-cf.pdf".
		FileOutputStream os = new FileOutputStream(String.format(RUTA_PDF_ORIGEN.replaceFirst("(?i)(\\.pdf)?$", "-cf.pdf"), 1));
		PdfStamper stamper = PdfStamper.createSignature(reader, os, '\0');
		
		PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
		// Certification with no changes allowed means any later edit breaks the signature, so
		// every attachment must already be in the file.
		appearance.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
		// The signature box is on page 1, in a field named "firma".
		appearance.setVisibleSignature(new Rectangle(457.69373f, 153.45515f, 730.83356f, 53.813793f), 1, "firma");
	    
		BouncyCastleProvider provider = new BouncyCastleProvider();
		Security.addProvider(provider);
		
	    //CARGAR EL CERTIFICADO P12 o PFX
	    KeyStore ks = KeyStore.getInstance("PKCS12");
	    FileInputStream contenido_pfx = new FileInputStream(RUTA_CERTIFICADO);
	    ks.load(contenido_pfx, PASS_CERTIFICADO.toCharArray());
	    
	    // Only the first alias is used. An empty keystore throws here.
	    String alias = ks.aliases().nextElement();
	    PrivateKey pk = (PrivateKey) ks.getKey(alias, PASS_CERTIFICADO.toCharArray());
	    Certificate[] chain = ks.getCertificateChain(alias);
	    
	    ExternalDigest digest = new BouncyCastleDigest();
	    ExternalSignature signature = new PrivateKeySignature(pk, "SHA-512", provider.getName());

	    MakeSignature.signDetached(appearance, digest, signature, chain, null, null, null, 0, MakeSignature.CryptoStandard.CMS);
	    
		File f = new File(RUTA_PDF_ORIGEN);//ELIMINAR EL ARCHIVO YA QUE GENERAR OTRO CON FORMATO FIRMADO
	    // The unsigned file is removed only after signDetached returns, so if signing throws, the
	    // source PDF stays on disk.
	    f.delete();
	}
	
	
	
	
	
	
public static void main(String[] args) throws IOException, DocumentException, KeyStoreException, GeneralSecurityException {
	
	//oficial: java -jar firmadoDigital.jar  argumentos
	//debug:  java -jar firmadoDigital.jar  -h
	
	if(args.length <= 0) {
		System.out.println("\t ");
		System.out.println("Ayuda --> java -jar firmadoDigital.jar -h");
		System.out.println("\t ");
		System.exit(0);
	}
	
	
	if(args.length>0) {
		for(String llave : args) {
			if (llave.toUpperCase().equals("-H")) {
				System.out.println("\t ");
				System.out.println("MODO DE USO (argumentos):");
				System.out.println("\t [1] RUTA DEL LOGO DE LA CAMARA");
				System.out.println("\t [2] RUTA DEL ARCHIVO SALIDA (SE OBTIENE UN ARCHIVO FORMATO PDF/A-3B)");
				System.out.println("\t [3] RUTA DEL ARCHIVO TXT CON DETALLE");
				System.out.println("\t [4] RUTA DEL CERTIFICADO (pfx,p12)");
				System.out.println("\t [5] CLAVE PRIVADA DEL CERTIFICADO");
				System.out.println("\t [6] ANEXOS (ADICIONAR LA RUTA DE CADA ARCHIVO)");
				
				System.out.println("\t ");
				System.exit(0);
			}
			
		}
	}

	 Sello app = new Sello();
	 
	for(int i = 0; i < args.length; i++) {
		// Index 4 is the certificate password, so it is masked in the log.
		System.out.println("Parametro: " + (i == 4 ? "********" : args[i])); //NO SE MUESTRA LA CLAVE DEL CERTIFICADO
	}
	 
	 //CREAR EL SELLO
	 app.construirSello(args);
	 
	 //APLICAR LA FIRMA PKCS12 [4] CERTIFICADO  [5] CLAVE PRIVADA DEL CERTIFICADO
	 app.firmaPKCS12(args[3], args[4], args[1]);
  }

}
