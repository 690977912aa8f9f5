package com.taltavia.isd.sksj.api;

import java.util.List;

/**
 * Members are grouped by SksjAnnotation category markers such as Error, GUI, Providers, KeyAPI,
 * Signature and Attachments.
 */
public interface ISKSJObject {

    @SksjAnnotation.Error
    long getErrCode();

    @SksjAnnotation.Error
    String getErrText();

    @SksjAnnotation.Error
    void resetError();

    /**
     * Both level setters are deprecated and take the level as a name string.
     */
    @Deprecated
    @SksjAnnotation.Logging
    void setLogLevel4SKS(String levelStr);

    @Deprecated
    @SksjAnnotation.Logging
    void setLogLevel4FUN(String levelStr);

    @SksjAnnotation.Language
    void setLanguage(String language);

    @SksjAnnotation.Language
    String getLanguage();

    /**
     * Отобразить на экране диалоговое окно с поясняющим текстом и заголовком.
     *
     * @param message - строка текста, отображаемая в окне;
     * @param caption - строка текста, содержащая заголовок окна;
     * @param type    - тип окна
     * @return номер нажатой кнопки
     */
    @SksjAnnotation.GUI
    int showMessageBox(String message, String caption, int type);

    /**
     * Задает цвета для окон диалогов
     *
     * @param windowid номер окна
     * @param rgbstr   код цвета
     */
    @SksjAnnotation.GUI
    void setViewColor(int windowid, String rgbstr);

    /**
     * Возвращает номер версии данной библиотеки.
     *
     * @return строка - версия библиотеки
     */
    @SksjAnnotation.General
    String getVersion();

    /**
     * Возвращает версию продукта.
     *
     * @return Версия продукта
     */
    @SksjAnnotation.General
    String getProductVersion();

    /**
     * idx indexes the same provider table that setProvider takes. flag picks the attribute in both
     * this method and the one for the current provider.
     */
    @SksjAnnotation.Providers
    String getProviderAttr(int idx, int flag);

    @SksjAnnotation.Providers
    String getCurrentProviderAttr(int flag);

    /**
     * Подключение к крипто-провайдеру с указанным в параметре номером.
     * Список доступных провайдеров можно получить с помощью метода getProviderAttr().
     *
     * @param i_prov_i - индекс из таблицы крипто-провайдеров
     * @return TRUE при успешном подключении, иначе FALSE.
     */
    @SksjAnnotation.Providers
    boolean setProvider(int i_prov_i);

    @SksjAnnotation.Providers
    void clean();


    /**
     * Импорт ключа.
     *
     * @param i_key_i - индекс ключа
     * @return TRUE в случае успеха, иначе FALSE.
     */
    @SksjAnnotation.KeyAPI
    boolean importKey(int i_key_i);

    /**
     * Возвращает сертификат с указанным номером в кодировке Base64.
     *
     * @param i_cert_i - номер сертификата
     * @return сертификат в кодировке Base64
     */
    @SksjAnnotation.KeyAPI
    String getCert(int i_cert_i);

    /**
     * Certificates are passed in Base64 here and in validateCertificate, but by int number in
     * getCert and importKey.
     */
    @SksjAnnotation.KeyAPI
    ICertInfo getCertInfo(String cert);

    boolean validateCertificate(String cert);

    /**
     * Экспорт сертификата в файл.
     * При закрытии окна по кнопке отмены, метод возвращает FALSE.
     *
     * @return Если пользователь успешно проэкспортировал сертификат, то возвращается TRUE,
     * в иных случаях  - FALSE.
     */
    @SksjAnnotation.KeyAPI
    boolean exportCert();

    @SksjAnnotation.FileKeyAPI
    String getKeyDir();

    @SksjAnnotation.FileKeyAPI
    void changeKeyDir();

    /**
     * The return type is boxed, so callers must allow for null before unboxing.
     */
    @SksjAnnotation.FileKeyAPI
    Boolean checkKeyDir();

    /**
     * Вызов диалога смены пароля закрытого ключа.
     *
     * @param i_pin_i - номер ключа, для которого вызывается смена пароля
     * @return TRUE в случае успеха, иначе FALSE.
     */
    @SksjAnnotation.FileKeyAPI
    boolean changeKeyPwd(int i_pin_i);

    /**
     * Аутентификация на носителе ключа.
     */
    @SksjAnnotation.CardKeyAPI
    void acceptCard();

    /**
     * Вызов диалога смены ПИН-кода носителя.
     *
     * @param pin_type - тип ПИН-кода
     */
    @SksjAnnotation.CardKeyAPI
    void changePIN(int pin_type);

    /**
     * Разблокировка ПИН-кода носителя.
     */
    @SksjAnnotation.CardKeyAPI
    void unblockPIN();

    /**
     * Возвращает свойства носителя ключа.
     * Перед вызовом метода должно быть произведено указание на требуемый носитель.
     *
     * @return свойства носителя
     */
    @SksjAnnotation.CardKeyAPI
    ICardInfo getCardInfo();

    /**
     * This is the list counterpart of getCardInfo.
     */
    @SksjAnnotation.CardKeyAPI
    List<ICardInfo> getCardsInfo();

    /**
     * Выбор носителя по дескриптору с вводом ПИН-кода
     */
    @SksjAnnotation.CardKeyAPI
    void setCardByHandle(int id, String serial);

    @SksjAnnotation.CardKeyAPI
    List<ICardContainer> getCardContainers();

    @SksjAnnotation.CardKeyAPI
    List<ICardContainer> getCryptoProContainers();

    /**
     * A container can be selected by int position or by a String, and the overload is chosen by
     * argument type.
     */
    @SksjAnnotation.CardKeyAPI
    void setCardContainer(int listIdx);

    @SksjAnnotation.CardKeyAPI
    void setCardContainer(String container);

    /**
     * Deletion needs both the container id and the flags that pick its keys.
     */
    @SksjAnnotation.CardKeyAPI
    void deleteCardContainer(int id, int flags);

    @SksjAnnotation.KeyManagement
    void markCertRequestAsPaired(boolean paired);

    /**
     * Формирование запроса на сертификат
     *
     * @param certtype - номер преднастроенных параметров запроса,
     *                 задаваемый для соответствующего
     *                 преднастроенного набора при его описании
     */
    @SksjAnnotation.KeyManagement
    String genRequestCert(int certtype, String u_name);

    /**
     * This is the same request as the two-argument form plus extended key usage OIDs.
     */
    @SksjAnnotation.KeyManagement
    String genRequestCert(int certtype, String u_name, String ekuOIDs);

    @SksjAnnotation.KeyManagement
    boolean putCert(int certtype, String filename);

    /**
     * These are the re-registration counterparts of genRequestCert and putCert, and share the
     * certtype numbering.
     */
    @SksjAnnotation.KeyManagement
    String genReRegisterRequestCert(int certtype);

    @SksjAnnotation.KeyManagement
    String genReRegisterRequestCert(int certtype, String ekuOIDs);

    @SksjAnnotation.KeyManagement
    boolean putReRegisteredCert(int certtype, String filename);

    /**
     * Проверка наличия XSL-преобразования в хранилище
     *
     * @param name  - имя XSLT-преобразования
     * @param XSLEx - XSLT-преобразование
     * @return TRUE, если в хранилище такое находится или FALSE в противном случае.
     */
    @SksjAnnotation.XslStorage
    boolean checkXsl(String name, String XSLEx);

    /**
     * Сохранение XSL-преобразования в хранилище
     *
     * @param name  - имя XSLT-преобразования
     * @param XSLEx - XSLT-преобразование
     */
    @SksjAnnotation.XslStorage
    void storeXsl(String name, String XSLEx);

    /**
     * The XMLDSig standard is set and read as an int code.
     */
    @SksjAnnotation.Signature
    void setStandardXMLDSig(int i_xml_sig_i);

    @SksjAnnotation.Signature
    int getStandardXMLDSig();

    @SksjAnnotation.Signature
    void setHashAlgorithm(String HashAlg);

    /**
     * Вызов функции формирования электронной подписи XML-файла в формате
     * «enveloped».
     *
     * @param input - имя XML-файла для подписи
     */
    @SksjAnnotation.Signature
    String createSignature(String input);

    /**
     * Вызов функции формирования электронной подписи XML-файла с возможностью выбора формата
     *
     * @param input  - имя XML-файла для подписи,
     * @param detach - признак формата (TRUE – разделяемый формат «detached» и иначе – присоединённой)
     */
    String createSignature(String input, boolean detach);

    @SksjAnnotation.Signature
    boolean verifySignature(String input);

    /**
     * With showDocument the verified document is shown with its signatures.
     */
    @SksjAnnotation.Signature
    boolean verifySignature(String input, boolean showDocument);

    /**
     * Вызов функции формирования электронной подписи XML-файла с возможностью выбора формата
     *
     * @param input - имя XML-файла для подписи
     */
    @SksjAnnotation.Signature
    Object createSignatureEx(String input, String tType, int tIndex);

    /**
     * Вызов функции формирования электронной подписи XML-файла с возможностью выбора формата
     *
     * @param input  - имя XML-файла для подписи,
     * @param idList - список идентификаторов
     */
    @SksjAnnotation.Signature
    Object createSignatureEx(String input, String tType, String idList);

    /**
     * Добавление к пакету на подпись XML-файла, указанного по его имени в параметре
     *
     * @param filename - имя файла, содержимое которого идёт на подпись
     */
    @SksjAnnotation.Signature
    void addToSignatureQuery(String filename);

    @SksjAnnotation.Signature
    void addURIToSignatureQuery(String uri, int index);

    @SksjAnnotation.Signature
    void addToSignatureQueryWithURI(String filename, String uri);

    /**
     * Очистка пакета файлов на подпись
     */
    @SksjAnnotation.Signature
    void clearSignatureQuery();

    /**
     * Выполнение подписи пакета ранее добавленных файлов
     *
     * @return список подписанных данных
     */
    @SksjAnnotation.Signature
    ISignedDataList signQuery();

    /**
     * Начало группового подписания. Данные для групповой подписи
     * (вызовами метода signQueryByOne) находятся внутри компонента и
     * удаляются вызовом метода stopSignQuery().
     */
    @SksjAnnotation.Signature
    boolean startSignQuery();

    /**
     * Подписание очередного элемента группового подписания
     *
     * @return подписанные данные
     */
    @SksjAnnotation.Signature
    ISignedDataToken signQueryByOne(int index);

    /**
     * Очистка внутренних данных после групповой подписи
     */
    @SksjAnnotation.Signature
    void stopSignQuery();

    /**
     * flags is an int code and data is the input.
     */
    @SksjAnnotation.Signature
    String createCMS(int flags, String data);

    @SksjAnnotation.Attachments
    String getTRNMOD();

    @SksjAnnotation.Attachments
    void setTRNMOD(String f);

    @SksjAnnotation.Attachments
    void disableAttachInfoStrongMode(boolean disableStrongMode);

    @SksjAnnotation.Attachments
    boolean addFile();

    @SksjAnnotation.Attachments
    boolean addURI(String URI);

    @SksjAnnotation.Attachments
    boolean addLocalAndRemoteURI(String LocalURI, String RemoteURI);

    @SksjAnnotation.Attachments
    void removeURI();

    /**
     * The index selects one entry of the URI list, whose size getURIListSize reports.
     */
    @SksjAnnotation.Attachments
    String getURIElement(int i);

    @SksjAnnotation.Attachments
    int getURIListSize();

    /**
     * The key carrier type is read and written as an int.
     */
    int getKeyCarrier();

    void setKeyCarrier(int i_carrier_type);

    int getCryptoProInfo();

    /**
     * Возвращает сведения о системе
     */
    String getSystemInfo(int state);

    /**
     * Устанавливает использование хранилища по-умолчанию для показа пользователю. Актуально после использования метода
     * importKey.
     *
     */
    void useSystemStore(boolean state);

    /**
     * Устанавливает использование хранилище по-умолчанию для показа пользователю. Актуально после использования метода
     * importKey.
     *
     * @param hash - хэш сертификата
     */
    void useSystemStoreByCertHash(String hash);
}
