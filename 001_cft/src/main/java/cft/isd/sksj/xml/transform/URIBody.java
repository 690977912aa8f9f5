/*
 * Turns a template reference of the form location?algorithm=digest into a location, a bare file
 * name, digest info and a local/remote flag, then checks that a file of that name in the storage
 * directory exists and has that digest. parseURI or create builds the instance, and
 * checkLocalXSLFile uses it: resolveInStorage keeps the path inside the storage directory,
 * readFile loads the bytes, and verifyHash compares digests. Every failure of the check surfaces
 * as an SKSJException. The fields are public and are read directly by SksjXslStorage to choose
 * between the local file and a download.
 */
package cft.isd.sksj.xml.transform;

import com.taltavia.isd.sksj.core.SKSJException;
import com.taltavia.isd.tools.util.DigestInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Структура URI на xsl-преобразование.
 * 
 */
public class URIBody {

    private final static Logger logger = LoggerFactory.getLogger(URIBody.class);

    /**
     * Holds the algorithm and expected Base64 digest from the query part; parseURI always sets it,
     * with nulls when there is no query, while create leaves it null when hashInfo is null.
     */
    public DigestInfo digestInfo;
    public String xslFile;
    public String fileName;
    /**
     * Becomes false only for locations starting with http: or https:; SksjXslStorage rethrows a
     * failed local check instead of downloading while this is true.
     */
    public boolean isLocal = true;

    private URIBody() {
    }
    

    private URIBody(String xslFile, String fileName, DigestInfo digestInfo, boolean isLocal) throws SKSJException {
        this.xslFile = xslFile;
        this.fileName = fileName;
        this.digestInfo = digestInfo;
        this.isLocal = isLocal;
    }

    public static URIBody parseURI(String uri) throws SKSJException {
        if(uri == null) return new URIBody();
        String hash = null;
        String hashType = null;
        String xslFile = null;
        String fileName = null;
        boolean isLocal = true;
        // A reference with more than one "?" matches neither case, so location, file name and
        // digest all stay null.
        String[] args = uri.split("\\?");
        switch (args.length) {
            // No break here: a reference with a query falls through to case 1 and also gets its
            // location and file name.
            case 2:
                String s = args[1];
                int index = s.indexOf("=");
                hashType = s.substring(0, index);
                hash = s.substring(index+1);
            case 1:
                xslFile = args[0];
                isLocal = !xslFile.startsWith("http:") && !xslFile.startsWith("https:");
                // The file name is the text after the last slash; "a.xsl" with no slash is used
                // whole.
                int ix = xslFile.lastIndexOf("/");
                if (ix == -1) {
                    fileName = xslFile;
                } else {
                    fileName = xslFile.substring(ix+1);
                }
            break;
        }
        return new URIBody(xslFile, fileName, new DigestInfo(hashType, hash), isLocal);
    }
    
    /**
     * Builds a local-only reference for a bare file name, with hashInfo parsed by
     * DigestInfo.create; xslFile stays null.
     */
    public static URIBody create(String fileName, String hashInfo) throws SKSJException {
        if (hashInfo == null) {
            final URIBody bURI = new URIBody();
            bURI.fileName = fileName;
            return bURI;
        }
        return  new URIBody(null, fileName, DigestInfo.create(hashInfo), true);
    }

    @Override
    public String toString() {
        return "{\n" +
                String.format("xsl = [%s]\n", xslFile) +
                String.format("digest info = [%s]\n", digestInfo) +
                String.format("file name = [%s]\n", fileName) +
                String.format("is local xsl ? [%s]\n", isLocal) +
                "}";
    }

    /** Записать массив байтов в файл. 
     * @param bytes массив байтов
     * @param destFile файл-приемник
     * @throws SKSJException.AccessDeniedException нет доступа к файлу
     * @throws SKSJException
     */
    private static void writeBytesToFile(byte[] bytes, final Path destFile) throws SKSJException {
        try (InputStream is = new ByteArrayInputStream(bytes)) {
            // REPLACE_EXISTING overwrites any earlier file, and any I/O failure is reported as
            // access denied.
            Files.copy(is, destFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new SKSJException.AccessDeniedException(e);
        }
    }
    
    /** Проверить достоверность файла.
     * @param xslStoredPath каталог хранилища XSL
     * @return ссылка на XSL-файл
     * @throws SKSJException.FileNotFoundException отсутствие локального файла XSL
     * @throws SKSJException.VerifyHashException ошибка проверки хеш значения
     * @throws SKSJException
     */
    public File checkLocalXSLFile(final String xslStoredPath) throws SKSJException {
        // Resolving through resolveInStorage means a name such as "../x.xsl" is rejected before
        // the file system is touched.
        final Path localFile = resolveInStorage(xslStoredPath, fileName);
        final File file = localFile.toFile();
        // A missing file gives FileNotFoundException with its absolute path; a present file with a
        // wrong digest gives VerifyHashException with its name.
        if (file.exists()) {
            logger.info("local xsl file [{}] was found", localFile);
            if (verifyHash(digestInfo.getAlgorithm(), digestInfo.getDigest(), file)) {
                return file;
            } else {
                throw new SKSJException.VerifyHashException(file.getName());
            }
        }
        logger.info("local xsl file [{}] was not found", localFile);
        throw new SKSJException.FileNotFoundException(file.getAbsolutePath());
    }

    /** Получить путь к файлу внутри каталога хранилища XSL.
     * @param base каталог хранилища XSL
     * @param name имя файла
     * @return путь к файлу в каталоге хранилища
     * @throws SKSJException.FileNotFoundException путь указывает за пределы каталога хранилища
     */
    private static Path resolveInStorage(final String base, final String name) throws SKSJException {
        // Example: base "/s/templates" with name "../a.xsl" normalizes to "/s/a.xsl", which is
        // outside the directory and rejected; "" or "." resolves to the directory itself and is
        // rejected too.
        final Path dir = Paths.get(base).toAbsolutePath().normalize();
        final Path p = dir.resolve(name).normalize();
        if (!p.startsWith(dir) || p.equals(dir)) {
            throw new SKSJException.FileNotFoundException(name);
        }
        return p;
    }

    /** Проверить достоверность файла по хеш значению.
     * @param algorithm алгоритм хеширования
     * @param digest ожидаемое хеш значение в Base64
     * @param file проверяемый файл
     * @return true, если хеш файла совпадает с ожидаемым
     */
    private static boolean verifyHash(final String algorithm, final String digest, final File file) {
        // A reference without a query has both values null, so it never passes this check.
        if(algorithm == null || digest == null) {
            logger.error("Some of the arguments is null");
            return false;
        }
        byte[] bytes;
        try {
            bytes = readFile(file);
        } catch (IOException ex) {
            logger.error("Ошибка открытия [{}]: {}", file.toString(), ex.getMessage());
            return false;
        }      
        final String actualDigest;
        try {
            final MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(bytes);
            final byte[] mdbytes = md.digest();
            actualDigest = Base64.getEncoder().encodeToString(mdbytes);
        } catch (NoSuchAlgorithmException ex) {
            logger.error(ex.getMessage());
            return false;
        }
        // Exact string comparison of standard Base64, so the expected digest must match in case
        // and padding.
        if(digest.equals(actualDigest)) {
            logger.info("hash of local xsl=[{}] match with transmitted [{}]", actualDigest, digest);
            return true;
        } else {
            logger.error("hash of local xsl=[{}] don't match with transmitted=[{}]", actualDigest, digest);
            return false;
        }
    }
    
    /** Прочитать содержимое файла.
     * 
     * @param file читаемый файл
     * @return содержимое файла
     * @throws IOException если файл не удалось прочитать полностью
     */
    private static byte[] readFile(final File file) throws IOException {
        try (final InputStream is = new FileInputStream(file)) {

            long length = file.length();

            // The buffer is sized from the length reported before reading.
            byte[] bytes = new byte[(int)length];

            int offset = 0;
            int numRead = 0;
            // read may return fewer bytes than asked for, so this loops until the buffer is full
            // or the stream reports end with -1.
            while (offset < bytes.length
                   && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
                offset += numRead;
            }

            // A file that shrank while being read raises an error instead of returning a buffer
            // with a zero-filled tail.
            if (offset < bytes.length) {
                throw new IOException("Could not completely read file " + file.getName());
            }

            return bytes;
        }
    }

}
