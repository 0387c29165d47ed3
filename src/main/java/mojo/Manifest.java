/*
 * Static tables read by GameToolkit for screen configurations and pacing.
 */
package mojo;

import proguard.annotation.Keep;

@Keep
class Manifest {
    public static short[] pacingTable;
    public static short[] screenConfigurations;
    public static String label;
    public static int versionCode;

    public Manifest() {}
}
