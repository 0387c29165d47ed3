package app.store;

/**
 * Every SingletonToken equals every other one (exact class match), so the constant hash code of 0
 * stays consistent.
 */
public final class SingletonToken
{
    public static final SingletonToken instance;
    
    static {
        instance = new SingletonToken();
    }
    
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && SingletonToken.class == o.getClass()) {
            return true;
        }
        return false;
    }
    
    public final int hashCode() {
        return 0;
    }
}
