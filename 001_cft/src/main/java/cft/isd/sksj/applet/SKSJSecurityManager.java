/*
 * Lets a new security manager take the System slot while the decisions of the old one still apply.
 * Each overridden check passes its arguments unchanged to the same method of the held manager. The
 * only state is that one reference, set once in the constructor. Exceptions thrown by the held
 * manager are not caught here.
 */
package cft.isd.sksj.applet;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.Permission;

/**
 * Security manager installed by the applet over the one found at init. Every check goes to that
 * manager; without one, everything is allowed.
 */
@SuppressWarnings("removal")
public class SKSJSecurityManager extends SecurityManager {

    /**
     * Final, so the delegate cannot be swapped after construction; when it is null, none of the
     * overrides below can throw.
     */
    private final SecurityManager previous;

    public SKSJSecurityManager(SecurityManager previous) {
        this.previous = previous;
    }

    /**
     * @return the manager that was installed before this one, or null
     */
    public SecurityManager getPreviousObject() {
        // Returns the exact reference given to the constructor, so code can query or put back the
        // earlier manager.
        return previous;
    }

    @Override
    public void checkPermission(Permission perm) {
        // A SecurityException from the held manager reaches the caller unchanged; returning
        // normally is how a grant is signalled.
        if (previous != null) previous.checkPermission(perm);
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
        // The context, usually a snapshot taken by getSecurityContext, is passed through
        // untouched, so the held manager judges that context and not the current thread's stack.
        if (previous != null) previous.checkPermission(perm, context);
    }

    @Override
    public void checkCreateClassLoader() {
        if (previous != null) previous.checkCreateClassLoader();
    }

    @Override
    public void checkAccess(Thread t) {
        if (previous != null) previous.checkAccess(t);
    }

    @Override
    public void checkAccess(ThreadGroup g) {
        if (previous != null) previous.checkAccess(g);
    }

    @Override
    public void checkExit(int status) {
        // With a held manager present, only that manager decides whether System.exit may go ahead.
        if (previous != null) previous.checkExit(status);
    }

    @Override
    public void checkExec(String cmd) {
        if (previous != null) previous.checkExec(cmd);
    }

    @Override
    public void checkLink(String lib) {
        if (previous != null) previous.checkLink(lib);
    }

    @Override
    public void checkRead(FileDescriptor fd) {
        if (previous != null) previous.checkRead(fd);
    }

    @Override
    public void checkRead(String file) {
        if (previous != null) previous.checkRead(file);
    }

    @Override
    public void checkRead(String file, Object context) {
        if (previous != null) previous.checkRead(file, context);
    }

    @Override
    public void checkWrite(FileDescriptor fd) {
        if (previous != null) previous.checkWrite(fd);
    }

    @Override
    public void checkWrite(String file) {
        if (previous != null) previous.checkWrite(file);
    }

    @Override
    public void checkDelete(String file) {
        if (previous != null) previous.checkDelete(file);
    }

    @Override
    public void checkConnect(String host, int port) {
        if (previous != null) previous.checkConnect(host, port);
    }

    @Override
    public void checkConnect(String host, int port, Object context) {
        if (previous != null) previous.checkConnect(host, port, context);
    }

    @Override
    public void checkListen(int port) {
        if (previous != null) previous.checkListen(port);
    }

    @Override
    public void checkAccept(String host, int port) {
        if (previous != null) previous.checkAccept(host, port);
    }

    @Override
    public void checkMulticast(InetAddress maddr) {
        if (previous != null) previous.checkMulticast(maddr);
    }

    @Override
    public void checkPropertiesAccess() {
        if (previous != null) previous.checkPropertiesAccess();
    }

    @Override
    public void checkPropertyAccess(String key) {
        if (previous != null) previous.checkPropertyAccess(key);
    }

    @Override
    public void checkPrintJobAccess() {
        if (previous != null) previous.checkPrintJobAccess();
    }

    @Override
    public void checkPackageAccess(String pkg) {
        // Package access and definition checks are passed on like the rest; with no held manager,
        // this class restricts no package.
        if (previous != null) previous.checkPackageAccess(pkg);
    }

    @Override
    public void checkPackageDefinition(String pkg) {
        if (previous != null) previous.checkPackageDefinition(pkg);
    }

    @Override
    public void checkSetFactory() {
        if (previous != null) previous.checkSetFactory();
    }

    @Override
    public void checkSecurityAccess(String target) {
        if (previous != null) previous.checkSecurityAccess(target);
    }
}
