/*
 * Gives objects identity equality, an ordering by identity hash and empty dispose and run hooks.
 * NLS swaps a string for its entry in MathUtil.translations, keyed by MathUtil.hash of the text,
 * and keeps the original when there is no table or no entry.
 */
package mojo;

import net.brinevio.flt.MainActivity;

import proguard.annotation.Keep;

import util.MathUtil;

@Keep
public class Base extends EventListener {

    /**
     * Orders by identity hash. equals is identity, since two objects may share an identity hash.
     */
    public int compare(Object obj1, Object obj2) {
        MainActivity activity = Platform.activity;
        return System.identityHashCode(obj1) - System.identityHashCode(obj2);
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this;
    }

    public int compareTo(Object arg0) {
        return compare(this, arg0);
    }

    public void dispose() {

    }

    public void run() {

    }

    public static String NLS(String str) {
        if(MathUtil.translations != null) {
            long strHash = MathUtil.hash(str);
            String r = (String)MathUtil.translations.get(strHash);
            if(r != null) str = r;
        }
        return str;
    }

    public static String[] NLS(String[] arr) {
        if(MathUtil.translations != null) {
            for(int i = 0; i < arr.length; i++) {
                // Translates the array in place and returns the same array object.
                arr[i] = NLS(arr[i]);
            }
        }

        return arr;
    }
}
