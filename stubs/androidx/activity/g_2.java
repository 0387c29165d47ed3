// Stand-in for an AndroidX/billing internal type (obfuscated name kept as the app uses it).
package androidx.activity;

/** Only used as a null argument that selects a constructor of h_2. */
public final class g_2 {
}
