package stubs;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stand-in for the device's archive parser. Robolectric's reads the package and version of an apk
 * file, but gives nothing at all when signing certificates are asked for; this one then still gives
 * what Robolectric reads from the file, without the signing data it cannot give. Registered in
 * robolectric.properties.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class PackageArchiveStub extends ShadowApplicationPackageManager {
  @Override
  @Implementation
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    // Read from a copy: the JVM keeps a zip it has opened by path, so a file written again in its
    // place would otherwise be read as it was.
    try {
      Path copy = Files.createTempFile("archive", ".apk");
      try {
        Files.copy(Paths.get(path), copy, StandardCopyOption.REPLACE_EXISTING);
        return super.getPackageArchiveInfo(copy.toString(),
            flags & ~(PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES));
      } finally {
        Files.delete(copy);
      }
    } catch (IOException e) {
      return null;
    }
  }
}
