package game.entity;

import app.game2.SoundEffect;
import mojo.EventListener;
import mojo.SoundSource;

/**
 * The sound an emitter plays and its running instance; as the instance's listener it forgets
 * the instance once the stream has ended.
 */
public final class SoundPlayer extends EventListener {
    public SoundEffect sound;
    public SoundSource instance;

    @Override
    public void handleEvent(int eventType, Object eventData, Object src) {
        if (eventType == SoundSource.EVENT_EOS && src == this.instance) {
            this.instance.removeListener(this);
            this.instance = null;
        }
    }
}
