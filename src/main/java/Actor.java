/*
 * Runs one pooled projectile or effect slot: state selects the behaviour, and -1 marks a free
 * slot. Positions are fixed point with 8 fractional bits, so ">> 8" gives pixels. update() moves
 * the actor, checks the view, floor and tiles, and calls fire() when it hits. fire() sets finished
 * and may hand off to the world's sprite or explosion spawners. The next update() then resets the
 * slot, except for explosion states 21–30, which run on. draw() uses the GameCanvas camera origin,
 * clips to the area from groundLine downward, and reads the per-state static tables.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {

    /**
     * Canvas used to spawn follow-up sprites, read units, tiles and spriteScale.
     */
    private GameCanvas world;

    /**
     * Index into the 33-entry state tables: 0–20 are projectiles and beams, 21–30 explosions, 31 a
     * free mover, 32 a bobbing object.
     */
    public byte  state;
    public int   xFixed;
    public int   yFixed;
    /**
     * Per-update velocity in fixed point; state 32 uses it as a pause countdown instead.
     */
    public int   dx;
    public int   dy;
    public byte  frame;
    /**
     * Pixel distance the beam origin is pulled back against the facing direction in draw().
     */
    public int   spread;
    public int   counter;
    /**
     * Set only by fire(); update() reads it to clear the slot on the next call.
     */
    private boolean finished;
    /**
     * Index into world.units of the locked target, or -1 when none.
     */
    private short   targetIndex;
    public byte  variant;
    /**
     * Homing states keep their last two turn points here and draw them as the trail; state 32 uses
     * prevYFixed and lastYFixed as its upper and lower bounds.
     */
    public int   lastXFixed, lastYFixed;
    public int   prevXFixed, prevYFixed;
    /**
     * Set when a target is picked and cleared after the single turn toward it, so a homing shot
     * turns once per lock.
     */
    private boolean aimed;
    public boolean facingRight;
    /**
     * Fixed-point x that the homing trail may not cross; draw() keeps the trail 12 px past it on
     * the facing side.
     */
    public int   anchorX;

    // Static table: [frameIndex] = { srcX, srcY, width, height, clipOffX, clipOffY }
    public static final byte[][] drawOffsets = {
        {21,  0, 14, 14, 4, 0},
        { 0,  4, 21, 21, 1, 2},
        {21, 14, 14, 11, 5, 1}
    };

    /**
     * Copied from GameCanvas by every constructor call and shared by all actors.
     */
    public static byte  cellWidth;
    public static byte  cellHeight;
    /**
     * Extra pixels added to the arcing shot's y before the floor test, so larger shots land
     * earlier.
     */
    public static final byte[] stateOffsets = {
        3, 3, 3, 2, 2, 2, 2, 2, 2, 0, 0, 0, 2, 2, 2, 0, 0,
        0, 2, 2, 2, 20, 30, 30, 10, 10, 20, 10, 10, 10, 0, 8, 6
    };
    /**
     * Top of the play area in screen pixels; every draw clips to the region below it.
     */
    public static short groundLine;

    public static final byte[] stateHeights = {
        6, 6, 6, 3, 3, 3, 3, 3, 3, 0, 0, 0, 3, 3,
        3, 0, 0, 0, 3, 3, 3, 20, 30, 30, 10, 10,
        20, 10, 10, 10, 0, 8, 6
    };

    /**
     * Pixel speed per update for the seeking states, shifted left 8 when used.
     */
    public static final byte[] stateVelocities = {
        12, 12, 12, 3, 3, 3, 8, 8, 8, 1, 1, 1, 4,
        4, 4, 1, 1, 1, 8, 8, 8, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 6, 8
    };

    /**
     * Multiplied by spriteScale to find the sprite row; with a positive scale, a negative entry
     * sends draw() to the drawn-effect branch.
     */
    public static final short[] stateSizes = {
        8, 8, 8, 11, 11, 11, 10, 10, 10, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, 9, 9, 9, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 12, -1
    };
    public static final byte[] stateFrames = {
        1, 2, 3, 0, 0, 0, 0, 0, 0, 12, 12,
        12, 1, 2, 3, 1, 2, 2, 0, 0, 0, 5, 8, 10, 6, 11, 17, 4, 6, 8, 0, 0, 0
    };

    /**
     * Starts as a free slot (state -1). Also refreshes the shared cell and ground statics.
     */
    public Actor(GameCanvas gc) {
        cellWidth  = GameCanvas.tileWidth;
        cellHeight = GameCanvas.tileHeight;
        groundLine = (short) GameCanvas.screenFloor;
        this.world = gc;
        state = (byte) -1;
        yFixed = 0;
        xFixed = 0;
        dx = 0;
        dy = 0;
        frame = 0;
        spread = 0;
        counter = 0;
        finished = false;
        targetIndex = (short) -1;
        lastYFixed = 0;
        prevXFixed = 0;
        lastXFixed = 0;
        prevYFixed = 0;
        variant = (byte) 0;
    }

    /**
     * Frees the slot; aimed, facingRight and anchorX keep their old values.
     */
    private void reset() {
        state = (byte) -1;
        yFixed = 0;
        xFixed = 0;
        dx = 0;
        dy = 0;
        frame = 0;
        spread = 0;
        counter = 0;
        finished = false;
        targetIndex = (short) -1;
        lastYFixed = 0;
        prevXFixed = 0;
        lastXFixed = 0;
        prevYFixed = 0;
        variant = (byte) 0;
    }

    /**
     * True until fire() runs, so a freshly reset free slot also reports true.
     */
    public final boolean isActive() {
        if (!finished) {
            return true;
        }
        return false;
    }

    /**
     * Runs once per life: finished blocks repeats and state 32 never fires. Shots 3–5, 6–8 and
     * 18–20 map to effect 21–23, 24–26 and 27–29; for example, state 7 gives i=1 and effect 25.
     * With dying it spawns a moving sprite carrying variant, otherwise it places one. 31 explodes;
     * other states only become finished.
     */
    public final void fire(boolean dying) {
        if (finished || state == (byte) 32) {
            return;
        }
        finished = true;
        int i;
        switch (state) {
            case 3:
            case 4:
            case 5:
                i = state - 3;
                if (dying) {
                    world.spawnSprite(xFixed, yFixed, 21 + i, true, false, 0, variant);
                    return;
                } else {
                    world.placeSprite(xFixed, yFixed, 21 + i);
                    return;
                }
            case 6:
            case 7:
            case 8:
                i = state - 6;
                if (dying) {
                    world.spawnSprite(xFixed, yFixed, 24 + i, true, false, 0, variant);
                    return;
                } else {
                    world.placeSprite(xFixed, yFixed, 24 + i);
                    return;
                }
            case 18:
            case 19:
            case 20:
                i = state - 18;
                if (dying) {
                    world.spawnSprite(xFixed, yFixed, 27 + i, true, false, 0, variant);
                    return;
                } else {
                    world.placeSprite(xFixed, yFixed, 27 + i);
                    return;
                }
            case 31:
                world.explode(xFixed, yFixed);
                break;
        }
    }

    /**
     * Groups states in threes; states outside these ranges, including -1, 31 and 32, give 0.
     */
    public final byte getCategory() {
        if (state >= 0 && state <= 2) {
            return (byte) 1;
        }
        if (state >= 21 && state <= 23) {
            return (byte) 2;
        }
        if (state >= 24 && state <= 26) {
            return (byte) 3;
        }
        if (state >= 9 && state <= 11) {
            return (byte) 4;
        }
        if (state >= 12 && state <= 14) {
            return (byte) 5;
        }
        if (state >= 15 && state <= 17) {
            return (byte) 6;
        }
        if (state >= 27 && state <= 29) {
            return (byte) 7;
        }
        return (byte) 0;
    }

    /**
     * The flag is forwarded to fire() as its dying argument, and it freezes states 18–20.
     */
    public final void update(boolean paused) {
        int camX = GameCanvas.originX;
        int camY = GameCanvas.originY;
        // A fired actor is cleared here on the next tick unless it is an explosion, which must
        // finish its three frames.
        if (finished && (state < 21 || state > 30)) {
            reset();
            return;
        }

        if (state == (byte) -1) {
            return;
        }

        if (state == (byte) 32) {
            // Moves up and down between the stored heights, pausing at each end
            if (dx != 0) dx--;
            // The object moves only while the countdown is zero. Passing above prevYFixed flips it
            // and pauses 15 ticks; passing below lastYFixed flips it with a 1-tick pause.
            if (dx == 0) yFixed += dy;
            if (yFixed < prevYFixed && dx == 0) {
                dy *= -1;
                dx = 15;
            } else if (yFixed > lastYFixed && dx == 0) {
                dy *= -1;
                dx = 1;
            }
            frame++;
            if (frame >= 3) frame = 0;

        } else if (state >= 6 && state <= 8) {
            // Straight-moving projectile, bursts when leaving the view
            xFixed += dx;
            // View test against the 128×128 screen at -origin plus one cell of margin; for
            // example, camX=-40 makes sx<40-cellWidth or sx>168+cellWidth out of view.
            int sx = xFixed >> 8;
            yFixed += dy;
            int sy = yFixed >> 8;
            if (sx < -camX - cellWidth || sx > -camX + 128 + cellWidth
                    || sy < -camY - cellHeight || sy > -camY + 128 + cellHeight) {
                fire(paused);
            }

        } else if (state >= 0 && state <= 2) {
            // Straight-moving projectile, vanishes when leaving the view
            xFixed += dx;
            int sx = xFixed >> 8;
            yFixed += dy;
            int sy = yFixed >> 8;
            if (sx < -camX - cellWidth || sx > -camX + 128 + cellWidth
                    || sy < -camY - cellHeight || sy > -camY + 128 + cellHeight) {
                reset();
            }

        } else if (state >= 3 && state <= 5) {
            // Arcing projectile, bursts on reaching the floor
            xFixed += dx;
            int sx = xFixed >> 8;
            int sy = yFixed >> 8;
            boolean offScreen = true;
            // The floor test only runs inside the 27×17-cell map with non-negative coordinates;
            // outside it the shot bursts at once.
            if (xFixed >= 0 && yFixed >= 0 && sy <= 17 * cellHeight && sx <= 27 * cellWidth) {
                if (sy + stateOffsets[state] >= GameCanvas.floorAt(sx, sy)) {
                    fire(paused);
                }
                offScreen = false;
            }
            if (offScreen) {
                fire(paused);
            }
            // Gravity: dy drops by 1 px each tick, so dy=768 moves up 3, 2, 1, 0 px, then falls.
            yFixed -= dy;
            dy -= 256;

        } else if (state >= 9 && state <= 11) {
            // Short-lived beam
            if (frame++ == 2) {
                reset();
            }

        } else if (state >= 12 && state <= 14) {
            // Homing projectile
            seekTarget();
            int sx = xFixed >> 8;
            int sy = yFixed >> 8;
            if (sx < -camX - cellWidth || sx > -camX + 128 + cellWidth
                    || sy < -camY - cellHeight || sy > -camY + 128 + cellHeight) {
                reset();
            }

        } else if (state >= 15 && state <= 17) {
            // Short-lived wide beam
            if (frame++ == 3) {
                reset();
            }

        } else if (state >= 18 && state <= 20) {
            // Projectile that follows the target's height
            if (paused) return;
            seekTarget();
            int sx = xFixed >> 8;
            int sy = yFixed >> 8;
            if (sx < -camX - cellWidth || sx > -camX + 128 + cellWidth
                    || sy < -camY - cellHeight || sy > -camY + 128 + cellHeight) {
                fire(paused);
            }

        } else if (state >= 21 && state <= 30) {
            // Explosion animation
            frame++;
            if (frame == 3) {
                reset();
            }

        } else if (state == 31) {
            // Freely moving projectile
            xFixed += dx;
            yFixed += dy;
        }

        // By operator precedence this is (projectile 0–20 except beams 9–11 and 15–17) or state
        // 31; explosions, 32 and free slots skip tile collision.
        if ((state != 15 && state != 16 && state != 17 && state != 9 && state != 10 && state != 11)
                && state >= 0 && state < 21 || state == 31) {
            int col = (xFixed >> 8) / cellWidth;
            int row = (yFixed >> 8) / cellHeight;
            if (!world.tiles.isOpen(col, row)) {
                fire(paused);
                // A homing shot also clears a type-13 cell, updating both the cell array and that
                // column's open-row bit mask.
                if (state >= 12 && state <= 14
                        && world.tiles.cellAt(col, row) == 13) {
                    world.tiles.cells[col][row] = (byte) 0;
                    TileMap.rowBits[col] &= ~(1 << row);
                }
            }
        }
    }

    /**
     * Picks or tracks a target, may steer, then always advances frame and position by dx and dy.
     */
    private void seekTarget() {
        int tx;
        int ty;
        if (targetIndex == (short) -1) {
            // Pick the first unit within range that lies ahead of the projectile
            int sx = xFixed >> 8;
            int sy = yFixed >> 8;
            int limit = GameCanvas.unitCount - 1;
            // Scans from the highest unit index down. It takes the first unit within 66 px (4356 =
            // 66²) that lies ahead in the dx direction.
            for (int i = limit; i >= 0; i--) {
                if (world.units[i].type != (byte) -1 && world.units[i].mode != 5) {
                    tx = world.units[i].getX();
                    ty = world.units[i].getY();
                    if ((tx - sx) * (tx - sx) + (ty - sy) * (ty - sy) <= 4356
                            && (dx > 0 ? tx > sx : tx < sx)) {
                        targetIndex = (short) i;
                        aimed = true;
                        break;
                    }
                }
            }
        } else if (world.units[targetIndex].type == (byte) -1
                || world.units[targetIndex].mode == 5) {
            targetIndex = (short) -1;
        } else {
            tx = world.units[targetIndex].getX();
            // Aims at the vertical middle of the unit's hit box.
            ty = world.units[targetIndex].getY()
                    + EnemySprite.hitOffsetY[world.units[targetIndex].type]
                    + (EnemySprite.hitHeight[world.units[targetIndex].type] >> 1);
            int sx = xFixed >> 8;
            int sy = yFixed >> 8;
            int diffX = tx - sx;
            int diffY = ty - sy;
            int speed = stateVelocities[state] << 8;
            // These states steer only vertically. dy goes to zero when the gap is under one step;
            // for example, speed 8 gives dy 2048, while diffY 5 gives 1280, so dy becomes 0.
            if (state >= 18 && state <= 20) {
                if (diffY > 0) {
                    dy = speed;
                    if (diffY << 8 < dy) {
                        dy = 0;
                    }
                } else {
                    dy = -speed;
                    if (diffY << 8 > dy) {
                        dy = 0;
                    }
                }
            } else if (Math.abs(diffX) <= 10 && aimed) {
                aimed = false;
                prevXFixed = lastXFixed;
                prevYFixed = lastYFixed;
                lastXFixed = xFixed;
                lastYFixed = yFixed;
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (diffX > 0) {
                        dx = speed;
                    } else {
                        dx = -speed;
                    }
                    dy = 0;
                } else {
                    if (diffY > 0) {
                        dy = speed;
                    } else {
                        dy = -speed;
                    }
                    dx = 0;
                }
                frame = 0;
            }
        }
        frame++;
        xFixed += dx;
        yFixed += dy;
    }

    /**
     * The flag adds a 4 px downward shift when false and is otherwise unused here.
     */
    public final void draw(Graphics g, boolean paused) {
        int camX = GameCanvas.originX;
        int camY = GameCanvas.originY;
        if (state >= 21 && state <= 30) {
            // Explosion sprite
            int x = (xFixed >> 8) + camX - (cellWidth >> 1);
            int y = (yFixed >> 8) + camY - (cellHeight
                    * (frame == 1 ? 2 : 1) >> 1);
            byte[] off = drawOffsets[frame];
            // If the top is below groundLine the whole cell is drawn; anchor 20 is TOP|LEFT.
            // Otherwise only the part overlapping the play area is clipped in.
            if (y + off[5] > groundLine) {
                g.setClip(x + off[4], y + off[5], off[2], off[3]);
                g.drawImage(GameCanvas.effectsImage,
                        x + off[4] - (off[0] & 0xFF),
                        y + off[5] - (off[1] & 0xFF), 20);
            } else if (y + off[5] + off[3] > groundLine) {
                g.setClip(x + off[4], groundLine, off[2],
                        off[3] - (groundLine - (y + off[5])));
                g.drawImage(GameCanvas.effectsImage,
                        x + off[4] - (off[0] & 0xFF),
                        groundLine - (groundLine - (y + off[5]))
                        - (off[1] & 0xFF), 20);
            }
        } else {
            byte scale = world.spriteScale;
            int r, cx, cy;
            if ((r = stateSizes[state] * scale) >= 0) {
                // Regular projectile
                cx = (xFixed >> 8) - 4 + camX;
                cy = (yFixed >> 8) + camY - (scale >> 1);
                if (!paused) {
                    cy += 4;
                }
                int clipOffset = 0;
                // Anything above groundLine is cut off, and clipOffset shifts the image so it
                // still lines up.
                if (cy < groundLine) {
                    clipOffset = groundLine - cy;
                    cy = groundLine;
                }
                // Nothing remains visible once the cut covers the full scale.
                if (clipOffset >= scale || clipOffset < 0) {
                    return;
                }
                g.setClip(cx, cy, 8, scale - clipOffset);
                // Right-moving shots and sizes ≤7 or ≥12 use one sprite row. Other sizes pick a
                // directional row three scales apart.
                if (dx > 0 || stateSizes[state] <= 7 || stateSizes[state] >= 12) {
                    if (state == 31) {
                        // These locals shadow the fields. State 31 is hidden within 25 px of the
                        // screen point at cell (14, 9).
                        int dx = cellWidth * 14 - 4 - ((xFixed >> 8) - 4);
                        int dy = cellHeight * 9 - 4 - ((yFixed >> 8) - (scale >> 1));
                        if (dx * dx + dy * dy < 625 && Math.abs(dx) < 22 && Math.abs(dy) < 22) {
                            return;
                        }
                        g.drawImage(GameCanvas.spriteImage, cx,
                                cy - r - clipOffset, 0);
                        return;
                    } else {
                        g.drawImage(GameCanvas.spriteImage, cx,
                                cy - r - clipOffset, 0);
                        return;
                    }
                }
                // Row offset is scale × (k + (size-8)×3), with k=1 moving, 2 up, 3 down; for
                // example, size 9, scale 8, moving up gives 40.
                if (dx == 0) {
                    if (dy < 0) {
                        g.drawImage(GameCanvas.spriteImage, cx - 8,
                                cy - scale * (2 + (stateSizes[state] - 8) * 3) - clipOffset, 0);
                        return;
                    } else {
                        g.drawImage(GameCanvas.spriteImage, cx - 8,
                                cy - scale * (3 + (stateSizes[state] - 8) * 3) - clipOffset, 0);
                        return;
                    }
                } else {
                    g.drawImage(GameCanvas.spriteImage, cx - 8,
                            cy - scale * (1 + (stateSizes[state] - 8) * 3) - clipOffset, 0);
                    return;
                }
            } else {
                // Drawn effects (beams, homing trail, plain block)
                cx = (xFixed >> 8) + camX;
                cy = (yFixed >> 8) + camY;
                if (state >= 9 && state <= 11) {
                    // Four lines fan from one origin over 110 px toward the facing side; frame 0
                    // is white and later frames blue.
                    int beamX = cx - (dx > 0 ? spread : -spread);
                    g.setClip(0, groundLine, 128, 128 - groundLine);
                    if (frame == 0) {
                        g.setColor(255, 255, 255);
                    } else {
                        g.setColor(0, 0, 255);
                    }
                    if (!paused) {
                        cy += 4;
                    }
                    g.drawLine(beamX, cy, dx > 0 ? beamX + 110 : beamX - 110, cy + 7);
                    g.drawLine(beamX, cy, dx > 0 ? beamX + 110 : beamX - 110, cy + 3);
                    g.drawLine(beamX, cy, dx > 0 ? beamX + 110 : beamX - 110, cy - 3);
                    g.drawLine(beamX, cy, dx > 0 ? beamX + 110 : beamX - 110, cy - 7);

                } else if (state >= 12 && state <= 14) {
                    // The trail joins the current point to the last two turn points.
                    int prevX = (lastXFixed >> 8) + camX;
                    int prevY = (lastYFixed >> 8) + camY;
                    int curPrevX = (prevXFixed >> 8) + camX;
                    int prevPrevY = (prevYFixed >> 8) + camY;
                    if (!paused) {
                        cy += 4;
                        prevY += 4;
                        prevPrevY += 4;
                    }
                    g.setClip(0, groundLine, 128, 128 - groundLine);
                    g.setColor(255, 255, 0);
                    int ax = (anchorX >> 8) + camX;
                    // Clamping keeps the trail from being drawn behind the anchor.
                    if (facingRight) {
                        prevX = Math.max(prevX, ax + 12);
                        curPrevX = Math.max(curPrevX, ax + 12);
                        cx = Math.max(cx, ax + 12);
                    } else {
                        prevX = Math.min(prevX, ax - 12);
                        curPrevX = Math.min(curPrevX, ax - 12);
                        cx = Math.min(cx, ax - 12);
                    }
                    int sx = cx;
                    g.drawLine(sx, cy, prevX, prevY);
                    g.drawLine(prevX, prevY, curPrevX, prevPrevY);
                    g.fillRect(sx - 1, cy - 1, 3, 3);

                } else if (state >= 15 && state <= 17) {
                    // A 110 px rounded bar starting 8 px ahead of the origin, with a white core
                    // line.
                    int spearX = cx - (dx > 0 ? spread : -spread);
                    if (!paused) {
                        cy += 4;
                    }
                    g.setClip(0, groundLine, 128, 128 - groundLine);
                    g.setColor(0, 0, 255);
                    if (dx > 0) {
                        g.fillRoundRect(spearX + 8, cy - 7, 110, 14, 12, 12);
                        g.setColor(255, 255, 255);
                        g.fillRect(spearX + 8 + 4, cy - 7 + 6, 110, 2);
                    } else {
                        g.fillRoundRect(spearX - 8 - 110, cy - 7, 110, 14, 12, 12);
                        g.setColor(255, 255, 255);
                        g.fillRect(spearX - 8 - 4 - 110, cy - 7 + 6, 110, 2);
                    }

                } else {
                    // Fallback for other negative-size states: a 6×6 white square.
                    if (!paused) {
                        cy += 4;
                    }
                    g.setClip(0, groundLine, 128, 128 - groundLine);
                    g.setColor(255, 255, 255);
                    g.fillRect(cx - 3, cy - 3, 6, 6);
                }
            }
        }
    }
}
