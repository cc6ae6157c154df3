import javax.microedition.lcdui.Graphics;

public final class InteractiveObject extends GameObject implements Renderable {

   private byte chance;
   private final Gameplay world;

   // Terminal object: opens the flight interface when activated
   public InteractiveObject(Gameplay world, int tileX, int pixelY,
                            short slot0, short slot1, short slot4, byte slot3, byte direction, int layer, short[] tileMappings) {
      super(world);
      this.world = world;
      this.solid = true;
      this.state = 6;
      this.direction = direction;
      short data0 = slot0;
      short data1 = slot1;
      short data4 = slot4;
      byte data3 = slot3;
      this.layer = layer;
      this.pathX = tileMappings;
      this.pathY = new int[6];
      this.pathY[0] = data0;
      this.pathY[1] = data1;
      // This is a snapshot at construction time. render() refreshes it from inventoryCounts[1]
      // just before the interface opens.
      this.pathY[2] = world.inventoryCounts[1];
      this.pathY[3] = data3;
      this.pathY[4] = data4;
      // pathY becomes the data array handed to Terminal. Index 5 keeps the layer only when
      // direction is 1, otherwise -1.
      this.pathY[5] = this.direction == 1?layer:-1;

      try {
         // The terminal sprite is created before the hitbox is set, since the hitbox is measured
         // from the sprite's position and first frame size.
         this.behavior = world.mapView.addEffect("terminal.lmb", world.mapView.grid.columnCenter(tileX), pixelY, 2, 33, 0, true, 26112, this.hitOffsets, false, false, false, this);
         this.behavior.setFlag(true);
         this.setHitbox(this.behavior.posX - this.behavior.spriteSheet.getFrameWidth(0) / 2 + 4, this.behavior.posY - this.behavior.spriteSheet.getFrameHeight(0) + 6, 8, 8);
         // Terminal box fill colour is derived from this sprite's light colour, doubled.
         this.score = world.mapView.slotType[this.behavior.index] * 2;
         // x < 0 means activation triggers no event, because render() only fires x when it is zero
         // or more.
         this.x = -1;
      } catch (Exception e) {
         Exception error = e;
         error.printStackTrace();
      }

      ((AnimatedSprite)this.behavior).visible = true;
   }

   /**
    * General constructor. type picks the object kind, and the meaning of layer and targets depends
    * on it. x holds the event fired on activation and y the event fired on reset.
    */
   public InteractiveObject(Gameplay world, int tileX, int pixelY,
                            byte type, int layer, short[] targets, boolean solid, boolean flipped, int transform,
                                        int connection, int range) {
      super(world);
      this.world = world;
      this.x = connection;
      this.y = range;
      this.solid = solid;
      this.state = type;
      this.layer = layer;
      int index;
      int keyColor;
      int keyType;
      switch(this.state) {
         case 0:
            this.hitOffsets = new int[2];
            this.hitOffsets[0] = 0;
            this.hitOffsets[1] = 1;
            this.behavior = world.mapView.addEffect("streetlamp.lmb", world.mapView.grid.columnCenter(tileX), pixelY, 2, 33, 0, true, 204, this.hitOffsets, false, false, true, this);
            this.behavior.setFlag(true);
            world.mapView.slotY[this.behavior.index] = this.behavior.posY - this.behavior.height;
            // Streetlamps store layer as a percentage. update2 compares it against a random 0..99
            // each frame to decide flicker.
            this.chance = (byte)layer;
            ((AnimatedSprite)this.behavior).visible = true;
            break;
         case 1:
            this.hitOffsets = new int[2];
            this.hitOffsets[0] = 0;
            this.hitOffsets[1] = 1;
            this.behavior = world.mapView.addEffect("neon.lmb", world.mapView.grid.columnCenter(tileX), pixelY, 2, 33, 0, true, 238, this.hitOffsets, false, false, false, null);
            this.chance = (byte)layer;
            this.behavior.setFlag(true);
            ((AnimatedSprite)this.behavior).visible = true;
            world.mapView.slotY[this.behavior.index] = this.behavior.posY + world.tileHeight;
            break;
         case 2:
            this.behavior = world.mapView.addEffect("medKit.lmb", world.mapView.grid.columnCenter(tileX), pixelY, 2, 33, 0, true, 21760, this.hitOffsets, false, false, false, this);
            this.behavior.setFlag(true);
            // The medkit box height grows with layer, clamped to 32 and then halved, so layer 40
            // gives a height of 16.
            this.setHitbox(this.behavior.posX - this.behavior.spriteSheet.getFrameWidth(0) / 2 + 3, this.behavior.posY - this.behavior.spriteSheet.getFrameHeight(0) + 5, 5, (layer > 32?32:layer) / 2);
            this.score = world.mapView.slotType[this.behavior.index];
            ((AnimatedSprite)this.behavior).visible = true;
            break;
         case 3:
            keyColor = 0;
            // Key reader: layer 1 to 4 chooses the colour doubled into score. Any other layer
            // leaves the colour 0.
            keyType = layer;
            if(keyType != 1) {
               if(keyType != 2) {
                  if(keyType != 3) {
                     if(keyType == 4) {
                        keyColor = 117;
                     }
                  } else {
                     keyColor = 7697664;
                  }
               } else {
                  keyColor = 29952;
               }
            } else {
               keyColor = 7667712;
            }

            this.pathX = targets;
            // The initial sprite colour follows flipped, using the same two values update2 later
            // switches between.
            this.behavior = world.mapView.addEffect("keyReader.lmb", world.mapView.grid.columnCenter(tileX), pixelY, 2, 33, 0, true, flipped?29952:7667712, this.hitOffsets, false, false, true, this);
            ((AnimatedSprite)this.behavior).frames = new int[this.behavior.spriteSheet.frameCount];

            // The frame table maps each sprite frame to itself, so update2 can set frameIndex 0, 1
            // or 2 directly.
            for(index = 0; index < ((AnimatedSprite)this.behavior).frames.length; ++index) {
               ((AnimatedSprite)this.behavior).frames[index] = (byte)index;
            }

            this.behavior.setFlag(true);
            this.score = keyColor * 2;
            this.setHitbox(this.behavior.posX - this.behavior.spriteSheet.getFrameWidth(0) / 2 + 1, this.behavior.posY - this.behavior.spriteSheet.getFrameHeight(0) + 2, this.behavior.spriteSheet.getFrameWidth(0) - 3, this.behavior.spriteSheet.getFrameWidth(0));
            ((AnimatedSprite)this.behavior).visible = true;
            break;
         case 4:
            this.pathX = targets;
            this.behavior = world.mapView.addEffect("button.lmb", world.mapView.grid.columnCenter(tileX), pixelY, 2, 33, 0, true, 0, this.hitOffsets, false, false, true, this);
            this.behavior.setFlag(true);
            this.score = 0;
            this.setHitbox(this.behavior.posX - this.behavior.spriteSheet.getFrameWidth(0) / 2 + 2, this.behavior.posY - this.behavior.spriteSheet.getFrameHeight(0) + 3, 9, 3);
            ((AnimatedSprite)this.behavior).visible = true;
            break;
         case 5:
            this.hitOffsets = new int[5];
            this.hitOffsets[0] = 0;
            this.hitOffsets[1] = 1;
            this.hitOffsets[2] = 2;
            this.hitOffsets[3] = 3;
            this.hitOffsets[4] = 4;
            // Sparks are placed from tileX as a raw pixel value plus one tile width, without
            // toPixel, unlike the other kinds.
            this.behavior = world.mapView.addEffect("sparks.lmb", tileX + world.tileWidth, pixelY + world.tileHeight * 3 / 4, 2, 33, 0, true, 10044450, this.hitOffsets, true, true, false, null);
            // layer is the sparks' damage, so the flicker takes the console's fixed chance of 50.
            this.chance = 50;
            this.behavior.setFlag(true);
            ((AnimatedSprite)this.behavior).visible = true;
            world.mapView.slotY[this.behavior.index] = this.behavior.posY + world.tileHeight;
            break;
         case 6:
         case 8:
         case 9:
         default:
            break;
         case 7:
            this.solid = true;
            this.hitOffsets = new int[3];

            for(index = 0; index < 3; ++index) {
               this.hitOffsets[index] = (byte)index;
            }

            // Door: starts solid. flipped means the door starts open, so the door sprite is
            // hidden.
            this.behavior = world.mapView.addEffect("door.lmb", world.mapView.grid.columnCenter(tileX) - 2, pixelY, 1, 33, 0, true, 0, this.hitOffsets, false, false, true, null);
            this.behavior.frameIndex = 2;
            ((AnimatedSprite)this.behavior).visible = !flipped;
            this.flipped = flipped;
            // These shifts must happen before the tile loop below, because the doorway tiles are
            // located from the adjusted position.
            this.behavior.posY += 14;
            this.behavior.posX -= 2;
            this.pathX = new short[3];

            // remember the three tiles of the doorway; a closed door blocks them
            for(index = 0; index < 3; ++index) {
               // The original tile ids are saved so that opening the door in handleEvent can put
               // them back.
               this.pathX[index] = (short)world.mapView.grid.tileAtPixel(this.behavior.posX, this.behavior.posY - index * world.tileHeight - world.mapView.defaultSize - 14);
               // solid is always true here, so the doorway tiles get the blocking tile only when
               // the door starts closed.
               if(!this.solid || !flipped) {
                  world.mapView.grid.setTile(world.mapView.grid.toColumn(this.behavior.posX), world.mapView.grid.toRow(this.behavior.posY - index * world.tileHeight - world.mapView.defaultSize - 14), (short)(world.dayLength - 2));
               }
            }

            // Two extra door.lmb sprites form the frame posts, using frames 0 and 1. They are not
            // stored, so the door never changes them.
            AnimatedSprite leftFrame = world.mapView.addEffect("door.lmb", this.behavior.posX - 10, this.behavior.posY - 1, 2, 33, 0, true, 0, this.hitOffsets, false, false, false, null);
            AnimatedSprite rightFrame = world.mapView.addEffect("door.lmb", this.behavior.posX + 13, this.behavior.posY - 1, 0, 33, 0, true, 0, this.hitOffsets, false, false, false, null);
            leftFrame.visible = true;
            leftFrame.frameIndex = 0;
            rightFrame.visible = true;
            rightFrame.frameIndex = 1;
            break;
         case 10:
            this.behavior = world.mapView.addEffect("militechConsole.lmb", world.mapView.grid.columnCenter(tileX), pixelY + 4, 2, 33, 0, true, 204, this.hitOffsets, false, false, false, this);
            ((AnimatedSprite)this.behavior).active = this.solid;
            this.behavior.setFlag(this.solid);
            // A fixed chance of 50, kept like the lamps' value. The console's update2 does not
            // read it.
            this.chance = 50;
            ((AnimatedSprite)this.behavior).visible = true;
            this.pathX = targets;
            break;
         case 11:
            this.hitOffsets = new int[2];
            this.hitOffsets[0] = 0;
            this.hitOffsets[1] = 1;
            this.chance = (byte)layer;
            this.behavior = world.mapView.addEffect("japanLamp.lmb", world.mapView.grid.columnCenter(tileX), pixelY, 2, 33, 0, true, 11153976, this.hitOffsets, false, false, false, null);
            this.behavior.setFlag(solid);
            ((AnimatedSprite)this.behavior).visible = true;
            world.mapView.slotY[this.behavior.index] = this.behavior.posY + world.tileHeight;
            break;
         case 12:
            this.pathX = targets;
            this.behavior = world.mapView.addEffect("arasaka_dead_boss.lmb", world.mapView.grid.columnCenter(tileX) + 4, pixelY + 2, 2, 33, 0, true, 0, this.hitOffsets, false, false, false, this);
            this.behavior.setFlag(this.solid);
            ((AnimatedSprite)this.behavior).offsetX = new int[]{-world.tileWidth};
            ((AnimatedSprite)this.behavior).offsetY = new int[]{0};
            this.setHitbox(this.behavior.posX - this.behavior.spriteSheet.getFrameWidth(0) / 2 + 41 - world.tileWidth, this.behavior.posY - this.behavior.spriteSheet.getFrameHeight(0) + 6, 6, 6);
            ((AnimatedSprite)this.behavior).visible = true;
      }

      // Every kind reaches here, so for types 6, 8, 9 and unknown types this needs behavior to be
      // set already.
      this.behavior.transform = transform;
   }

   /**
    * The hitbox is stored in the inherited speed, hp, damage and timer fields. draw() reads them
    * back as a rectangle.
    */
   private void setHitbox(int hitX, int hitY, int hitW, int hitH) {
      this.speed = hitX;
      this.hp = hitY;
      this.damage = hitW;
      this.timer = hitH;
   }

   /**
    * Nothing happens while the device is paused. A door is opened here by clearing its three tiles
    * to 0.
    */
   public final void reset() {
      Object placeholder = null;
      if(Device.isPaused()) {
         return;
      }

      try {
         if(this.state == 7) {
            ((AnimatedSprite)this.behavior).visible = false;

            for(int row = 0; row < 3; ++row) {
               this.world.mapView.grid.setTile(this.world.mapView.grid.toColumn(this.behavior.posX), this.world.mapView.grid.toRow(this.behavior.posY - row * this.world.tileHeight - this.world.mapView.defaultSize - 14), (short)0);
            }

            this.solid = false;
         }

         // Reset fires only when the event id in y is positive, while render fires its event at
         // zero or more.
         if(this.y > 0) {
            Gameplay.triggerEvent(this.world, this.y);
         }
      } catch (Exception e) {
         Exception error = e;
         error.printStackTrace();
      }

   }

   public final void update() {
   }

   // 0 toggles, 1 switches on, any other value switches off
   public final void handleEvent(int mode) {
      try {
         switch(this.state) {
            case 3:
               boolean keyState;
               if(mode == 0) {
                  keyState = !this.solid;
               } else keyState = mode == 1;

               this.solid = keyState;
               // A key reader that is powered and flipped renders its targets, otherwise it resets
               // them. Either way it pushes its own state outward.
               if(this.solid && this.flipped) {
                  if(this.pathX != null) {
                     for(int index = 0; index < this.pathX.length; ++index) {
                        this.world.objects[this.pathX[index]].render();
                     }
                  }
               } else if(this.pathX != null) {
                  for(int index = 0; index < this.pathX.length; ++index) {
                     this.world.objects[this.pathX[index]].reset();
                  }
               }
               break;
            case 7:
               boolean open;
               if(mode == 0) {
                  // For doors, flipped means open. Toggling or setting it restores the saved tiles
                  // (open) or writes the blocking tile (closed).
                  open = !this.flipped;
               } else open = mode == 1;

               this.flipped = open;
               int row;
               if(this.flipped) {
                  ((AnimatedSprite)this.behavior).visible = false;

                  for(row = 0; row < 3; ++row) {
                     this.world.mapView.grid.setTile(this.world.mapView.grid.toColumn(this.behavior.posX), this.world.mapView.grid.toRow(this.behavior.posY - row * this.world.tileHeight - this.world.mapView.defaultSize - 14), this.pathX[row]);
                  }
               } else {
                  ((AnimatedSprite)this.behavior).visible = true;

                  for(row = 0; row < 3; ++row) {
                     this.world.mapView.grid.setTile(this.world.mapView.grid.toColumn(this.behavior.posX), this.world.mapView.grid.toRow(this.behavior.posY - row * this.world.tileHeight - this.world.mapView.defaultSize - 14), (short)(this.world.dayLength - 2));
                  }
               }

               // The map changed, so a full redraw is requested.
               this.world.firstFrame = true;
               break;
            case 10:
               boolean consoleState;
               if(mode == 0) {
                  consoleState = !this.solid;
               } else consoleState = mode == 1;

               this.solid = consoleState;
               this.behavior.setFlag(this.solid);
               break;
            default:
               boolean newState;
               if(mode == 0) {
                  newState = !this.solid;
               } else newState = mode == 1;

               this.solid = newState;
         }
      } catch (Exception ignored) {
      }

   }

   public final void render() {
      try {
         int index;
         switch(this.state) {
            case 2:
               if(this.solid) {
                  // A powered medkit re-sizes its box from the remaining charge (layer capped at
                  // 32, then halved, as when built) and doubles the colour.
                  this.setHitbox(this.behavior.posX - this.behavior.spriteSheet.getFrameWidth(0) / 2 + 3, this.behavior.posY - this.behavior.spriteSheet.getFrameHeight(0) + 5, 5, (this.layer > 32?32:this.layer) / 2);
                  this.score = this.world.mapView.slotType[this.behavior.index] * 2;
               }
               break;
            case 3:
               // Activating a key reader marks it flipped first, so a powered reader always
               // switches its targets on.
               this.flipped = true;
               if(this.solid && this.flipped && this.pathX != null) {
                  for(index = 0; index < this.pathX.length; ++index) {
                     this.world.objects[this.pathX[index]].handleEvent(1);
                  }
               }
               break;
            case 4:
            case 12:
               if(this.solid) {
                  for(index = 0; index < this.pathX.length; ++index) {
                     // Targets get the current pedestrianTarget object's layer as the mode: 0
                     // toggles, 1 turns on, anything else turns off.
                     this.world.objects[this.pathX[index]].handleEvent(this.world.objects[this.world.pedestrianTarget].layer);
                  }
               }
               break;
            case 6:
               // run the flight interface and apply the options it returns
               ((Screen)this.world).suspended = false;
               // If the interface throws, options keeps length 1. options[1] onward then throws
               // and is caught by the outer handler, which skips the event trigger.
               boolean[] options = new boolean[1];

               Terminal flight;
               try {
                  this.pathY[2] = this.world.inventoryCounts[1];
                  (flight = new Terminal(this.world.objects[this.world.pedestrianTarget].pathY)).run();
                  options = flight.unlocked;
               } catch (Exception e) {
                  Exception error = e;
                  error.printStackTrace();
               }

               this.world.firstFrame = true;
               if(options[0]) {
                  this.world.killBonus += 100;
                  if(this.direction == 2) {
                     for(index = 0; index < this.pathX.length; ++index) {
                        // Type 9 objects are elevators, which get solid set directly instead of
                        // going through handleEvent.
                        if(((GameObject)this.world.objects[this.pathX[index]]).state == 9) {
                           this.world.objects[this.pathX[index]].solid = true;
                        } else {
                           this.world.objects[this.pathX[index]].handleEvent(this.world.objects[this.world.pedestrianTarget].layer);
                        }
                     }
                  }
               }

               if(options[1]) {
                  index = this.world.unlockedWeapons.length;

                  while(--index >= 0) {
                     this.world.unlockedWeapons[index] = true;
                  }
               }

               if(options[2]) {
                  index = this.world.inventoryCounts.length;

                  while(--index >= 0) {
                     ++this.world.inventoryCounts[index];
                  }

                  // Index 0 ends up unchanged because of the loop's increment.
                  --this.world.inventoryCounts[0];
               }

               if(options[3]) {
                  Gameplay.gameState = 6;
                  this.world.exitMode = 2;
               }

               if(options[4]) {
                  System.out.println("INVENCIBLE!!!");
                  this.world.player.invincible = !this.world.player.invincible;
               }

               if(options[5]) {
                  System.out.println("MAYHEM");
                  this.world.saveSlot = (byte)this.world.player.weaponSlots[1];
                  this.world.player.reloadTicks = (byte)(Gameplay.weaponStats[this.world.saveSlot][3] * 2);
               }

               if(options[6]) {
                  index = this.world.player.collected.length;

                  while(--index >= 0) {
                     this.world.player.collected[index] = true;
                     Gameplay.setRedraw(this.world, true);
                  }
               }

               if(options[7]) {
                  this.world.saveSlot = (byte)this.world.player.weaponSlots[0];
                  this.world.player.reloadTicks = (byte)(Gameplay.weaponStats[this.world.saveSlot][3] * 2);
               }

               if(options[8]) {
                  this.world.saveSlot = (byte)this.world.player.weaponSlots[2];
                  this.world.player.reloadTicks = (byte)(Gameplay.weaponStats[this.world.saveSlot][3] * 2);
               }

               if(options[9]) {
                  byte[] counts = this.world.inventoryCounts;
                  // Toggle inventoryCounts[0] between 0 and 1. Any positive count becomes 0.
                  counts[0] = (byte)(counts[0] > 0?0:1);
               }

               this.world.firstFrame = true;
               ((Screen)this.world).suspended = true;
               break;
            case 10:
               for(index = 0; index < this.pathX.length; ++index) {
                  this.world.objects[this.pathX[index]].handleEvent(1);
               }
               break;
            default:
               break;
         }

         // x below zero means no event. The general constructor stores connection here.
         if(this.x >= 0) {
            Gameplay.triggerEvent(this.world, this.x);
         }
      } catch (Exception e) {
         Exception error = e;
         error.printStackTrace();
      }

   }

   public final void update2() {
      // dead mirrors solid by default, and some kinds override it below.
      this.dead = this.solid;
      boolean flag;
      GameObject target;
      switch(this.state) {
         case 0:
            if(this.solid) {
               // Flicker only while powered. The percentage in chance is checked against a random
               // value each frame.
               this.behavior.setFlag(Util.randomInRange(0, 100) < this.chance);
            }
            return;
         case 1:
         case 11:
            this.behavior.setFlag(Util.randomInRange(0, 100) < this.chance && this.solid);
            // Frame 1 is the lit frame, shown only when this frame's roll succeeded.
            this.behavior.setFrame((byte)(this.behavior.getFlag()?1:0));
            return;
         case 2:
            this.score = this.world.mapView.blinkOn?1694782:1682494;
            return;
         case 3:
            if(!this.solid) {
               flag = false;
               target = this;
               this.behavior.frameIndex = 0;
               target.behavior.setFlag(flag);
               return;
            }

            AnimatedSprite sprite;
            if(this.flipped) {
               this.behavior.setValue(29952);
               sprite = (AnimatedSprite)this.behavior;
               sprite.frameIndex = 2;
            } else {
               this.behavior.setValue(7667712);
               sprite = (AnimatedSprite)this.behavior;
               sprite.frameIndex = 1;
            }

            flag = true;
            target = this;
            target.behavior.setFlag(flag);
            return;
         case 4:
            this.dead = true;
            this.score = this.solid?(this.world.mapView.blinkOn?11506688:16777215):9570312;
            return;
         case 5:
            if(this.solid) {
               ((AnimatedSprite)this.behavior).visible = true;
               this.behavior.setFlag(Util.randomInRange(0, 100) < this.chance);
               return;
            }

            flag = false;
            ((AnimatedSprite)this.behavior).visible = false;
            target = this;
            target.behavior.setFlag(flag);
            return;
         case 6:
            if(this.solid) {
               // The light colour alternates between two strengths each frame, and the terminal box
               // colour is three times that value.
               this.world.mapView.slotType[this.behavior.index] = (this.world.mapView.blinkOn?32:64) * 256;
               this.score = this.world.mapView.slotType[this.behavior.index] * 3;
               target = this;
               flag = true;
               target.behavior.setFlag(flag);
               return;
            }

            return;
         case 7:
            this.dead = true;
            return;
         case 8:
         case 9:
         default:
            return;
         case 10:
            if(this.solid) {
               // Blink between two colours every 10 frames over a 20-frame cycle.
               this.behavior.setValue(this.world.frameCounter % 20 > 10?5570560:21760);
               return;
            }

            return;
         case 12:
            this.dead = true;
            this.score = this.world.mapView.blinkOn?7596431:536348;
      }
   }

   public final void draw(Graphics graphics) {
      byte barHeight = 10;
      switch(this.state) {
         case 10:
            graphics.setColor(this.world.frameCounter % 10 > 5?0:'\uff00');
            graphics.fillRect(Gameplay.getViewX(this.world) + this.behavior.posX - this.behavior.spriteSheet.getFrameWidth(0) / 2 - this.world.mapView.originX + this.world.tileWidth / 2 + 3, Gameplay.getViewY(this.world) + this.behavior.posY - this.behavior.spriteSheet.getFrameHeight(0) - this.world.mapView.originY + 1, 8, 8);
            graphics.setColor(this.world.frameCounter % 20 > 10?16711680:'\uff00');
            graphics.fillRect(Gameplay.getViewX(this.world) + this.behavior.posX - this.behavior.spriteSheet.getFrameWidth(0) / 2 - this.world.mapView.originX + 1, Gameplay.getViewY(this.world) + this.behavior.posY - this.behavior.spriteSheet.getFrameHeight(0) / 2 - this.world.mapView.originY - 3, this.behavior.spriteSheet.getFrameWidth(0) - 2, barHeight);
            return;
         case 2:
         case 3:
         case 4:
         case 6:
         case 12:
            // Types 2, 3, 4, 6 and 12 draw their hitbox in the score colour, adjusted for scroll
            // and camera offset. There is no break, so it falls through into the empty cases.
            graphics.setColor(this.score);
            graphics.fillRect(Gameplay.getViewX(this.world) + this.speed - this.world.mapView.originX, Gameplay.getViewY(this.world) + this.hp - this.world.mapView.originY + this.world.mapView.defaultSize, this.damage, this.timer);
         case 5:
         case 7:
         case 8:
         case 9:
         default:
      }
   }

   public final void drawOverlay(Graphics graphics) {
      if(this.state == 0 && this.behavior.getFlag()) {
         // The lamp's light cone (frame 1) is drawn above the post only on frames where the
         // flicker flag is set.
         this.behavior.spriteSheet.drawFrame(graphics, 1, Gameplay.getViewX(this.world) + this.behavior.posX + 8 - this.world.mapView.originX, Gameplay.getViewY(this.world) + this.behavior.posY - 94 - this.world.mapView.originY + this.world.mapView.defaultSize, 17, 0);
      }

   }
}
