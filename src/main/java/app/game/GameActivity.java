package app.game;

import app.config.ConfirmDialog;
import app.game2.GameScreen;
import app.games.signin.GamesSignInManager;
import app.io.ByteStream;
import app.ui.Container2;
import app.ui.Label;
import app.ui.Widget;
import game.entity.GameWorld2;
import game.entity.NodeGraph;
import game.entity.ResourceSlot;
import game.entity.UnitSlots;
import math.Matrix4;
import mojo.Activity;
import mojo.ByteReader;
import mojo.GameApp;
import mojo.GlRenderer;
import mojo.Platform;
import mojo.iap.Product;
import mojo.iap.PurchaseService;
import mojo.iap.PurchaseTransaction;
import util.MathUtil;

/**
 * The campaign hub (pool type 22) and owner of the save. It lists the levels of the campaign,
 * launches the selected one through its briefing into GameWorld2, opens the garage and the store,
 * and turns the player's progress into the game block of the save.
 *
 * Progress: levelStates[i] is 0 (locked), 1 (open) or 2 (won). In playerState the low 3 bits of
 * the keyIndex word hold the ownership tier (0 none, 1 standard, 2 deluxe) and the mask word holds
 * a level left unfinished (packed by GameLoop.workPause); its 2-bit cells are the garage's.
 */
public final class GameActivity extends Activity {
    public static GameActivity instance;
    /** Colour matrix of highlighted garage items: a brightening tint. */
    public static final Matrix4 highlightTint = new Matrix4();

    static {
        Matrix4 tint = highlightTint;
        tint.m00 = tint.m11 = tint.m22 = 1.25F;
        tint.m03 = tint.m13 = tint.m23 = 0.1F;
    }

    /** The ownership the store sells; state 2 (deluxe) needs no billing session. */
    public final class License {
        public int getState() {
            return playerState.getKind();
        }
    }

    public final License license = new License();
    public NodeGraph playerState;
    /** The game block of the save as last written; GameScreen scrambles and stores it. */
    public final ByteStream saveWriter = new ByteStream();
    public final ByteStream loadBuffer = new ByteStream();
    /** XOR key of the game block in the local save and the cloud snapshot. */
    public int saveSlot;
    /** True while a level runs; no cloud snapshot is uploaded then. */
    public boolean dirty;
    /** Setup of the level being played or left unfinished (GameWorld2.setup). */
    public final ResourceSlot pendingAction = new ResourceSlot();
    public int gameState;
    public int elapsedTime;
    public long elapsedTotal;
    public int easyModeCount;

    public ItemData[] levels = new ItemData[0];
    public byte[] levelStates = new byte[0];
    public DialogSequence[] catalog = new DialogSequence[0];
    public DialogSequence nextAction;
    public boolean pendingUnlock;
    public boolean paywallPending;
    public int selectedLevel;
    /** Index of the level whose result is awaited, -1 when none. */
    public int currentLevel = -1;

    public boolean transitioning;
    public boolean busy;
    public Activity dialogPending;
    public boolean resumeOffered;

    public Container2 sceneRoot;
    public DialogScreen sceneManager;
    public ProductCell mapScene;
    public ScorePanel menuPanel;
    public InfoPanel infoPanel;
    public Label hud;
    public PathWalker pathWalker;
    public ProductCell menuScene;
    public ProductCell infoScene;
    public ProductLabel overlayScene;
    public ProductCell levelScene;

    /** The catalog action with the given title, or null. */
    public static DialogSequence find(DialogSequence[] catalog, String name) {
        for (DialogSequence action : catalog) {
            if (name.equals(action.title)) {
                return action;
            }
        }
        return null;
    }

    /** Stream order: level count and levels, catalog count and actions, the save key. */
    @Override
    public final void readFrom(ByteReader reader) {
        instance = this;
        ItemData[] list = new ItemData[reader.readShort()];
        for (int i = 0; i < list.length; i++) {
            ItemData level = new ItemData();
            level.readFrom(reader);
            // The level's place in the campaign: GameWorld2 and the save (GameLoop.workPause) read it.
            level.typeId = (short) i;
            list[i] = level;
        }
        this.levels = list;
        this.levelStates = new byte[list.length];
        DialogSequence[] actions = new DialogSequence[reader.readShort()];
        for (int i = 0; i < actions.length; i++) {
            actions[i] = ItemData.readItem(reader);
        }
        this.catalog = actions;
        this.saveSlot = reader.readInt();
    }

    public final int levelState(int index) {
        return this.levelStates[index];
    }

    public final void setLevelState(int index, int state) {
        this.levelStates[index] = (byte) state;
    }

    /** True once any level has been won. */
    public final boolean hasPendingUnlocks() {
        for (int i = 0; i < this.levels.length; i++) {
            if (levelState(i) == 2) {
                return true;
            }
        }
        return false;
    }

    /** Clears all progress but keeps what was bought; only the first level stays open. */
    public final void resetProgress() {
        resetNodeStates();
        java.util.Arrays.fill(this.levelStates, (byte) 0);
        openFirstLevel();
        this.playerState.bits.set(this.playerState.mask, 0);
        this.playerState.packedBytes = 0;
        this.easyModeCount = 0;
        this.selectedLevel = 0;
        this.pendingUnlock = false;
        this.paywallPending = false;
        this.nextAction = null;
        this.pendingAction.imageRef = null;
        markSaveDirty();
    }

    public final void resetNodeStates() {
        this.playerState.clearNodes();
    }

    /** Rewrites the game block and asks GameScreen to store the save. */
    public final void markSaveDirty() {
        writeSaveData();
        GameScreen.instance.started = true;
    }

    /** Game block: words of the player state, loadout bytes, garage nodes, easy mode count. */
    public final void writeSaveData() {
        ByteStream out = this.saveWriter;
        out.reset();
        NodeGraph graph = this.playerState;
        int count = graph.bits.length;
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            out.writeInt(graph.bits.get(i));
        }
        out.writeInt(graph.packedBytes);
        out.writeShort(graph.nodeCount);
        for (int n = 0; n < graph.nodeCount; n++) {
            UnitSlots node = graph.nodes[n];
            out.writeShort(node.pageIndex);
            for (short slot : node.slots) {
                out.writeShort(slot);
            }
            for (short entry : node.entries) {
                out.writeShort(entry);
            }
            out.writeShort(node.keyCode);
            out.writeInt(node.dirtyCount);
            out.writeInt(node.dirtyMask);
        }
        out.writeShort(this.easyModeCount);
        out.writeShort(this.levelStates.length);
        out.writeBytes(this.levelStates, 0, this.levelStates.length);
    }

    public final void openFirstLevel() {
        if (this.levelStates.length > 0 && this.levelStates[0] == 0) {
            this.levelStates[0] = 1;
        }
    }

    /** Reads a game block written by writeSaveData; it is still scrambled with saveSlot. */
    public final void restoreSaveData(ByteStream stream, int version) {
        MathUtil.xorInPlace(this.saveSlot, stream.data, stream.position, stream.limit - stream.position);
        NodeGraph graph = this.playerState;
        int count = stream.readShort();
        for (int i = 0; i < count; i++) {
            int value = stream.readInt();
            if (i < graph.bits.length) {
                graph.bits.set(i, value);
            }
        }
        graph.packedBytes = stream.readInt();
        int nodes = stream.readShort();
        for (int n = 0; n < nodes; n++) {
            UnitSlots node = graph.findOrAddNode(stream.readShort());
            for (int i = 0; i < node.slots.length; i++) {
                node.slots[i] = (short) stream.readShort();
            }
            for (int i = 0; i < node.entries.length; i++) {
                node.entries[i] = (short) stream.readShort();
            }
            node.keyCode = (short) stream.readShort();
            node.dirtyCount = stream.readInt();
            node.dirtyMask = stream.readInt();
        }
        this.easyModeCount = stream.readShort();
        int levelCount = stream.readShort();
        for (int i = 0; i < levelCount; i++) {
            int state = stream.readByte();
            if (i < this.levelStates.length) {
                this.levelStates[i] = (byte) state;
            }
        }
    }

    /** Applies a cloud snapshot: the rest of the stream is its game block. */
    public final void loadSaveData(ByteStream stream, int version) {
        resetNodeStates();
        restoreSaveData(stream, version);
        loadPlayerState();
        markSaveDirty();
    }

    /** Derives the hub state from the restored progress. */
    public final void loadPlayerState() {
        openFirstLevel();
        this.selectedLevel = lastOpenLevel();
        this.resumeOffered = false;
        int packed = this.playerState.bits.get(this.playerState.mask);
        ItemData level = packed == 0 ? null : findLevel(packed >>> 24);
        ResourceSlot setup = this.pendingAction;
        setup.imageRef = level;
        if (level != null) {
            NodeGraph graph = this.playerState;
            setup.nextNode = graph.findOrAddNode(packed & 255);
            int second = packed >> 8 & 255;
            setup.prevNode = second != 0 ? graph.findOrAddNode(second) : null;
            setup.frameCount = packed >> 16 & 255;
        }
    }

    public final ItemData findLevel(int typeId) {
        for (ItemData level : this.levels) {
            if (level.typeId == typeId) {
                return level;
            }
        }
        return null;
    }

    public final int lastOpenLevel() {
        int last = 0;
        for (int i = 0; i < this.levels.length; i++) {
            if (levelState(i) != 0) {
                last = i;
            }
        }
        return last;
    }

    /**
     * Answer of the "continue?" dialog: restart drops the unfinished level, otherwise it stays
     * ready for advanceToNextScene.
     */
    public final void resumeSavedGame(boolean restart) {
        if (restart || this.pendingAction.imageRef == null) {
            this.playerState.bits.set(this.playerState.mask, 0);
            this.pendingAction.imageRef = null;
            this.busy = false;
            markSaveDirty();
        }
    }

    /** Shows the hub itself, with the last open level selected. */
    public final void showMainMenu() {
        this.busy = false;
        this.transitioning = false;
        this.dialogPending = null;
        this.gameState = 1;
        selectLevel(this.selectedLevel);
    }

    /** Continues into the level kept in pendingAction. */
    public final void advanceToNextScene() {
        this.busy = false;
        this.dialogPending = null;
        ItemData level = this.pendingAction.imageRef;
        int index = level == null ? -1 : indexOf(level);
        if (index == -1) {
            showMainMenu();
            return;
        }
        launch(index);
    }

    public final int indexOf(ItemData level) {
        for (int i = 0; i < this.levels.length; i++) {
            if (this.levels[i] == level) {
                return i;
            }
        }
        return -1;
    }

    public final void selectLevel(int index) {
        int last = lastOpenLevel();
        index = Math.max(0, Math.min(index, last));
        this.selectedLevel = index;
        if (this.levels.length == 0 || this.menuPanel == null) {
            return;
        }
        ItemData level = this.levels[index];
        ScorePanel panel = this.menuPanel;
        panel.model = level;
        panel.titleLabel.setText(0, level.title);
        panel.layout();
        panel.visible = true;
        // The HUD label names the selected level's place in the campaign; tapping it steps on.
        this.hud.setText((index + 1) + "/" + this.levels.length);
        this.pathWalker.y = index;
    }

    /** Fills GameWorld2's setup from the chosen level and loadout and opens its briefing. */
    public final void startLevel(int index) {
        ItemData level = this.levels[index];
        if (level.tier > this.playerState.getKind()) {
            // The level needs a purchase: the store opens instead.
            this.paywallPending = true;
            attachActivity(StoreActivity.instance);
            return;
        }
        NodeGraph graph = this.playerState;
        ResourceSlot setup = this.pendingAction;
        setup.imageRef = level;
        int packed = graph.packedBytes;
        setup.nextNode = graph.findOrAddNode(packed & 255);
        // A garage never opened has chosen no vehicles or controllers: the defaults apply.
        GameActivity2 garage = GameActivity2.instance != null && GameActivity2.instance.scene != null ? GameActivity2.instance : null;
        boolean two = garage != null && garage.hasSecondSlot();
        setup.prevNode = two ? graph.findOrAddNode(packed >> 8 & 255) : null;
        setup.frameCount = GameScreen.progressA;
        setup.frameWidth = garage != null ? garage.primaryPointer : 6;
        setup.frameHeight = two ? garage.secondaryPointer : -1;
        launch(index);
    }

    public final void launch(int index) {
        ItemData level = this.levels[index];
        this.currentLevel = index;
        this.pendingAction.imageRef = level;
        this.gameState = 3;
        this.dirty = true;
        this.paywallPending = false;
        GameWorld2 world = GameWorld2.instance;
        // A world that is not started builds the level from setup when it is entered.
        world.started = false;
        world.setup = this.pendingAction;
        DialogSequence briefing = level.stateA;
        if (briefing != null && briefing.currentIndex != -1) {
            GameActivity3.launch(briefing.currentIndex, briefing, world, null, -1, 0);
        } else {
            GameApp.current.setActivity(world);
        }
    }

    /**
     * Result of a level: outcome 4 won, 3 lost, 2 and 1 quit. A first win opens the next level;
     * the next level then needs the tier it names, or the paywall follows the level.
     */
    public final void reportResult(int outcome, int millis, int score, int bonus) {
        this.gameState = 1;
        this.dirty = false;
        int index = this.currentLevel;
        this.currentLevel = -1;
        this.playerState.bits.set(this.playerState.mask, 0);
        // The level is over: the hub has no unfinished level to offer.
        this.resumeOffered = true;
        if (this.infoPanel != null) {
            this.infoPanel.setRow(0, millis < 0 ? "-" : formatTime(millis));
            this.infoPanel.setRow(1, String.valueOf(score));
            this.infoPanel.setRow(2, String.valueOf(bonus));
            this.infoPanel.visible = true;
        }
        if (outcome == 4 && index >= 0) {
            // A won level's score becomes coins, which the garage spends on upgrades.
            this.playerState.setFlags(this.playerState.getPacked(this.playerState.cellSlot) + score);
            boolean first = levelState(index) != 2;
            setLevelState(index, 2);
            int next = index + 1;
            if (next < this.levels.length) {
                if (levelState(next) == 0) {
                    setLevelState(next, 1);
                }
                this.selectedLevel = next;
                this.paywallPending = this.levels[next].tier > this.playerState.getKind();
            } else if (first) {
                this.pendingUnlock = true;
            }
            applyPlatformAchievements();
        }
        markSaveDirty();
    }

    public static String formatTime(int millis) {
        int seconds = millis / 1000;
        return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
    }

    /** Reports the number of won levels to Play Games (event kind 0). */
    public final void applyPlatformAchievements() {
        GamesSignInManager manager = Platform.getSettings();
        if (manager == null || GamesSignInManager.achievementsHolder == null) {
            return;
        }
        int won = 0;
        for (int i = 0; i < this.levels.length; i++) {
            if (levelState(i) == 2) {
                won++;
            }
        }
        manager.updateEventProgress(won, 0);
    }

    /** A completed purchase raises the ownership tier to the tier of its product. */
    public final void applyPurchase(PurchaseTransaction transaction) {
        if (transaction.code != 0) {
            return;
        }
        Product product = Product.findByStoreId(transaction.token);
        if (product == null) {
            return;
        }
        String id = product.productId;
        int tier = id.startsWith("standard") ? 1 : id.startsWith("deluxe") || id.startsWith("upgrade") ? 2 : 0;
        NodeGraph graph = this.playerState;
        int word = graph.bits.get(graph.keyIndex);
        if (tier > graph.getKind()) {
            graph.bits.set(graph.keyIndex, word & ~7 | tier);
            this.paywallPending = false;
            markSaveDirty();
        }
    }

    @Override
    public final void handleEvent(int event, Object source, Object data) {
        if (source instanceof PurchaseService) {
            if (event == 5) {
                applyPurchase((PurchaseTransaction) data);
            }
            // Prices and ownership feed the store's rows and the main menu's SALE badge.
            StoreActivity.instance.refreshPrices();
            return;
        }
        if (source instanceof StoryScreen) {
            // The unlock story ends here: its follow-up action runs, or the hub comes back.
            DialogSequence next = this.nextAction;
            this.nextAction = null;
            if (next != null && next.currentIndex != -1) {
                GameActivity3.launch(next.currentIndex, next, this, null, -1, 0);
            } else {
                GameApp.current.setActivity(this);
            }
            return;
        }
        if (!(source instanceof Widget) || source == this.sceneManager) {
            return;
        }
        switch (((Widget) source).eventType) {
            case 0:
                goBack();
                break;
            case 1:
                startLevel(this.selectedLevel);
                break;
            case 2:
                attachActivity(GameActivity2.instance);
                break;
            case 3:
                attachActivity(StoreActivity.instance);
                break;
            case 6:
                selectLevel(this.selectedLevel + 1 > lastOpenLevel() ? 0 : this.selectedLevel + 1);
                break;
            default:
                break;
        }
    }

    public final void attachActivity(Activity activity) {
        activity.parent = this;
        GameApp.current.setActivity(activity);
    }

    @Override
    public final void onSuspend() {
        this.gameState = 1;
        Container2 root = this.sceneRoot;
        root.removeAll();
        root.add(this.mapScene);
        root.add(this.menuPanel);
        root.add(this.infoPanel);
        root.add(this.hud);
        root.add(this.menuScene);
        root.add(this.infoScene);
        root.add(this.levelScene);
        root.add(this.overlayScene);
        // The texts are set before the layout measures them.
        selectLevel(this.selectedLevel);
        root.setBounds(0, 0, GameApp.width, GameApp.height);
        root.layoutChildren();
    }

    /** A level left unfinished is offered again once the hub has faded in. */
    @Override
    public final void onShow() {
        if (this.resumeOffered || this.pendingAction.imageRef == null) {
            return;
        }
        this.resumeOffered = true;
        // The dialog names the unfinished level and offers to continue it or start over.
        ConfirmDialog dialog = new ConfirmDialog(this.pendingAction.imageRef.title);
        this.dialogPending = dialog;
        this.busy = true;
        this.transitioning = true;
        dialog.setSuspended(true);
        GameApp.current.activity = dialog;
    }

    @Override
    public final void onViewportChanged(int width, int height) {
        // Nothing is built before GameScreen.initGame.
        if (this.sceneRoot == null) {
            return;
        }
        this.sceneRoot.setBounds(0, 0, width, height);
        this.sceneRoot.layoutChildren();
        this.pathWalker.scaleX = width / 2;
        this.pathWalker.scaleY = height / 2;
    }

    @Override
    public final void onTick() {
        int delta = GameApp.scaleMode;
        this.elapsedTime += delta;
        GameScreen screen = GameScreen.instance;
        this.elapsedTotal = (long) screen.elapsedUnits * 720 + (GameApp.sdkLevel - screen.lastSdkLevel);
        this.pathWalker.advance(delta);
        this.sceneRoot.onUpdate();
    }

    @Override
    public final void onEnter() {
        GlRenderer.clearScreen(0);
        this.pathWalker.draw();
        this.sceneRoot.onRemoved();
    }

    @Override
    public final void onFlagSet(int device, int key) {
        if (key == 11 || key == 12) {
            selectLevel(this.selectedLevel + (key == 11 ? -1 : 1));
            return;
        }
        this.sceneRoot.keyPressed(key);
    }

    @Override
    public final void onFlagCleared(int device, int key) {
        if (key == 13) {
            startLevel(this.selectedLevel);
            return;
        }
        if (key == 5 || key == 88) {
            // X, the key whose hint (font slot 4) the garage button shows, as in app.game.GameScreen.
            attachActivity(GameActivity2.instance);
            return;
        }
        this.sceneRoot.keyReleased(key);
        super.onFlagCleared(device, key);
    }

    @Override
    public final void onPointerDown(int x, int y) {
        this.sceneRoot.onPointerPressed(x, y);
    }

    @Override
    public final void onPointerMove(int x, int y) {
        this.sceneRoot.onPointerDragged(x, y);
    }

    @Override
    public final void onPointerUp(int x, int y) {
        this.sceneRoot.onPointerReleased(x, y);
    }
}
