/*
 * Registers an endpoint before its data arrives, then checks that a value that is not a number
 * leaves later lines readable: lives reads 5, not the default 3.
 */
package mojo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModdingTest {
    @Test
    public void aValueThatIsNotANumberKeepsTheLinesAfterIt() {
        int lives = Modding.addEndpoint("rules", "lives");
        Modding.updateData("rules", "version = 1.2.3\nlives = 5\n");
        assertEquals(5, Modding.getInt(lives, 3));
    }
}
