/*
 * Exposes the signing, certificate, card and key-store operations of one SKSJCore instance through
 * the ISKSJObject interface, and also accepts calls as JSON text through invoke. invoke parses the
 * text into an SKSJMethod, runs it against this object and turns the SKSJResult back into JSON
 * with a GsonConverter. Most operations require a successful init first: the isInit flag guards
 * them, and a call made before init throws InitFailedAtRuntime instead of reaching the core. Each
 * operation wraps its single core call in an anonymous Executor, passing a log label and often a
 * text form of its arguments. Failures in init, destroy and invoke are stored through the static
 * SKSJCore.setLastError rather than thrown, and the error methods read that stored value back.
 */
package com.taltavia.isd.sksj.core;

import cft.isd.sksj.base.SKSJMount;
import cft.isd.sksj.core.SKSJCore;

import com.taltavia.isd.sksj.api.ICardContainer;
import com.taltavia.isd.sksj.api.ICardInfo;
import com.taltavia.isd.sksj.api.ICertInfo;
import com.taltavia.isd.sksj.api.ISKSJObject;
import com.taltavia.isd.sksj.api.ISignedDataList;
import com.taltavia.isd.sksj.api.ISignedDataToken;
import com.taltavia.isd.sksj.core.json.GsonConverter;
import com.taltavia.isd.sksj.core.json.JsonConverter;
import com.google.gson.JsonParseException;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SKSJObject implements ISKSJObject {
    /**
     * Shared by all instances; it receives the init and destroy banners and the trace lines
     * written by the methods that have no init guard.
     */
    private static final Logger logger = LoggerFactory.getLogger(SKSJObject.class);

    /**
     * Set only after both the mount step and the core init succeed, and cleared only after the
     * core destroy succeeds; each guarded method reads it before touching sksjCore. A failed init
     * leaves it false, so a later init call retries the whole sequence.
     */
    private boolean isInit = false;

    /**
     * Created once in the constructor and never replaced, so a destroy followed by a new init
     * reuses this same core object.
     */
    private final SKSJCore sksjCore;
    /**
     * Converts between JSON text and SKSJMethod, SKSJResult or the stored error; invoke is its
     * only user in this class.
     */
    private final JsonConverter jsonConverter;

    /**
     * Builds the core and the converter but does no setup of its own, so isInit stays false and
     * every guarded method throws until init succeeds.
     */
    public SKSJObject() {
        sksjCore = new SKSJCore();
        jsonConverter = new GsonConverter();
    }

    /**
     * A second call after a successful init returns at once without logging anything. An
     * SKSJException is stored as it is, while any other Throwable, Errors included, is wrapped in
     * UnexpectedErrorException and stored. Because nothing is thrown and the method returns void,
     * a caller learns about a failed init only through getErrCode or getErrText.
     */
    public void init() {
        if (isInit) {
            return;
        }

        try {
            // Runs before the start banner, so a mount failure still logs the end banner from the
            // finally block but never the start banner.
            SKSJMount.initialize();

            logger.info("===== SKSJ initialization start =====");
            sksjCore.init();

            // Reached only when both calls above returned normally; any exception skips it and
            // leaves the object uninitialized.
            isInit = true;
        } catch (SKSJException ex) {
            SKSJCore.setLastError(ex);
        } catch (Throwable ex) {
            SKSJCore.setLastError(new SKSJException.UnexpectedErrorException(ex));
        } finally {
            // Runs on success and on failure alike, so each init call that gets past the guard
            // logs exactly one end banner.
            logger.info("===== SKSJ initialization end =====");
        }
    }

    /**
     * Does nothing unless init succeeded. If the core destroy throws, isInit stays true, so the
     * guarded methods stay callable and destroy can be called again; as in init, the failure is
     * stored as the last error and not thrown.
     */
    public void destroy() {
        if (!isInit) {
            return;
        }

        try {
            logger.info("===== SKSJ termination start =====");
            sksjCore.destroy();
            isInit = false;
        } catch (SKSJException ex) {
            SKSJCore.setLastError(ex);
        } catch (Throwable ex) {
            SKSJCore.setLastError(new SKSJException.UnexpectedErrorException(ex));
        } finally {
            logger.info("===== SKSJ termination end =====");
        }
    }

    /**
     * Entry point for JSON-encoded calls. When parsing and the reflective call work, the
     * SKSJResult is serialized; every failure path instead stores an error and serializes that, so
     * the method answers with JSON text rather than an exception, as long as the converter itself
     * does not throw.
     */
    public String invoke(String json) {
        // A null message is treated as a communication failure. It is stored first because the
        // return line reads it back through getLastError to serialize it.
        if (json == null) {    //error recv
            SKSJCore.setLastError(new SKSJException.CommunicationException());
            return jsonConverter.toJSON(SKSJCore.getLastError());
        }
        try {
            // NoSuchMethodException, InvocationTargetException and IllegalAccessException are
            // checked exceptions, so these two calls are their only possible sources here; each is
            // wrapped in a CommunicationException with its own message.
            SKSJMethod sksjMethod = jsonConverter.toSKSJMethod(json);
            SKSJResult result = sksjMethod.invoke(this);
            return jsonConverter.toJSON(result);
        } catch (JsonParseException ex) {
            SKSJCore.setLastError(new SKSJException.CommunicationException("Exception while handle message", ex));
        } catch (NoSuchMethodException ex) {
            SKSJCore.setLastError(new SKSJException.CommunicationException("NoSuchMethodException", ex));
        } catch (InvocationTargetException ex) {
            SKSJCore.setLastError(new SKSJException.CommunicationException("InvocationTargetException", ex));
        } catch (IllegalAccessException ex) {
            SKSJCore.setLastError(new SKSJException.CommunicationException("IllegalAccessException", ex));
        } catch (Throwable ex) {
            // Only the catch-all looks at the cause. A throwable whose cause is
            // InitFailedAtRuntime is reported as InitFailed; anything else becomes
            // UnexpectedErrorException with the class, a colon and the message, for example "class
            // java.lang.NullPointerException: null" for a NullPointerException that carries no
            // message.
            if (ex.getCause() instanceof SKSJException.InitFailedAtRuntime) {
                SKSJCore.setLastError(new SKSJException.InitFailed());
            } else {
                SKSJCore.setLastError(new SKSJException.UnexpectedErrorException(ex.getClass() + ": " + ex.getMessage()));
            }
        }
        // Reached after any caught exception; it serializes whatever error the matching branch has
        // just stored.
        return jsonConverter.toJSON(SKSJCore.getLastError());
    }

// region error

    @Override
    public long getErrCode() {
        // Reads the code of the error held by SKSJCore's static error accessors, not by this
        // instance's core, so the value reflects the latest failure stored from any path,
        // including init and invoke. There is no init guard, so this works before init.
        long code = new Executor<Long>() {
            @Override
            public Long run() {
                return SKSJCore.getLastError().getCode();
            }
        }.execute();
        // The isTraceEnabled check keeps the string concatenation from running when trace logging
        // is off; the same check appears in every traced method here.
        if (logger.isTraceEnabled()) {
            logger.trace("- error code " + code);
        }
        return code;
    }

    /**
     * Like getErrCode, it needs no init and returns the text of the statically stored error, not
     * anything held by this instance.
     */
    @Override
    public String getErrText() {
        if (logger.isTraceEnabled()) {
            logger.trace("- error text");
        }
        return new Executor<String>() {
            @Override
            public String run() {
                return SKSJCore.getLastError().getText();
            }
        }.execute();
    }

    /**
     * Calls SKSJCore.resetLastError, the counterpart of the setLastError calls in init, destroy
     * and invoke; no init is required.
     */
    @Override
    public void resetError() {
        if (logger.isTraceEnabled()) {
            logger.trace("- reset error");
        }
        new Executor<Void>() {
            @Override
            public Void run() {
                SKSJCore.resetLastError();
                return null;
            }
        }.execute();
    }

// endregion

// region settings

    @Override
    public void setLogLevel4SKS(final String level) {
        // The guard throws an unchecked exception instead of storing a last error, so a call made
        // before init reaches a direct caller as an exception; every guarded method below repeats
        // this pattern.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        // The level is passed unchanged to the core and, as argument text, to execute alongside
        // the label.
        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.setLogLevel4SKS(level);
                return null;
            }
        }.execute("set sks log level", level);
    }

    /**
     * Same shape as setLogLevel4SKS, but it calls the core's setLogLevel4FUN.
     */
    @Override
    public void setLogLevel4FUN(final String level) {
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.setLogLevel4FUN(level);
                return null;
            }
        }.execute("set fun log level", level);
    }

    /**
     * Unlike the two log-level setters, its run declares SKSJException, because the core's
     * setLanguage may throw it.
     */
    @Override
    public void setLanguage(final String lang) {
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.setLanguage(lang);
                return null;
            }
        }.execute("set lang", lang);
    }

    /**
     * Passes true as the second argument to execute instead of argument text; many of the getters
     * and boolean operations below end their execute call with true in the same way.
     */
    @Override
    public String getLanguage() {
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<String>() {
            @Override
            public String run() {
                return sksjCore.getLanguage();
            }
        }.execute("get lang", true);
    }

    /**
     * One of the few operations with no init guard, so it forwards to the core even before init.
     * Its Executor is built with 0, as in getURIListSize.
     */
    @Override
    public int showMessageBox(final String lpText, final String lpCaption, final int uType) {
        if (logger.isTraceEnabled()) {
            logger.trace("- show message box");
        }

        return new Executor<Integer>(0) {
            @Override
            public Integer run() {
                return sksjCore.showMessageBox(lpText, lpCaption, uType);
            }
        }.execute();
    }

    /**
     * The argument text is a bracketed pair; for example, id 3 and color "red" give "[3, red]".
     */
    @Override
    public void setViewColor(final int id, final String color) {
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.setViewColor(id, color);
                return null;
            }
        }.execute("set color of view", "[" + id + ", " + color + "]");
    }

    /**
     * Has no init guard and builds its Executor with no constructor argument, whereas
     * getProductVersion passes null.
     */
    @Override
    public String getVersion() {
        if (logger.isTraceEnabled()) {
            logger.trace("- get version");
        }

        return new Executor<String>() {
            @Override
            public String run() {
                return sksjCore.getVersion();
            }
        }.execute();
    }

    /**
     * Also callable before init; unlike getVersion, its run may throw SKSJException.
     */
    @Override
    public String getProductVersion() {
        if (logger.isTraceEnabled()) {
            logger.trace("- get product version");
        }

        return new Executor<String>(null) {
            @Override
            public String run() throws SKSJException {
                return sksjCore.getProductVersion();
            }
        }.execute();
    }

    /**
     * Needs init; only the label goes to execute, because there are no arguments to log.
     */
    @Override
    public void clean() {
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.clean();
                return null;
            }
        }.execute("clean");
    }

//endregion

//region csp

    @Override
    public boolean setProvider(final int prv_id) {
        // The provider id becomes argument text by concatenation with an empty string, so 2
        // becomes "2". Like most boolean operations here, its Executor is built with false.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() throws SKSJException {
                return sksjCore.setProvider(prv_id);
            }
        }.execute("set csp", "" + prv_id, true);
    }

    @Override
    public String getCurrentProviderAttr(final int attr_type) {
        // Builds a String Executor with null and ends execute with the argument text, with no
        // trailing true, unlike getProviderAttr below.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<String>(null) {
            @Override
            public String run() throws SKSJException {
                return sksjCore.getCurrentProviderAttr(attr_type);
            }
        }.execute("current provider attr", "" + attr_type);
    }

    @Override
    public String getProviderAttr(final int num, final int attr_type) {
        // The argument text joins both numbers; for example, num 1 and attr_type 4 give "1, 4".
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<String>(null) {
            @Override
            public String run() throws SKSJException {
                return sksjCore.getProviderAttr(num, attr_type);
            }
        }.execute("provider attr", "" + num + ", " + attr_type, true);
    }

    @Override
    public boolean importKey(final int key_type) {
        // The key type is forwarded to the core and also logged as text, followed by true.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() throws SKSJException {
                return sksjCore.importKey(key_type);
            }
        }.execute("import key", "" + key_type, true);
    }

    @Override
    public String getCert(final int key_type) {
        // Returns the core's certificate text for the given key type; the key type also goes into
        // the execute text.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<String>() {
            @Override
            public String run() throws SKSJException {
                return sksjCore.getCert(key_type);
            }
        }.execute("get certificate", "" + key_type);
    }

    @Override
    public ICertInfo getCertInfo(final String cert) {
        // The certificate text goes to the core but not to execute, which receives only the label.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<ICertInfo>() {
            @Override
            public ICertInfo run() throws SKSJException {
                return sksjCore.getCertInfo(cert);
            }
        }.execute("certificate info");
    }

    @Override
    public boolean validateCertificate(final String cert) {
        // Delegates to the core's validateCertificateChain, whose name differs from this method's.
        // The certificate text is not passed to execute; only the label and true are.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() throws SKSJException {
                return sksjCore.validateCertificateChain(cert);
            }
        }.execute("validate certificate chain", true);
    }

    @Override
    public boolean exportCert() {
        // Takes no arguments and builds its Boolean Executor with false, as most boolean
        // operations here do.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() throws SKSJException {
                return sksjCore.exportCert();
            }
        }.execute("export cert");
    }

    @Override
    public String getKeyDir() {
        // Reads the key directory from the core and passes only the label and true to execute.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<String>() {
            @Override
            public String run() {
                return sksjCore.getKeyDir();
            }
        }.execute("key dir", true);
    }

    @Override
    public void changeKeyDir() {
        // Has no arguments and no return value; the whole change happens inside the core call.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.changeKeyDir();
                return null;
            }
        }.execute("change key dir");
    }

    @Override
    public Boolean checkKeyDir() {
        // The only Boolean operation whose Executor is built with true rather than false; it also
        // returns a boxed Boolean where the others return a primitive boolean.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Boolean>(true) {
            @Override
            public Boolean run() {
                return sksjCore.checkKeyDir();
            }
        }.execute("check key dir", true);
    }

    @Override
    public boolean changeKeyPwd(final int type) {
        // The type is logged as text, and true closes the execute call, as in importKey.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() throws SKSJException {
                return sksjCore.changeKeyPwd(type);
            }
        }.execute("change password", "" + type, true);
    }

    //endregion

    //region smart card
    @Override
    public void acceptCard() {
        // Forwards to the core with no arguments and logs only the label.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.acceptCard();
                return null;
            }
        }.execute("accept card");
    }

    @Override
    public void changePIN(final int pinNumber) {
        // The PIN number goes to the core but not into the execute text, unlike most numeric
        // arguments in this class.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.changePIN(pinNumber);
                return null;
            }
        }.execute("change PIN");
    }

    @Override
    public void unblockPIN() {
        // Same guarded pattern as changePIN, without an argument.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.unblockPIN();
                return null;
            }
        }.execute("unblock PIN");
    }

    @Override
    public ICardInfo getCardInfo() {
        // Returns a single card description from the core, while getCardsInfo below returns a
        // list.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<ICardInfo>() {
            @Override
            public ICardInfo run() throws SKSJException {
                return sksjCore.getCardInfo();
            }
        }.execute("card info");
    }

    @Override
    public List<ICardInfo> getCardsInfo() {
        // Returns the core's list unchanged; the label alone goes to execute.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<List<ICardInfo>>() {
            @Override
            public List<ICardInfo> run() throws SKSJException {
                return sksjCore.getCardsInfo();
            }
        }.execute("cards info");
    }

    @Override
    public void setCardByHandle(final int id, final String serial) {
        // Builds the argument text with String.format; for example, id 5 and serial "0A1B" give
        // "id [5], serial [0A1B]".
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.setCardByHandle(id, serial);
                return null;
            }
        }.execute("set card", String.format("id [%d], serial [%s]", id, serial));
    }

    @Override
    public List<ICardContainer> getCardContainers() {
        // Returns the core's container list unchanged.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<List<ICardContainer>>() {
            @Override
            public List<ICardContainer> run() throws SKSJException {
                return sksjCore.getCardContainers();
            }
        }.execute("card containers info");
    }

    @Override
    public List<ICardContainer> getCryptoProContainers() {
        // Same shape as getCardContainers, but it asks the core for its second kind of container
        // list.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<List<ICardContainer>>() {
            @Override
            public List<ICardContainer> run() throws SKSJException {
                return sksjCore.getCryptoProContainers();
            }
        }.execute("CryptoPro containers info");
    }

    @Override
    public void setCardContainer(final int id) {
        // Selects a container by number; the by-name overload below has a run that declares no
        // checked exception.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.setCardContainer(id);
                return null;
            }
        }.execute("set container id", "" + id);
    }

    @Override
    public void setCardContainer(final String name) {
        // The empty-string concatenation turns a null name into the text "null" for execute, while
        // the core still receives the null itself.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.setCardContainer(name);
                return null;
            }
        }.execute("set container name", "" + name);
    }

    @Override
    public void deleteCardContainer(final int id, final int flags) {
        // Both values go into the argument text; for example, id 1 and flags 0 give "1, 0".
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.deleteCardContainer(id, flags);
                return null;
            }
        }.execute("delete container", "" + id + ", " + flags);
    }

    /**
     * Same guarded pattern; only the label is passed, and the core's card type string is returned.
     */
    public String getCardType() {
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<String>() {
            @Override
            public String run() throws SKSJException {
                return sksjCore.getCardType();
            }
        }.execute("card type");
    }

    //endregion

    //region new certificate creation

    @Override
    public void markCertRequestAsPaired(final boolean isPaired) {
        // The flag is logged as the text "true" or "false".
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.markCertRequestAsPaired(isPaired);
                return null;
            }
        }.execute("certificate request will mark as paired", "" + isPaired);
    }

    @Override
    public String genRequestCert(int flags, String subject) {
        // Delegates with null EKU OIDs, so the guard and the logging happen in the three-argument
        // form.
        return genRequestCert(flags, subject, null);
    }

    @Override
    public String genRequestCert(final int flags, final String subject, final String ekuOIDs) {
        // The argument text includes the subject, the OIDs and the flags; for example, flags 0,
        // subject "CN=Test" and null OIDs give "DN: [CN=Test], EDU OIDs: [null], 0".
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<String>() {
            @Override
            public String run() throws SKSJException {
                return sksjCore.genRequestCert(flags, subject, ekuOIDs);
            }
        }.execute("generate new certificate request", "DN: [" + subject + "], EDU OIDs: [" + ekuOIDs + "], " + flags);
    }

    @Override
    public boolean putCert(final int CType, final String crt) {
        // Its run declares the broad Exception rather than SKSJException as the other runs do; the
        // certificate text itself is not logged, only the type.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() throws Exception {
                return sksjCore.putCert(CType, crt);
            }
        }.execute("put new certificate", "" + CType);
    }

    //endregion

    //region certificate reregister

    @Override
    public String genReRegisterRequestCert(int flags) {
        // Delegates with null EKU OIDs to the two-argument form, which holds the guard.
        return genReRegisterRequestCert(flags, null);
    }

    @Override
    public String genReRegisterRequestCert(final int flags, final String ekuOIDs) {
        // The argument text, for example, is "EDU OIDs: [null], 2" when flags is 2 and no OIDs are
        // given.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<String>() {
            @Override
            public String run() throws SKSJException {
                return sksjCore.genReRegisterRequestCert(flags, ekuOIDs);
            }
        }.execute("generate certificate request", "EDU OIDs: [" + ekuOIDs + "], " + flags);
    }

    @Override
    public boolean putReRegisteredCert(final int CType, final String crt) {
        // Mirrors putCert for re-registration, but its run declares only SKSJException.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() throws SKSJException {
                return sksjCore.putReRegisteredCert(CType, crt);
            }
        }.execute("put certificate", "" + CType);
    }

    //endregion

    //region signer

    @Override
    public boolean checkXsl(final String name, final String hash) {
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() {
                return sksjCore.checkXsl(name, hash);
            }
        }.execute("check xsl in local storage", name + "?" + hash, true);
    }

    @Override
    public void storeXsl(final String xmls, final String xsl) {
        // Neither argument reaches execute, which receives only the label.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.storeXsl(xmls, xsl);
                return null;
            }
        }.execute("store xsl");
    }

    @Override
    public void setStandardXMLDSig(final int id) {
        // The format id is logged as text; getStandardXMLDSig reads it back from the core.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.setStandardXMLDSig(id);
                return null;
            }
        }.execute("set signature format", "" + id);
    }

    @Override
    public int getStandardXMLDSig() {
        // Returns a primitive int from an Executor built with no constructor argument, and ends
        // execute with true.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Integer>() {
            @Override
            public Integer run() {
                return sksjCore.getStandardXMLDSig();
            }
        }.execute("signature format", true);
    }

    @Override
    public void setHashAlgorithm(final String digest) {
        // The digest name goes unchanged to both the core and the execute text.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.setHashAlgorithm(digest);
                return null;
            }
        }.execute("hash alg", digest);
    }

    @Override
    public String createSignature(final String doc, final boolean detached) {
        // The document text goes only to the core; execute receives just the label.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<String>() {
            @Override
            public String run() throws SKSJException {
                return sksjCore.createSignature(doc, detached);
            }
        }.execute("create signature");
    }

    @Override
    public String createSignature(final String doc) {
        // Passes detached as false straight to the core instead of delegating to the two-argument
        // overload, so it runs its own guard; both overloads log the same label.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<String>() {
            @Override
            public String run() throws SKSJException {
                return sksjCore.createSignature(doc, false);
            }
        }.execute("create signature");
    }


    @Override
    public boolean verifySignature(String document) {
        // Defaults showDocument to true and relies on the two-argument form for the guard.
        return verifySignature(document, true);
    }


    @Override
    public boolean verifySignature(final String document, final boolean showDocument) {
        // The flag is logged as "yes" or "no" rather than as a raw boolean.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() throws SKSJException {
                return sksjCore.verifySignature(document, showDocument);
            }
        }.execute("verify signature, show document", showDocument ? "yes" : "no", true);
    }

    @Override
    public Object createSignatureEx(final String options, final String data, final int flag) {
        // The argument text carries the options and the flag but not the data; for example,
        // options "x" and flag 1 give "OPTION: [x], 1".
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Object>(null) {
            @Override
            public Object run() throws SKSJException {
                return sksjCore.createSignatureEx(options, data, flag);
            }
        }.execute("create signature, extended ", "OPTION: [" + options + "], " + flag);
    }

    @Override
    public Object createSignatureEx(final String options, final String data, final String data2) {
        // The string overload logs only the options; neither data argument is passed to execute.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Object>(null) {
            @Override
            public Object run() throws SKSJException {
                return sksjCore.createSignatureEx(options, data, data2);
            }
        }.execute("create signature, extended ", "OPTION: [" + options + "]");
    }

    @Override
    public void addToSignatureQuery(final String data) {
        // Adds one item to the signing queue held by the core; this class keeps no queue state of
        // its own.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.addToSignatureQuery(data);
                return null;
            }
        }.execute("add to query");
    }

    @Override
    public void addURIToSignatureQuery(final String uri, final int index) {
        // The argument text, for example, is "[file.xml] to 2" for that URI at index 2.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.addURIToSignatureQuery(uri, index);
                return null;
            }
        }.execute("add uri to query", "[" + uri + "] to " + index);
    }

    @Override
    public void addToSignatureQueryWithURI(final String data, final String uri) {
        // Only the URI is logged, in brackets; the data goes only to the core.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.addToSignatureQueryWithURI(data, uri);
                return null;
            }
        }.execute("add to query with uri", "[" + uri + "]");
    }

    @Override
    public void clearSignatureQuery() {
        // Clears the queue in the core and logs only the label.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.clearSignatureQuery();
                return null;
            }
        }.execute("clear query");
    }

    @Override
    public ISignedDataList signQuery() {
        // Returns whatever list the core produces for the queued items.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<ISignedDataList>() {
            @Override
            public ISignedDataList run() throws SKSJException {
                return sksjCore.signQuery();
            }
        }.execute("create all signatures in query");
    }

    @Override
    public boolean startSignQuery() {
        // This method, signQueryByOne and stopSignQuery are separate forwards, and this class
        // keeps no state between them, so any required call order is enforced only inside the
        // core.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() throws SKSJException {
                return sksjCore.startSignQuery();
            }
        }.execute("start sign query", true);
    }

    @Override
    public ISignedDataToken signQueryByOne(final int index) {
        // The index is logged as text and passed unchanged to the core.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<ISignedDataToken>() {
            @Override
            public ISignedDataToken run() throws SKSJException {
                return sksjCore.signQueryByOne(index);
            }
        }.execute("create signature in query", "" + index);
    }

    @Override
    public void stopSignQuery() {
        // Ends the step-by-step signing started by startSignQuery; it has no arguments and logs
        // only the label.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.stopSignQuery();
                return null;
            }
        }.execute("stop sign query");
    }

    @Override
    public String createCMS(final int flags, final String data) {
        // The flags are logged, but the data goes only to the core.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<String>() {
            @Override
            public String run() throws SKSJException {
                return sksjCore.createCMS(flags, data);
            }
        }.execute("create CMS", "" + flags);
    }

//endregion

//region transport

    @Override
    public String getTRNMOD() {
        // Reads the transport module setting and ends execute with true.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<String>() {
            @Override
            public String run() {
                return sksjCore.getTRNMOD();
            }
        }.execute("transport module", true);
    }

    @Override
    public void setTRNMOD(final String trnmod) {
        // The module name goes unchanged to both the core and the execute text.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.setTRNMOD(trnmod);
                return null;
            }
        }.execute("set transport module", trnmod);
    }

    @Override
    public void disableAttachInfoStrongMode(final boolean disableStrongMode) {
        // The flag is logged as "yes" or "no", as in verifySignature.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.disableAttachInfoStrongMode(disableStrongMode);
                return null;
            }
        }.execute("disable attachment info strong mode", disableStrongMode ? "yes" : "no");
    }

    @Override
    public boolean addFile() {
        // Builds its Boolean Executor with false and ends execute with true.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() throws SKSJException {
                return sksjCore.addFile();
            }
        }.execute("attach file", true);
    }

    @Override
    public boolean addURI(final String remoteURI) {
        // The remote URI is both forwarded to the core and logged as argument text.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() throws SKSJException {
                return sksjCore.addURI(remoteURI);
            }
        }.execute("attach URI", remoteURI, true);
    }

    @Override
    public boolean addLocalAndRemoteURI(final String localURI, final String remoteURI) {
        // Joins both URIs with a comma for the log text; for example, "a" and "b" give "a, b".
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() throws SKSJException {
                return sksjCore.addLocalAndRemoteURI(localURI, remoteURI);
            }
        }.execute("attach local & remote URI", localURI + ", " + remoteURI, true);
    }

    @Override
    public void removeURI() {
        // Takes no arguments; the core removes its stored attachments.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.removeURI();
                return null;
            }
        }.execute("remove attaches");
    }

    @Override
    public String getURIElement(final int index) {
        // The index is logged as text; bounds checking, if any, is left to the core.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<String>() {
            @Override
            public String run() {
                return sksjCore.getURIElement(index);
            }
        }.execute("attached URI, by index", "" + index);
    }

    @Override
    public int getURIListSize() {
        // Builds its Integer Executor with 0, as showMessageBox does.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Integer>(0) {
            @Override
            public Integer run() {
                return sksjCore.getURIListSize();
            }
        }.execute("number of attaches");
    }

//endregion

//region external signer

    public String getExternalKeyDir() {
        // Reads the external key directory and ends execute with true.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<String>() {
            @Override
            public String run() {
                return sksjCore.getExternalKeyDir();
            }
        }.execute("external key dir", true);
    }

    public void changeExternalKeyDir() {
        // Has no arguments and no return value, mirroring changeKeyDir.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.changeExternalKeyDir();
                return null;
            }
        }.execute("change external key dir");
    }

    public boolean createExternalSigner() {
        // Together with destroyExternalSigner and getExternalSignerStatus, it builds a false
        // Boolean Executor and ends execute with true.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() {
                return sksjCore.createExternalSigner();
            }
        }.execute("create external signer", true);
    }

    public boolean destroyExternalSigner() {
        // Same shape as createExternalSigner, calling the core's destroy counterpart.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() {
                return sksjCore.destroyExternalSigner();
            }
        }.execute("destroy external signer", true);
    }

    public boolean getExternalSignerStatus() {
        // Returns the core's status flag, using the same Executor setup as the two methods above.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() {
                return sksjCore.getExternalSignerStatus();
            }
        }.execute("external signer status", true);
    }

    public String signRequestCert(final String request) {
        // The request text goes only to the core; execute receives just the label.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<String>() {
            @Override
            public String run() {
                return sksjCore.signRequestCert(request);
            }
        }.execute("sign request cert");
    }

    public String signRequestCertEx(final String request) {
        // Same shape as signRequestCert, calling the core's extended variant.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<String>() {
            @Override
            public String run() {
                return sksjCore.signRequestCertEx(request);
            }
        }.execute("sign request cert, extended");
    }

//endregion

//region cryptoPro

    @Override
    public int getKeyCarrier() {
        // Returns a primitive int from an Executor built with no constructor argument.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Integer>() {
            @Override
            public Integer run() {
                return sksjCore.getKeyCarrier();
            }
        }.execute("key carrier", true);
    }

    @Override
    public void setKeyCarrier(final int keyCarrier) {
        // The carrier number is logged as text after the label.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.setKeyCarrier(keyCarrier);
                return null;
            }
        }.execute("key carrier to", "" + keyCarrier);
    }

    @Override
    public int getCryptoProInfo() {
        // Same shape as getKeyCarrier, returning the core's info value.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<Integer>() {
            @Override
            public Integer run() {
                return sksjCore.getCryptoProInfo();
            }
        }.execute("cryptoPro info", true);
    }

//endregion

//region system store

    @Override
    public String getSystemInfo(final int flags) {
        // The flags go to the core but not into the execute text, which carries only the label and
        // true.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        return new Executor<String>() {
            @Override
            public String run() {
                return sksjCore.getSystemInfo(flags);
            }
        }.execute("system info", true);
    }

    @Override
    public void useSystemStore(final boolean systemStore) {
        // The flag is logged as the text "true" or "false".
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.useSystemStore(systemStore);
                return null;
            }
        }.execute("use system store", "" + systemStore);
    }

    @Override
    public void useSystemStoreByCertHash(final String hash) {
        // The empty-string concatenation logs a null hash as "null", while the core still receives
        // the null itself.
        if (!isInit){
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>(){
            @Override
            public Void run() {
                sksjCore.useSystemStoreByCertHash(hash);
                return null;
            }
        }.execute("use system store by cert hash", "" + hash);
    }

    public void keepKeyInSystemStore(final boolean keyInSystemStore) {
        // The flag is logged as the text "true" or "false", as in useSystemStore.
        if (!isInit) {
            throw new SKSJException.InitFailedAtRuntime();
        }

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.keepKeyInSystemStore(keyInSystemStore);
                return null;
            }
        }.execute("keep key in system store", "" + keyInSystemStore);
    }

//endregion
}
