package cft.isd.sksj.xml.transform;

import com.taltavia.isd.sksj.core.SKSJException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/** Трансформация xml в Html при помощи xsl.
 * 
 */
public class TransformerXML {
    
    private TransformerXML() {
    }

    /** Трансформация документа XML в документ HTML.
     * @param document входной xml-контейнер
     * @param xsl_uri uri xsl-преобразования
     * @return документ преобразования
     * @throws SKSJException.IncorrectOptionException Поток для чтения из файла шаблона не может быть пустым
     * @throws TransformerException в случае ошибки преобразования
     * @throws SKSJException в случае ошибки в параметрах преобразования
     * @throws IOException в случае неудачной загрузки шаблона
     */
    public static String transformByXSL(String document, String xsl_uri) 
            throws  SKSJException, IOException, TransformerException  {
        // A null xsl_uri gives the bundled default template. Otherwise this is a local file whose
        // hash matches, or, for an http(s) address, a file downloaded after its signature check.
        InputStream xsl = SksjXslStorage.getStreamFromURI(xsl_uri);
        if (xsl == null) {
          throw new SKSJException.IncorrectOptionException("Поток для чтения из файла шаблона не может быть пустым");
        }
        String result;
        try (xsl; StringWriter stringWriter = new StringWriter()) { 
            StreamResult streamResult = new StreamResult(stringWriter); 
            // The document is read from characters, so no byte encoding is involved on this side.
            StreamSource xmlSource = new StreamSource(new StringReader(document));
            Source xsltSource = new StreamSource(xsl); 
            TransformerFactory tranFact = TransformerFactory.newInstance(); 
            // The document may not load an external DTD or entity.
            tranFact.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            // The template is compiled anew on every call, so neither the factory nor the
            // Transformer is shared between threads.
            Transformer tran = tranFact.newTransformer(xsltSource); 
            tran.transform(xmlSource,streamResult);
            result = stringWriter.getBuffer().toString();
        }
        return result;  
     }
}
