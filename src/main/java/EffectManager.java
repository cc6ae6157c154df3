/**
 * Manages effects: four animations from game.mapView.addEffect, sharing one pair of offset tables
 * and created hidden, plus a pool of ten positioned slots. spawn types 0–3 place and show one
 * animation, facing 0 giving transform 2 and type 1 inverting that; type 4 scans slots from 9
 * down, claims the first inactive one with frame as its starting age, and drops the request if all
 * ten are busy. update hides finished animations and ages each active slot, freeing it once its
 * age reaches explosionFrames.length, which is 6. dispose frees only the explosion sheet.
 */
public final class EffectManager {

    public SpriteSheet explosion;
    /**
     * Explosion frame for each age: a slot in the spawn pool lives until its age reaches 6.
     */
    public int[] explosionFrames = {0, 1, 2, 3, 4, 5};
    public int[] spawnX;
    public int[] spawnY;
    public int[] ages;
    public boolean[] active;

    public final int[] frameOffsetsX = new int[]{6, 7, 10, 12, 13, 3, 5, 6, 7, 3,
                                                4, 3, 5, 5, 8, 9};
    public final int[] frameOffsetsY = new int[]{-3, -4, -5, -8, -10, -2, -4, -5, -6,
            -14, -17, -1, 0, 0, 0, -1};
    public final int[][] effectFrames = new int[][]{{0, 1, 2, 3, 4}, {5, 6, 7, 8, 9, 10},
            {11, 12, 13, 14, 15}, {11, 12, 13, 14, 15}};
    public Animation[] effects = new Animation[5];

    public EffectManager(Gameplay game) {
        try {
            // All four sprites share the same offset tables; only their frame sequence
            // differs, and sequences 2 and 3 are identical.
            effects[0] = game.mapView.addEffect("effects.lmb", 0, 0, 0, 3, 0, false, 0, this.effectFrames[0], true, false, false, null);
            effects[0].offsetX = this.frameOffsetsX;
            effects[0].offsetY = this.frameOffsetsY;
            effects[0].visible = false;
            
            effects[1] = game.mapView.addEffect("effects.lmb", 0, 0, 0, 3, 0, false, 0, this.effectFrames[1], true, false, false, null);
            effects[1].offsetX = this.frameOffsetsX;
            effects[1].offsetY = this.frameOffsetsY;
            effects[1].visible = false;
            
            effects[2] = game.mapView.addEffect("effects.lmb", 0, 0, 0, 3, 0, false, 0, this.effectFrames[2], true, false, false, null);
            effects[2].offsetX = this.frameOffsetsX;
            effects[2].offsetY = this.frameOffsetsY;
            effects[2].visible = false;
            
            effects[3] = game.mapView.addEffect("effects.lmb", 0, 0, 0, 3, 0, false, 0, this.effectFrames[3], true, false, false, null);
            effects[3].offsetX = this.frameOffsetsX;
            effects[3].offsetY = this.frameOffsetsY;
            effects[3].visible = false;

            this.explosion = new SpriteSheet("effectsExplosion.lmb");
            spawnX = new int[10];
            spawnY = new int[10];
            ages = new int[10];
            active = new boolean[10];
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void dispose() {
        explosion.release();
        explosion = null;
    }

    public final void spawn(int type, int x, int y, int facing, int frame) {
        int transform = facing == 0 ? 2 : 0;

        switch (type) {
            case 0: {
                effects[0].setFrame((byte) frame);
                effects[0].posX = x;
                effects[0].posY = y;
                effects[0].transform = transform;
                effects[0].active = true;
                effects[0].visible = true;
                effects[0].onScreen = true;
                return;
            }
            case 1: { // mirrored the other way
                transform = transform == 0 ? 2 : 0;
                effects[1].setFrame((byte) frame);
                effects[1].posX = x;
                effects[1].posY = y;
                effects[1].transform = transform;
                effects[1].visible = true;
                effects[1].active = true;
                effects[1].onScreen = true;
                return;
            }
            case 2: {
                effects[2].setFrame((byte) frame);
                effects[2].posX = x;
                effects[2].posY = y;
                effects[2].transform = transform;
                effects[2].visible = true;
                effects[2].active = true;
                effects[2].onScreen = true;
                return;
            }
            case 3: {
                effects[3].setFrame((byte) frame);
                effects[3].posX = x;
                effects[3].posY = y;
                effects[3].transform = transform;
                effects[3].visible = true;
                effects[3].active = true;
                return;
            }
            case 4: { // find a free slot; do nothing if all are in use
                int i = 10;

                do {
                    if (--i < 0) {
                        return;
                    }
                } while (active[i]);

                spawnX[i] = x;
                spawnY[i] = y;
                ages[i] = frame;
                active[i] = true;
                return;
            }
            default: {
                return;
            }
        }
    }

    public final void update() {
        int i = 10;

        if (effects[0].isFinished()) {
            effects[0].visible = false;
            effects[0].active = false;
        }

        if (effects[2].isFinished()) {
            effects[2].visible = false;
            effects[2].active = false;
        }

        if (effects[1].isFinished()) {
            effects[1].visible = false;
            effects[1].active = false;
        }

        if (effects[3].isFinished()) {
            effects[3].visible = false;
            effects[3].active = false;
        }

        do {
            if (--i < 0) {
                return;
            }

            if (active[i]) {
                ages[i]++;

                if (ages[i] >= explosionFrames.length) {
                    active[i] = false;
                }
            }
        } while (true);
    }
}
