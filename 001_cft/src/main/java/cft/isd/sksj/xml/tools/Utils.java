package cft.isd.sksj.xml.tools;

import com.taltavia.isd.sksj.core.SKSJException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Вспомогательные методы XML.
 *
 */
public final class Utils {
    
    /**
     * Shared by every call below. Loggers and the factories are set up once, when the class loads.
     */
    private final static Logger logger = LoggerFactory.getLogger(Utils.class);
    private static DocumentBuilderFactory dbFactory;
    private static TransformerFactory transFactory = TransformerFactory.newInstance();

    static {
        // The factory is configured once here and reused by every stringToDocument call. Each
        // parse builds its own DocumentBuilder from it.
        dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setNamespaceAware(true);
        dbFactory.setValidating(false);
        // запрет загрузки внешних сущностей и DTD
        try {
            // If the parser rejects one of these features, a warning is logged and the factory
            // stays usable. Any feature after the failing one is then not applied.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            logger.warn("Failed to disable external entities: {}", e.getMessage());
        }
    }

    /** Получить последовательность случайных байт.
     * @param n длина последовательности
     * @return сгенерированные байты
     */
    public static byte[] getRandom(int n) {
        // n must not be negative; zero gives an empty array.
        byte[] random = new byte[n];
        new SecureRandom().nextBytes(random);
        return random;
    }
    
    /** Получить сегодняшнюю дату в формате строки.
     * @return сегодняшняя дата в виде строки
     */
    public static String makeFormatedDate() {
        return makeFormatedDate(new Date());
    }
    
    /** Конвертировать дату в формат строки.
     * @param date произвольная дата
     * @return дата в виде строки
     */
    private static String makeFormatedDate(Date date) {
        // A new SimpleDateFormat is made per call because the class is not thread-safe. The
        // default time zone and locale apply. The single "S" prints milliseconds unpadded, so 45
        // ms prints as ".45" and 5 ms as ".5".
        final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.S");
        return sdf.format(date);
    }
    
    /** Генерировать строку, характеризующую версию обмена.
     * @param version версия обмена
     * @return значение stan-а
     */
    public static String makeStanValue(final String version) {
        // With version "2" this gives "v:sksj_2 " followed by the current time stamp in the format
        // above.
        return String.format("v:sksj_%s %s",version,makeFormatedDate());
    }
    
    /** Сгенерировать обертку docWrapper для документа.
     * @param d документ, в котором создается элемент-обертка
     * @param version версия обмена
     * @return xml-объект корневого документа
     */
    public static Element makeWrapperDoc(Document d, final String version) {
        // The element has no namespace and is not inserted into d, so the caller must append it.
        // Its "stan" attribute is what signedDocument looks for.
        Element r = d.createElementNS(null, "Document");
        r.setAttribute("stan", makeStanValue(version));
        return r;
    }

    /** Проверка на соответствие предыдущей структуре документа (верхнего тега <code>&lt;Document&gt;</code>).
     * @param elem входной xml-контейнер
     * @return true - входной элемент является корневым в подписанном документе старого формата, 
     * false - в любом другом случае
     */
    public static boolean oldTypeXMLSigDoc(Element elem) {
        // The name check ignores case. getElementsByTagName searches all descendants and matches
        // the literal tag name, so a prefixed "ds:Signature" does not count.
        return elem.getNodeName().equalsIgnoreCase("Document")
                && elem.hasAttribute("stan")
                && elem.hasChildNodes()
                && elem.getElementsByTagName("Signature").getLength() > 0;
    }    
    
    /** Проверка валидности сертификата.
     * @param cert проверяемый сертификат
     * @return true, если срок действия сертификата не истек. false в противном случае
     */
    public static boolean checkCertificateValidity(final X509Certificate cert) {
        try {
            // Only the current time is checked against the certificate's validity period.
            cert.checkValidity();
        } catch (CertificateExpiredException | CertificateNotYetValidException ex) {
            return false;
        }
        return true;
    }

    /** Преобразование xml-узла в строку.
     * @param node входной xml-контейнер
     * @return объект xml представлен в виде строки
     * @throws javax.xml.transform.TransformerException в случае неуспешного преобразования
     */
    public static String nodeToString(final Node node) throws TransformerException {
        Source source = new DOMSource(node);
        StringWriter stringWriter = new StringWriter();
        Result result = new StreamResult(stringWriter);
        // A new Transformer is made per call because Transformer instances are not thread-safe;
        // the shared factory only creates them. With no stylesheet this is an identity copy of the
        // node.
        Transformer transformer = transFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(source, result);
        return stringWriter.toString();
    }
    
    /** Разобрать строку в Document. 
     * @param doc входящая строка
     * @return объект Document, полученный из строки 
     * @throws javax.xml.parsers.ParserConfigurationException в случае неуспешного парсинга
     * @throws org.xml.sax.SAXException в случае неуспешного парсинга
     * @throws java.io.IOException возникла ошибка ввода/вывода
     */
    public static Document stringToDocument(String doc) throws ParserConfigurationException, SAXException, IOException {
        // The parser reads the characters themselves, so an encoding named in the XML declaration
        // is not applied to them again.
        try (Reader reader = new StringReader(doc)) {
            return dbFactory.newDocumentBuilder().parse(new InputSource(reader));
        }
    }    
    
    /** Проверка, является ли документ подписанным.
     * @param elem входной xml-контейнер
     * @return признак подписи
     */
    public static boolean signedDocument(final Element elem) {
        // This is looser than oldTypeXMLSigDoc. A root named "Document" (any case) with a "stan"
        // attribute counts as signed even without a Signature element.
        return elem.getNodeName().equalsIgnoreCase("Document") && elem.hasAttribute("stan");
    }    
    
    /** Получить смысловую часть документа — первый элемент внутри узла с Id mainData (или Res0)
     * для подписанного документа, либо сам элемент для неподписанного.
     * @param elem входной xml-контейнер
     * @return часть документа
     * @throws SKSJException.NoDocumentException
     * @throws SKSJException
     */
    public static Element getMainData(final Element elem) throws SKSJException {
        // Only direct children are scanned. Only Element nodes report attributes, so the cast is
        // reached only for elements. The first child with Id "mainData" or "Res0" (case ignored)
        // wins, and its first element child is returned; text and comments before it are skipped.
        if(signedDocument(elem)) {
            for(int i=0; i<elem.getChildNodes().getLength(); i++) {
                Node node = elem.getChildNodes().item(i);
                if(!node.hasAttributes()) continue;
                String str = ((Element)node).getAttribute("Id");
                if(str.equalsIgnoreCase("mainData") || str.equalsIgnoreCase("Res0")) {
                    for(int j=0; j<node.getChildNodes().getLength(); j++) {
                        Node n = node.getChildNodes().item(j);
                        if(n instanceof Element) return (Element) n;
                    }
                    throw new SKSJException.XMLParseException("No found xml element (signed doc) in dsig:Object");
                }
            }
            // No direct child carries either Id.
            throw new SKSJException.NoDocumentException();
        } else return elem;
    }
    
    /** Определить, требуется ли подтверждение документа (по значению @document_type: "d" — требуется, "a" — нет).
     * @param elem входной xml-контейнер
     * @return признак необходимости подтверждения
     * @throws SKSJException
     */
    public static boolean isConfirmRequired(final Element elem) throws SKSJException {
        Element element = getMainData(elem);
        final String doc_type = (element != null)? element.getAttribute("document_type"): null;
        // getAttribute returns "" for a missing attribute, so an absent attribute also throws. The
        // value must be exactly "a" or "d", case-sensitive.
        if(doc_type == null || !(doc_type.equals("a") || doc_type.equals("d")))
            throw new SKSJException.NoDocumentTypeException();
        return doc_type.equals("d");
    }
    
    /** Вернуть адрес (URI) xsl-файла для преобразования документов.
     * @param document входной xml-контейнер
     * @return URI для преобразования 
     * @throws SKSJException в случае отсутствия элемента SignatureProperty в подписанном документе
     */
    public static String getURI(final Document document) throws SKSJException {
       NodeList nodes;
       String uri_str = null; 
       boolean signed = signedDocument(document.getDocumentElement());
       if(signed) {
            logger.debug("searching xsl uri in signed doc");
            nodes = document.getDocumentElement().getChildNodes();
            Element props = null;
            for(int i=0; i<nodes.getLength(); i++){
                logger.debug("node name = [{}]", nodes.item(i).getNodeName());
                // Only direct children named exactly "Signature" are matched, so a prefixed
                // "ds:Signature" is not. The first match is used, together with its first
                // SignatureProperty descendant.
                if(nodes.item(i).getNodeName().equals("Signature")) {
                    logger.debug("found signature element");
                    props = (Element) ((Element)nodes.item(i)).getElementsByTagName("SignatureProperty").item(0);
                    break;
                }
            }
            if (props == null) {
                logger.error("not found element SignatureProperty");
                throw new SKSJException.UnexpectedErrorException();
            }

            // A missing xsl_uri leaves uri_str null, which SksjXslStorage.getStreamFromURI treats
            // as a request for the default template.
            nodes = props.getElementsByTagName("xsl_uri");
            if (nodes != null && nodes.getLength() != 0) {
                uri_str = nodes.item(0).getTextContent();
            }
       } else {
           // These are document-level children, so stylesheet instructions before and after the
           // root element are both seen. The outer loop never stops early, so with several
           // xml-stylesheet instructions the last one with an href token wins.
           nodes = document.getChildNodes();
           logger.debug("searching processing instructions [{}]", nodes.getLength());
           for (int i = 0; i < nodes.getLength(); i++) {
               if (nodes.item(i) instanceof ProcessingInstruction && nodes.item(i).getNodeName().equalsIgnoreCase("xml-stylesheet")) {
                    try {
                        // The node is serialised only for the debug log. If that fails, just its
                        // name is logged and parsing continues.
                        String nd = nodeToString(nodes.item(i));
                        logger.debug("ProcessingInstruction node = [{}]", nd);
                    } catch (TransformerException e) {
                            logger.debug("ProcessingInstruction node name = [{}]", nodes.item(i).getNodeName());
                    }
                    ProcessingInstruction pi = (ProcessingInstruction) nodes.item(i);
                    // The data is split on single spaces. For example, data type="text/xsl"
                    // href="a.xsl" gives "a.xsl", the text between the first and last quote
                    // (double, else single) of the href token.
                    String[] args = pi.getData().split(" ");
                    for (String arg : args) {
                        if (arg.startsWith("href")) {
                            // значение в кавычках из href="..." или href='...'
                            char quote = arg.indexOf('"') >= 0 ? '"' : '\'';
                            uri_str = arg.substring(arg.indexOf(quote) + 1, arg.lastIndexOf(quote));
                            break;
                        }
                    }
               }
           }
        }
       logger.info("xsl uri = [{}]", uri_str);
       return uri_str;
    }
   
    /**
     * Collects references under the child whose Id is "metaData" (case ignored) that point outside
     * the document, meaning their URI does not start with "#". Each entry is {URI, DigestMethod
     * Algorithm, DigestValue}. A missing DigestMethod or DigestValue gives "", and the list is
     * empty when nothing matches.
     */
    public static List<String[]> getUriFromSignedXml(final Element root){
        logger.debug("searching reference uri in signed doc");
        NodeList nodes = root.getChildNodes();
        List<String[]> attachInfos = new ArrayList<>();
        for(int i=0; i<nodes.getLength(); i++){
            Node node = nodes.item(i);
            logger.debug("node name = [{}]", node.getNodeName());
            if(node.hasAttributes()) {
                String str = ((Element)node).getAttribute("Id");
                if(str.equalsIgnoreCase("metaData")) {
                    nodes = node.getChildNodes();
                    for(int j=0; j<nodes.getLength(); j++){
                        node = nodes.item(j);
                        if(node.hasAttributes() && ((Element)node).hasAttribute("URI")) {
                            str = ((Element)node).getAttribute("URI");
                            if(!str.startsWith("#")) {
                                String[] attachInfo = new String[3];
                                logger.debug("reference uri in signed doc = [{}]", str);
                                attachInfo[0] = str;
                                NodeList nodes2 = ((Element)node).getElementsByTagName("DigestMethod");
                                String alg = nodes2.getLength() > 0? ((Element)nodes2.item(0)).getAttribute("Algorithm") : "";
                                logger.debug("digest algorithm for uri in signed doc = [{}]", alg);
                                attachInfo[1] = alg;
                                nodes2 = ((Element)node).getElementsByTagName("DigestValue");
                                String hash = nodes2.getLength() > 0? nodes2.item(0).getTextContent() : "";
                                // Line breaks, tabs and spaces inside the digest text are removed,
                                // so "ab\n cd" becomes "abcd".
                                hash = hash.replaceAll("[\\n\\t\\r ]", "");
                                logger.debug("digest value for uri in signed doc = [{}]", hash);
                                attachInfo[2] = hash;
                                attachInfos.add(attachInfo);
                            }
                        }
                    }
                }
            }             
        }
        return attachInfos;
    }
}
