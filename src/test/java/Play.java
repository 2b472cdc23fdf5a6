import org.junit.Before;

/** The real game built from a level, driven through its key handlers and steps. */
public abstract class Play {

    protected GameStage stage;
    protected Player player;

    @Before
    public void build() {
        Emulator.start();
        GameStage.invincible = false;
        GameStage.effects.enabled = false;
        stage = new GameStage();
        player = stage.player;
    }

    protected void level(int n) {
        stage.loadLevel(n);
    }

    protected void ticks(int n) {
        for (int i = 0; i < n; i++) {
            stage.tick();
        }
    }

    protected void press(int key) {
        stage.keyPressed(key);
    }

    protected void release(int key) {
        stage.keyReleased(key);
    }

    protected void tap(int key) {
        press(key);
        release(key);
    }

    // stands the player in a cell, facing right
    protected void put(int col, int row) {
        player.xFixed = col * 22 + 11 << 8;
        player.row = (byte) row;
        player.yInRow = 0;
        player.facingRight = true;
    }
}
