package cft.isd.security.sks.cert;

import com.taltavia.isd.sks.security.SKS;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Stand-in for the crypto layer's trusted certificate source: the files of
 * &lt;baseDir&gt;/trusted/ in name order.
 */
public final class ResourceResolver {

    private ResourceResolver() {
    }

    /** the i-th trusted certificate file; null past the last one, without the folder and before SKS.init */
    public static InputStream getTrustedCert(int i) throws IOException {
        File base = SKS.getBaseDir();
        File[] files = base == null ? null : new File(base, "trusted").listFiles(File::isFile);
        if (files == null || i < 0 || i >= files.length) return null;
        Arrays.sort(files);
        return new FileInputStream(files[i]);
    }
}
