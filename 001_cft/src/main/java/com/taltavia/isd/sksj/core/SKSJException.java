package com.taltavia.isd.sksj.core;

/** Класс описывающий ошибки возникающие в модуле СКС
 */
@SuppressWarnings("serial")
public class SKSJException extends java.lang.Exception 
{
	
	// Коды ошибок
	
	// Действие отменено оператором
	private static final int E_CANCELLED = 1000;
	// Непредвиденная ошибка
	private static final int E_UNEXPECTED = 1001;
	// Запрошенная функциональность еще не реализована
	private static final int E_NO_REALISED = 1002;
	// Объект класса SKSJ не был корректно проинициализирован
	private static final int E_CLASS_NOT_INITIALIZED = 1003;
	// Непредвиденная ошибка СКС
	private static final int E_SKS = 1004;
	// Ошибка инициализации модуля СКС
	private static final int E_INIT_SKS = 1005;
	// Ошибка при завершении работы СКС
	private static final int E_TERMINATE = 1006;
	// Задан некорректный порядковый номер криптопровайдера
	private static final int E_INCORRECT_PROVIDER_ID = 1007;
	// Задан неподдерживаемый порядковый номер криптопровайдера
	private static final int E_UNSUPPORTED_PROVIDER_ID = 1008;
	// Ошибка при выборе криптопровайдера
	private static final int E_INIT_PROVIDER = 1009;
	// Ошибка при завершении работы с текущим криптопровайдером
	private static final int E_TERMINATE_PROVIDER = 1010;
	// Задан неверный идентификатор атрибута криптопровайдера
	private static final int E_PROVIDER_ATTR_TYPE = 1011;
	// Ошибка инициализации парсера XML
	private static final int E_XML_INIT = 1012;
	// Ошибка разбора XML-документа
	private static final int E_XML_PARSE = 1013;
	// При создании подписи не найден сертификат пользователя
	private static final int E_NO_CERT = 1014;
	// Не задан документ для обработки
	private static final int E_NO_XML = 1015;
	// При создании подписи произошла ошибка
	private static final int E_SIGNATURE = 1016;
	// При проверке подписи документ не содержит подписи
	private static final int E_NO_SIGNATURE = 1017;
	// При проверке подписи документа произошла ошибка
	private static final int E_VERIFY_SIGNATURE = 1018;
	// При проверке манифеста произошла ошибка
	private static final int E_MANIFEST_VERIFY = 1019;
	// Отсутствует информация о типе документа
	private static final int E_NO_DOC_TYPE = 1020;
	// Ошибка при обработки xsl uri
	private static final int E_URI_PARSE = 1021;
	// Ошибка, ключ не существует
	private static final int E_NO_KEY = 1022;
	// Ошибка, неверный пароль
	private static final int E_PWD_INCORRECT = 1023;
	// Ошибка при проверке хэша документа
	private static final int E_VERIFY_HASH = 1024;
	// Отсутствует ключ для подписи
	private static final int NTE_NO_KEY = 1025;
	// Истек/не наступил срок действия требуемого сертификата при проверке по системным часам или по отметке времени в подписанном файле
	private static final int CERT_E_EXPIRED = 1026;
	// Такой файл или каталог не существует
	private static final int E_FILE_NOT_FOUND = 1027;
	// Задан некорректный параметр
	private static final int E_INCORRECT_OPTION = 1028;
	// Ошибка работы с сертификатом
	private static final int E_CERTIFICATE = 1029;
	// Ошибка при передаче аргумента в метод
	private static final int E_ILLEGAL_ARGUMENT = 1030;
	// Ошибка в транзакции получения согласия оператора
	private static final int E_CARD_ACCEPT = 1031;
	// Не удалось построить цепочку сертификатов сертификата подписи
	private static final int E_CERT_CHAIN_VALIDITY = 1032;
	// Некорректная установка приложения
	private static final int E_INCORRECT_SETUP = 1033;
	// Некоррекная версия DLL
	private static final int E_INCOMPATIBLE_DLL_VERSION = 1034;
	// Ошибка установки
	private static final int E_FAILURE_SETUP = 1035;
	// Ошибка загрузки. В доступе отказано
	private static final int E_DOWNLOAD_ACCESS_DENIED = 1036;
	// Ошибка формирования PKCS#10 запроса
	private static final int E_PKCS10_CERT_REQUEST = 1037;
	// Ошибка при общении с native messaging host
	private static final int E_COMMUNICATION_FAIL = 1038;
	// Ошибка инициализации
	private static final int E_INIT_FAILED = 1039;
	// Internal server error
	private static final int E_TRNMOD_INTERNAL = 1040;
	// Request entity too large
	private static final int E_TRNMOD_TOO_LARGE = 1041;
	// Not acceptable
	private static final int E_TRNMOD_NOT_ACCEPTABLE = 1042;
	// Ошибка преобразования документа
	private static final int E_TRANSFORM = 1043;
	// Ошибка XML-подписи
	private static final int E_XML_SIGNATURE = 1044;
	
	/**
	 * Set only by the constructors. Each nested subclass passes its own fixed constant, so callers
	 * tell failures apart by getCode() rather than by message text. The constants run from 1000 to
	 * 1044 with no gaps and no repeats.
	 */
	private int code;
	
	/**
	 * Base constructor for callers that pick the code themselves. The code is not checked against
	 * the constants above, so any int is accepted.
	 */
	public SKSJException(String message, int errorCode) {
		super(message);
		this.code = errorCode;
	}
	
	public SKSJException(String message, int errorCode, Throwable cause) {
		super(message, cause);
		this.code = errorCode;
	}
	
	/**
	 * Returns the code given at construction, e.g. 1039 for InitFailed.
	 */
	public int getCode() {
		return this.code;
	}

    /**
     * Ошибка инициализации во время выполнения
     */
	public static class InitFailedAtRuntime extends RuntimeException {
    	/**
    	 * Unchecked and not an SKSJException, so it carries no code and getCode() cannot be used
    	 * on it. It lets the same failure as InitFailed pass through methods that cannot declare
    	 * checked exceptions.
    	 */
    	public InitFailedAtRuntime() { super("SKSJ initialization has failed"); }
    }

    /**
     * Ошибка инициализации
     */
	public static class InitFailed extends SKSJException {
    	/**
    	 * Checked counterpart of InitFailedAtRuntime, with the same text and code 1039.
    	 */
    	public InitFailed() { super("SKSJ initialization has failed", E_INIT_FAILED); }
    }

    /**
     * Некорректная установка приложения
     */
    public static class IncorrectSetupException extends SKSJException {
    	/**
    	 * An Exception argument binds to this overload rather than the Throwable one, but both
    	 * give the same result. A null e throws NullPointerException here, and a null message from
    	 * e stays null.
    	 */
    	public IncorrectSetupException(Exception e) { super(e.getMessage(), E_INCORRECT_SETUP, e); }
    	public IncorrectSetupException(Throwable e) { super(e.getMessage(), E_INCORRECT_SETUP, e); }
    	public IncorrectSetupException(String message) { super(message, E_INCORRECT_SETUP); }
    }

    /**
     * Некоррекная версия DLL
     */
    public static class IncompatibleDllVersionException extends SKSJException {
    	public IncompatibleDllVersionException(Exception e) { super(e.getMessage(), E_INCOMPATIBLE_DLL_VERSION, e); }
    }

    /**
     * Ошибка установки
     */
    public static class FailureSetupException extends SKSJException {
    	public FailureSetupException(String msg, Exception e) { super(msg, E_FAILURE_SETUP, e); }
    	public FailureSetupException(Exception e) { super(e.getMessage(), E_FAILURE_SETUP, e); }
    }

    /**
     * В доступе отказано
     */
    public static class AccessDeniedException extends SKSJException {
    	/**
    	 * The text is prefixed, so "x" becomes "Access denied: x". The Exception overload below
    	 * keeps e's message unchanged and attaches e as the cause.
    	 */
    	public AccessDeniedException(String message) { super(String.format("Access denied: %s", message), E_DOWNLOAD_ACCESS_DENIED); }
    	public AccessDeniedException(Exception e) { super(e.getMessage(), E_DOWNLOAD_ACCESS_DENIED, e); }
    }

    /**
     * @brief Ошибка инициализации СКС
     */
	public static class SKSInitException extends SKSJException {
		/**
		 * Only ex's message text is kept and ex is not attached, so getCause() returns null. A
		 * null message from ex appears as the text "null".
		 */
		public SKSInitException(Exception ex) { super(String.format("SKS module initialization has failed : %s", ex.getMessage()), E_INIT_SKS); }
	}

    /**
     * @brief Действие отменено оператором
     */
    public static class OperationCancelledException extends SKSJException {
    	public OperationCancelledException() { super("The operation was canceled by the user", E_CANCELLED); }
    }
	
    /**
     * @brief Непредвиденная ошибка
     */
    public static class UnexpectedErrorException extends SKSJException {
    	/**
    	 * The cause is not attached here, so getCause() returns null. String concatenation turns a
    	 * null message into "null".
    	 */
    	public UnexpectedErrorException(Throwable ex) { super("Неожиданная ошибка при исполнении программы : " + ex.getMessage(), E_UNEXPECTED); }
    	public UnexpectedErrorException() { super("Неожиданная ошибка при исполнении программы", E_UNEXPECTED); }
    	public UnexpectedErrorException(String message) { super(message, E_UNEXPECTED); }
    }

    /**
     * @brief Запрошенная функциональность еще не реализована
     */
    public static class FunctionalityNotRealised extends SKSJException {
    	public FunctionalityNotRealised() { super("Запрошенная функциональность еще не реализована, обратитесь к разработчику приложения", E_NO_REALISED); }
    }
    
    /**
     * @brief Ошибка формирования PKCS#10 запроса
     */
    public static class PKCS10CertRequestException extends SKSJException {
    	/**
    	 * Unlike several siblings, the cause is attached. A null cause throws NullPointerException
    	 * before super runs.
    	 */
    	public PKCS10CertRequestException(Throwable cause) { super(String.format("Exception occurred while generating PKCS#10 request: %s", cause.getMessage()), E_PKCS10_CERT_REQUEST, cause); }
    }
    
    /**
     * @brief	Ошибка инициализации парсера XML
     */
    public static class XMLInitException extends SKSJException {
    	public XMLInitException(Throwable cause) { super(String.format("Ошибка инициализации парсера XML документов : %s", cause.getMessage()), E_XML_INIT, cause); }
    }
    
    /**
     * @brief 	Ошибка обработки XML документа
     */
    public static class XMLParseException extends SKSJException {
    	public XMLParseException(String message) { super(String.format("Ошибка обработки XML документа : %s", message), E_XML_PARSE); }    	
    	public XMLParseException(Throwable cause) { super(String.format("Ошибка обработки XML документа : %s", cause.getMessage()), E_XML_PARSE, cause); }    	
    }
    
    /**
     * @brief	Ошибка, ключ не существует
     */
    public static class KeyNoExistException extends SKSJException {
    	/**
    	 * Only the message is copied and getCause() returns null. The code is 1022, which is
    	 * separate from NoKeyException's 1025.
    	 */
    	public KeyNoExistException(Throwable ex) { super("Ошибка, ключ не существует: " + ex.getMessage(), E_NO_KEY); }
    }
    
    /**
     * @brief Ошибка, отсутствует ключ для подписи 
     */
    public static class NoKeyException extends SKSJException {
    	public NoKeyException() { super("Ошибка, отсутствует ключ для подписи", NTE_NO_KEY); }
    }
    
    /**
     * @brief Ошибка, неверный пароль
     */
    public static class KeyPWDIncorrectException extends SKSJException {
    	public KeyPWDIncorrectException() { super("Ошибка, неверный пароль", E_PWD_INCORRECT); }
    }
    
    /**
     * @brief	Не найден сертификат пользователя
     */
    public static class NoCertificateException extends SKSJException {
    	public NoCertificateException() { super("Ошибка, отсутствует сертификат пользователя", E_NO_CERT); }
    }
    
    /**
     * @brief Не удалось построить цепочку сертификатов сертификата подписи
     */
    public static class CertChainValidatorException extends SKSJException {
    	/**
    	 * The cause is dropped and only its message goes into the text.
    	 */
    	public CertChainValidatorException(Throwable ex) { super("Certificate chain is not build: " + ex.getMessage(), E_CERT_CHAIN_VALIDITY); }
    }
    
    /**
     * @brief Документ для обработки не может быть пустым
     */
    public static class NoDocumentException extends SKSJException {
    	public NoDocumentException() { super("Документ для обработки не может быть пустым", E_NO_XML); }
    }
    
    /**
     * @brief	Ошибка при создании подписи документа
     */
    public static class SignatureException extends SKSJException {
    	public SignatureException(String msg) { super(String.format("Во время подписи документа произошла ошибка : %s", msg), E_SIGNATURE); }
    	/**
    	 * The cause is dropped. Only the String overload and this one exist, and both use code
    	 * 1016.
    	 */
    	public SignatureException(Throwable ex) { super(String.format("Во время подписи документа произошла ошибка : %s", ex.getMessage()), E_SIGNATURE); }
    }
    
    /**
     * @brief 	Проверяемый документ не содержит подписи
     */
    public static class NoSignatureException extends SKSJException {
    	public NoSignatureException() { super("Ошибка при проверке подписи : переданный документ не содержит подписи", E_NO_SIGNATURE); }
    }
    
    /**
     * @brief 	Ошибка при проверке подписи документа
     */
    public static class VerifySignatureException extends SKSJException {
    	/**
    	 * The message is passed through with no prefix. A null msg becomes the text "null".
    	 */
    	public VerifySignatureException(String msg) { super(String.format("%s", msg), E_VERIFY_SIGNATURE); }
    	/**
    	 * %s formats ex itself, which calls toString(). The text therefore includes the
    	 * exception's class name, unlike siblings that use getMessage(). The cause is not
    	 * attached.
    	 */
    	public VerifySignatureException(Throwable ex) { super(String.format("Ошибка при проверке подписи документа : %s", ex), E_VERIFY_SIGNATURE); }
    }
    
    /**
     * @brief 	Истек/не наступил срок действия требуемого сертификата при проверке по системным часам или по отметке времени в подписанном файле
     */
    public static class CertificateExpiredException extends SKSJException {
    	public CertificateExpiredException() { super("Истек/не наступил срок действия требуемого сертификата при проверке по системным часам или по отметке времени в подписанном файле", CERT_E_EXPIRED); }
    }
    
    /**
     * @brief Объект класса SKSJ не был корректно проинициализирован перед использованием
     */
    public static class ClassNotInitializedException extends SKSJException {
    	public ClassNotInitializedException() { super("Объект класса SKSJ не был корректно проинициализирован перед использованием", E_CLASS_NOT_INITIALIZED); }
    }
    
    /**
     * @brief Задан некорректный порядковый номер криптопровайдера
     */
    public static class IncorrectProviderIDException extends SKSJException {
    	/**
    	 * The id is put into the text only. Both provider-id exceptions keep their own codes, 1007
    	 * and 1008.
    	 */
    	public IncorrectProviderIDException(int id) { super(String.format("Задан некорректный порядковый номер криптопровайдера : %d", id), E_INCORRECT_PROVIDER_ID); }
    }
    
    /**
     * @brief Задан неподдерживаемый порядковый номер криптопровайдера
     */
    public static class UnsupportedProviderIDException extends SKSJException {
    	public UnsupportedProviderIDException(int id) { super(String.format("Задан неподдерживаемый порядковый номер криптопровайдера : %d", id), E_UNSUPPORTED_PROVIDER_ID); }
    }
    
    /**
     * @brief Ошибка при выборе криптопровайдера
     */
    public static class InitProviderException extends SKSJException {
    	public InitProviderException(String message) { super(String.format("Во время инициализации криптопровайдера произошла ошибка : %s", message), E_INIT_PROVIDER); }
    }
    
    /**
     * @brief Ошибка при завершении работы с текущим криптопровайдером
     */
    public static class ProviderTerminateException extends SKSJException {
    	/**
    	 * This text is identical to TerminateException's, so only the code (1010 here, 1006 there)
    	 * distinguishes them.
    	 */
    	public ProviderTerminateException(Exception ex) { super(String.format("При попытке закрыть текущий активный криптопровайдер произошла ошибка : %s", ex.getMessage()), E_TERMINATE_PROVIDER); }
    }
    
    /**
     * @brief Непредвиденная ошибка СКС
     */
    public static class SKSUnexpectedException extends SKSJException {
    	/**
    	 * The cause is dropped and only its message is kept.
    	 */
    	public SKSUnexpectedException(Exception ex) { super(String.format("SKSUnexpectedException : %s", ex.getMessage()), E_SKS); }
    }
    
    /**
     * @brief Ошибка при завершении работы модуля СКС
     */
    public static class TerminateException extends SKSJException {
    	/**
    	 * Same message as ProviderTerminateException but with code 1006.
    	 */
    	public TerminateException(Exception ex) { super(String.format("При попытке закрыть текущий активный криптопровайдер произошла ошибка : %s", ex.getMessage()), E_TERMINATE); }
    }
    
    /**
     * @brief Задан неверный идентификатор атрибута криптопровайдера
     */
    public static class ProviderAttributeTypeException extends SKSJException {
    	public ProviderAttributeTypeException() { super("Задан неверный идентификатор атрибута криптопровайдера", E_PROVIDER_ATTR_TYPE); }
    }
    
    /**
     * @brief При проверке манифеста произошла ошибка
     */
    public static class ManifestVerifyException extends SKSJException {
    	public ManifestVerifyException() { super("Ошибка при проверке манифеста, возможно подписанные данные были модифицированы", E_MANIFEST_VERIFY); }
    }
    
    /**
     * @brief Отсутствует информация о типе документа
     */
    public static class NoDocumentTypeException extends SKSJException {
    	public NoDocumentTypeException() { super("Отсутствует информация о типе документа", E_NO_DOC_TYPE); }
    }
    
    /**
     * @brief Ошибка обработки xsl uri
     */
    public static class URIParseException extends SKSJException {
    	public URIParseException(Throwable cause) { super(String.format("Ошибка обработки xsl uri : %s", cause.getMessage()), E_URI_PARSE, cause); }
    }
    
    /**
     * @brief Ошибка при проверке хэша документа
     */
    public static class VerifyHashException extends SKSJException {
    	/**
    	 * The short class name is used as a literal prefix, e.g. "VerifyHashException : m".
    	 */
    	public VerifyHashException(String m) { super(String.format("VerifyHashException : %s", m), E_VERIFY_HASH); }
    }
    
    /**
     * @brief Такой файл или каталог не существует
     */
    public static class FileNotFoundException extends SKSJException {
    	/**
    	 * This name matches java.io.FileNotFoundException but the class is unrelated to it. Code
    	 * that imports both must qualify one of them, and catching the java.io type will not catch
    	 * this one.
    	 */
    	public FileNotFoundException(String m) { super(String.format("FileNotFoundException : %s", m), E_FILE_NOT_FOUND); }
    }
    
    /**
     * @brief Ошибка работы с сертификатом
     */
    public static class CertificateException extends SKSJException {
    	/**
    	 * Unrelated to the java.security.cert class of the same name, and the cause is attached.
    	 */
    	public CertificateException(Throwable cause) { super(String.format("CertificateException : %s", cause.getMessage()), E_CERTIFICATE, cause); }
    }
    
    /**
     * @brief Задан некорректный параметр
     */
    public static class IncorrectOptionException extends SKSJException {
    	public IncorrectOptionException(String option) { super(String.format("Задан некорректный параметр : %s", option), E_INCORRECT_OPTION); }
    }
    
    /**
     * @brief Ошибка при передаче аргументов в метод
     */
    public static class IllegalArgumentException extends SKSJException {
    	/**
    	 * The message is a format string. A literal % in it, or a %s with no matching argument,
    	 * makes String.format throw instead of building this exception. Inside this file the name
    	 * shadows java.lang.IllegalArgumentException, and this one is checked.
    	 */
    	public IllegalArgumentException(String message, Object ... args) { super(String.format(message, args), E_ILLEGAL_ARGUMENT); }
    }
    
    /**
     * @brief Общая ошибка в транзакции получения согласия оператора
     */
    public static class CardAcceptException extends SKSJException {
    	/**
    	 * Only ex's message is kept, with no prefix and no cause.
    	 */
    	public CardAcceptException(Throwable ex) { super(String.format("%s", ex.getMessage()), E_CARD_ACCEPT); }
    }
    
    /**
     * @brief Internal server error
     */
    public static class InternalTRNMODException extends SKSJException {
    	/**
    	 * The three TRNMOD exceptions carry fixed texts and codes 1040 to 1042, with no cause or
    	 * details.
    	 */
    	public InternalTRNMODException() { super("Internal server error", E_TRNMOD_INTERNAL); }
    }
  
    /**
     * @brief Request entity too large
     */
    public static class RequestEntityTooLargeTRNMODException extends SKSJException {
    	public RequestEntityTooLargeTRNMODException() { super("Request entity too large", E_TRNMOD_TOO_LARGE); }
    }

    /**
     * @brief Not acceptable
     */
    public static class NotAcceptedTRNMODException extends SKSJException {
    	public NotAcceptedTRNMODException() { super("Not acceptable", E_TRNMOD_NOT_ACCEPTABLE); }
    }
    
    /**
     * The message is passed as is, with code 1043. The name matches
     * javax.xml.transform.TransformerException, but the classes are unrelated.
     */
    public static class TransformerException extends SKSJException {
    	public TransformerException(String message) { super(message, E_TRANSFORM); }
    }
    
    /**
     * The cause is attached and its message is prefixed, with code 1044.
     */
    public static class XMLSignatureException extends SKSJException {
    	public XMLSignatureException(Throwable cause) { super(String.format("XMLSignatureException: %s", cause.getMessage()), E_XML_SIGNATURE, cause); }
    }
    
    public static class CommunicationException extends SKSJException {
    	public CommunicationException() { super("Error when communicating with the native messaging host", E_COMMUNICATION_FAIL); }
    	/**
    	 * The text joins the caller's message with the cause's message, e.g. "read : timeout". A
    	 * null exception throws NullPointerException here.
    	 */
    	public CommunicationException(String message, Throwable exception) { super(String.format("%s : %s", message, exception.getMessage()), E_COMMUNICATION_FAIL, exception); }
    }

}
