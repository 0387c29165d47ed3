// Stand-in for Google DataTransport (names as the app uses them).
package persistence;

public interface DbFunction {
   Object apply(Object input);
}
