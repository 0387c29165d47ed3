/*
 * Holds the steps that DialogScreen walks through and the vertical offset that its layout adds.
 */
package app.game;

public final class DialogSequence
{
    public String title;
    public SlideRecord[] steps;
    public int offsetY;
    public int currentIndex;

    public DialogSequence()
    {
        currentIndex = -1;
    }
}
