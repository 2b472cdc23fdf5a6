public class Unit {

    public byte  type;
    public byte  row;
    public int   xFixed;
    public short velY;
    public short velX;
    public byte  aheadCol;
    public byte  aheadRow;
    public int   yInRow;
    public int   stateFlag;
    public byte  health;
    public short frame;
    public short frameTick;
    public byte  anim;
    public byte  animMode;
    public byte  hurtTicks;
    public boolean facingRight;
    public byte  facing;

    /**
     * The byte cast wraps column numbers above 127 to negative values.
     */
    public final byte getTileColumn() {
        return (byte) ((xFixed >> 8) / GameStage.tileWidth);
    }

    /**
     * Changing anim restarts the animation from its first step.
     */
    public final void setAnimation(byte m) {
        this.anim     = m;
        this.frameTick = (short) 0;
        this.frame = (short) 0;
    }

    /**
     * Velocity is kept within one tile height in fixed point. Each wrap adjusts row, and
     * the count never goes below zero.
     */
    public final void normalizePosition() {
        if (yInRow < 0) {
            yInRow += GameStage.tileHeight << 8;
            row--;
            if (row < 0) {
                row = (byte) 0;
                yInRow    = 0;
            }
        } else if (yInRow > GameStage.tileHeight << 8) {
            yInRow -= GameStage.tileHeight << 8;
            row++;
        }
    }
}
