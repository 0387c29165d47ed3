package security;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * Facts about this installation that the start checks: the signing certificate and the installer.
 */
public final class InstallInfo
{
   public static int mode;
   /** MD5 of the first signing certificate as 32 lowercase hex digits; null when unknown. */
   public static String signatureHash;
   /** Package name of the app store that installed this app; null when installed otherwise. */
   public static String installerPackage;
   /** True for a copy that came with the system image, which has no installer. */
   public static boolean exempt;

   /**
    * Reads the values from info, which must have been fetched with GET_SIGNATURES.
    */
   public static void collect(final Activity activity, final PackageManager pm, final PackageInfo info) throws Exception
   {
      final String name = info.packageName;
      final Signature[] signatures = info.signatures;
      signatureHash = null;
      if (signatures != null && signatures.length > 0)
      {
         final byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
         final StringBuilder hex = new StringBuilder(32);
         for (final byte b : digest)
            hex.append(Character.forDigit(b >> 4 & 15, 16)).append(Character.forDigit(b & 15, 16));
         signatureHash = hex.toString();
      }
      installerPackage = android.os.Build.VERSION.SDK_INT >= 30
         ? pm.getInstallSourceInfo(name).getInstallingPackageName()
         : pm.getInstallerPackageName(name);
      final ApplicationInfo app = info.applicationInfo;
      exempt = app != null && (app.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
   }
}
