/*
 * Stand-in for the part of Android's package manager that Robolectric lacks: it reads an APK's
 * manifest with Robolectric's own parser, but cannot check the APK's signature, so this shadow
 * verifies the v1 (JAR) signature with the JDK and reports its signers. Registered in
 * robolectric.properties beside the other stand-ins.
 */
package stub;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowApkArchive extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
        // Every entry must be signed by the same certificates; reading an entry checks its digest.
        Certificate[] signers = null;
        try (JarFile jar = new JarFile(path, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream input = jar.getInputStream(entry)) { input.readAllBytes(); }
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null || signers != null && !List.of(signers).equals(List.of(certificates))) return null;
                signers = certificates;
            }
            if (signers == null) return null;
            Signature[] signatures = new Signature[signers.length];
            for (int index = 0; index < signers.length; index++) signatures[index] = new Signature(signers[index].getEncoded());
            info.signingInfo = new SigningInfo();
            ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(signatures);
            return info;
        } catch (Exception invalid) {
            return null;
        }
    }
}
