package app.ui;

///
///  Input-mode bits for focus handling, kept by GameScreen.configurationChanged: bit 2 while
///  input is not compact, bit 4 while platform flag 3 is set.
///
public final class FocusManager {

    public static int lastFocusId;
}
