package mojo;

/** Test host: a GameApp whose loader has nothing to load and whose hooks (the click sound, ...) do nothing. */
public class QuietApp extends GameApp {
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onInput(int key, boolean down) {
    }

    @Override
    public PoolNode getScene(int index) {
        return null;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onActivityChanged(Activity old, Activity activity) {
    }

    @Override
    public void configurationChanged() {
    }
}
