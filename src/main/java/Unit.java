public class Unit {

    public byte  type;
    public byte  bounceCount;
    public int   xFixed;
    public short offsetX;
    public short offsetY;
    public byte  direction;
    public byte  kind;
    public int   velocity;
    public int   position;
    public byte  level;
    public short animTick;
    public short animStep;
    public byte  mode;
    public byte  flags;
    public byte  extraFlags;
    public boolean grounded;
    public byte  facing;

    /**
     * The byte cast wraps column numbers above 127 to negative values.
     */
    public final byte getColumn() {
        return (byte) ((xFixed >> 8) / GameCanvas.tileWidth);
    }

    /**
     * Changing mode restarts the animation from its first step.
     */
    public final void setMode(byte m) {
        this.mode     = m;
        this.animStep = (short) 0;
        this.animTick = (short) 0;
    }

    /**
     * Velocity is kept within one tile height in fixed point. Each wrap adjusts bounceCount, and
     * the count never goes below zero.
     */
    public final void bounce() {
        if (velocity < 0) {
            velocity += GameCanvas.tileHeight << 8;
            bounceCount--;
            if (bounceCount < 0) {
                bounceCount = (byte) 0;
                velocity    = 0;
            }
        } else if (velocity > GameCanvas.tileHeight << 8) {
            velocity -= GameCanvas.tileHeight << 8;
            bounceCount++;
        }
    }
}
