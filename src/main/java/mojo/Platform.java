package mojo;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.util.Log;

import app.billing.PlayBillingService;
import app.data.PlatformMenuScreen;
import app.games.signin.GamesSignInManager;

import com.android.billingclient.api.c_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import net.brinevio.flt.MainActivity;

/**
 * Static access to the Android side: the activity and its view, device state, the app's files and
 * assets, and the billing and Play Games services.
 */
public final class Platform
{
   /**
    * The app asset holding the pack index: short pack count, the int array of the index bit stream
    * (count, then the ints, as ByteReader.readIntArray reads it), then the pack descriptions that
    * Assets.load reads.
    */
   public static final String ASSET_INDEX = "index";

   /**
    * GamesSignInManager.stateFlags bits of the Play Games features the game uses: the main menu's
    * Play Games button (0), leaderboards (2), achievements (3), saved games (4) and sign-out (7).
    */
   public static final int GAMES_FEATURES = 1 | 1 << 2 | 1 << 3 | 1 << 4 | 1 << 7;

   public static MainActivity activity;
   public static MainActivity mainActivity;
   public static GameSurfaceView view;
   public static Configuration configuration;
   /** displayFlags plus the input devices: bit 2 mouse, 3 TV, 4 keyboard, 5 touchscreen, 16 gamepad. */
   public static int flags;
   public static int displayFlags;
   /** Set while a text entry dialog has the keyboard. */
   public static boolean paused;
   public static HashMap<String, String> settings;
   public static long firstInstallTime;
   public static String deviceId;
   public static String deviceModel;
   public static String appName;
   public static String appVersion;
   public static long startTime;
   public static ConnectivityManager connectivityManager;
   public static ImageLoader imageLoader;
   /** Texture and buffer owners are enqueued here once collected; FadeActivity frees their GL names. */
   public static final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<>();
   public static final HashMap<Reference<?>, NativeResource> trackedResources = new HashMap<>();
   public static final HashMap<Integer, byte[]> handleMap = new HashMap<>();
   /** Lock around the save files. */
   public static final Object[] emptyArray = new Object[0];

   private static PlayBillingService billing;
   private static GamesSignInManager games;

   public static void init(final MainActivity a)
   {
      activity = mainActivity = a;
      startTime = System.currentTimeMillis();
      configuration = new Configuration(a.getResources().getConfiguration());
      final PackageManager pm = a.getPackageManager();
      appName = String.valueOf(a.getApplicationInfo().loadLabel(pm));
      try
      {
         appVersion = pm.getPackageInfo(a.getPackageName(), 0).versionName;
      }
      catch (PackageManager.NameNotFoundException e)
      {
         logError(e);
      }

      try (InputStream in = a.getAssets().open(ASSET_INDEX))
      {
         final byte[] index = readFully(in);
         final ByteReader reader = new ByteReader(index, 0, index.length);
         final int packCount = reader.readShort();
         reader.bits = reader.readIntArray();
         Assets.load(reader, packCount);
      }
      catch (IOException e)
      {
         logError(e);
      }

      billing = new PlayBillingService();
      PlayBillingService.instance = billing;
      billing.activity = a;
      billing.billingClient = new c_2(a, billing);
      games = new GamesSignInManager();
      GamesSignInManager.instance = games;
      games.stateFlags = GAMES_FEATURES;
   }

   public static boolean objectsEqual(final Object a, final Object b)
   {
      return a == b || a != null && a.equals(b);
   }

   public static boolean isFlagSet(final int bit)
   {
      return (flags >> bit & 1) != 0;
   }

   public static void logError(final Throwable e)
   {
      Log.e("Pinewood", String.valueOf(e), e);
   }

   /**
    * A reader over the file's bytes, positioned at its start.
    */
   public static ByteReader openAsset(final AssetFile file)
   {
      final byte[] bytes = Assets.read(file);
      return new ByteReader(bytes, 0, bytes.length);
   }

   /**
    * Decodes the image file into a texture; null when it cannot be decoded.
    */
   public static SpriteQuad loadImage(final AssetFile file)
   {
      return imageLoader.loadAsset(file) ? imageLoader.toTexture() : null;
   }

   /**
    * MD5 digest of the first length bytes.
    */
   public static byte[] md5(final byte[] data, final int length)
   {
      try
      {
         final MessageDigest digest = MessageDigest.getInstance("MD5");
         digest.update(data, 0, length);
         return digest.digest();
      }
      catch (NoSuchAlgorithmException e)
      {
         throw new IllegalStateException(e);
      }
   }

   public static byte[] readFully(final InputStream in) throws IOException
   {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final byte[] buf = new byte[16384];
      for (int n; (n = in.read(buf)) > 0; )
         out.write(buf, 0, n);
      return out.toByteArray();
   }

   public static PlayBillingService getBillingManager()
   {
      return billing;
   }

   public static GamesSignInManager getSettings()
   {
      return games;
   }

   /**
    * Opens the Play Games menu over the current screen.
    */
   public static void openMenu()
   {
      PlatformMenuScreen.openMenu(GameApp.current.activity);
   }
}
