/*
 * Implements the map's interactive objects, whose behaviour is picked by the numeric type:
 * flickering lights (0, 1, 11), a charge box (2), a key reader (3), a button (4), sparks (5), a
 * terminal that runs Terminal (6), a door that blocks three grid cells (7), a console (10) and
 * type 12. Each one owns a sprite from mapView.addEffect, and several types also keep a hitbox
 * rectangle drawn in boxColor. Objects drive each other through world.objects: activate and
 * handleEvent call handleEvent, activate or reset on the objects whose indices are listed in
 * targets, while activateEvent and resetEvent fire Gameplay.triggerEvent. tick refreshes usable,
 * lights, frames and colours on every call, draw paints the hitboxes and console lights, and
 * drawOverlay adds the extra lit frame for type 0.
 */
import javax.microedition.lcdui.Graphics;

public final class InteractiveObject extends GameObject implements Renderable {

   /**
    * Flicker threshold compared with Util.randomInRange(0, 100) by tick. The byte cast wraps
    * params above 127, so 200 becomes -56.
    */
   private byte chance;
   private final Gameplay world;

   // Terminal object: opens the flight interface when activated
   public InteractiveObject(Gameplay world, int tileX, int pixelY,
                            short terminalNumber, short code, short timeLimit, byte enemyCount, byte direction, int param, short[] targets) {
      super(world);
      this.world = world;
      this.powered = true;
      this.type = 6;
      this.direction = direction;
      this.param = param;
      this.targets = targets;
      // Entries: 0 terminal number, 1 code, 2 inventory count, 3 enemy count, 4 time limit, 5
      // param or -1.
      this.terminalParams = new int[6];
      this.terminalParams[0] = terminalNumber;
      this.terminalParams[1] = code;
      // This is a snapshot at construction time. activate() refreshes it from inventoryCounts[1]
      // just before the interface opens.
      this.terminalParams[2] = world.inventoryCounts[1];
      this.terminalParams[3] = enemyCount;
      this.terminalParams[4] = timeLimit;
      // terminalParams becomes the data array handed to Terminal. Index 5 keeps the param only when
      // direction is 1, otherwise -1.
      this.terminalParams[5] = this.direction == 1?param:-1;

      try {
         // The sprite is anchored at the centre of tileX's column. The 8 by 8 hitbox is placed
         // from posX minus half the frame width plus 4, and from posY minus the frame height plus
         // 6.
         this.sprite = world.mapView.addEffect("terminal.lmb", world.mapView.grid.columnCenter(tileX), pixelY, 2, 33, 0, true, 26112, this.frames, false, false, false, this);
         this.sprite.setSlotActive(true);
         this.setHitbox(this.sprite.posX - this.sprite.spriteSheet.getFrameWidth(0) / 2 + 4, this.sprite.posY - this.sprite.spriteSheet.getFrameHeight(0) + 6, 8, 8);
         // Terminal box fill colour is derived from this sprite's light colour, doubled.
         this.boxColor = world.mapView.slotType[this.sprite.slot] * 2;
         // activateEvent < 0 means activation triggers no event, because activate() only fires it
         // when it is zero or more.
         this.activateEvent = -1;
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.sprite.visible = true;
   }

   /**
    * General constructor. type picks the object kind, and the meaning of param and targets depends
    * on it. activateEvent holds the event fired on activation and resetEvent the event fired on reset.
    */
   public InteractiveObject(Gameplay world, int tileX, int pixelY,
                            byte type, int param, short[] targets, boolean powered, boolean flipped, int transform,
                                        int activateEvent, int resetEvent) {
      super(world);
      this.world = world;
      this.activateEvent = activateEvent;
      this.resetEvent = resetEvent;
      this.powered = powered;
      this.type = type;
      this.param = param;
      int index;
      int keyColor;
      int keyType;
      switch(this.type) {
         case 0:
            this.frames = new int[2];
            this.frames[0] = 0;
            this.frames[1] = 1;
            this.sprite = world.mapView.addEffect("streetlamp.lmb", world.mapView.grid.columnCenter(tileX), pixelY, 2, 33, 0, true, 204, this.frames, false, false, true, this);
            this.sprite.setSlotActive(true);
            // The light slot Y for this type is the sprite top, posY - height, while neon, sparks
            // and type 11 use posY + tileHeight.
            world.mapView.slotY[this.sprite.slot] = this.sprite.posY - this.sprite.height;
            // Streetlamps store param as a percentage. tick compares it against a random 0..99
            // each frame to decide flicker.
            this.chance = (byte)param;
            this.sprite.visible = true;
            break;
         case 1:
            this.frames = new int[2];
            this.frames[0] = 0;
            this.frames[1] = 1;
            this.sprite = world.mapView.addEffect("neon.lmb", world.mapView.grid.columnCenter(tileX), pixelY, 2, 33, 0, true, 238, this.frames, false, false, false, null);
            this.chance = (byte)param;
            this.sprite.setSlotActive(true);
            this.sprite.visible = true;
            world.mapView.slotY[this.sprite.slot] = this.sprite.posY + world.tileHeight;
            break;
         case 2:
            this.sprite = world.mapView.addEffect("medKit.lmb", world.mapView.grid.columnCenter(tileX), pixelY, 2, 33, 0, true, 21760, this.frames, false, false, false, this);
            this.sprite.setSlotActive(true);
            // The medkit box height grows with param, clamped to 32 and then halved, so param 40
            // gives a height of 16.
            this.setHitbox(this.sprite.posX - this.sprite.spriteSheet.getFrameWidth(0) / 2 + 3, this.sprite.posY - this.sprite.spriteSheet.getFrameHeight(0) + 5, 5, (param > 32?32:param) / 2);
            // This colour lasts only until the first tick, which alternates boxColor between two
            // fixed values on every call.
            this.boxColor = world.mapView.slotType[this.sprite.slot];
            this.sprite.visible = true;
            break;
         case 3:
            keyColor = 0;
            // Key reader: param 1 to 4 chooses the colour doubled into boxColor. Any other param
            // leaves the colour 0.
            keyType = param;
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

            // targets holds indices into world.objects: handleEvent activates or resets them, and
            // activate sends them handleEvent(1). Here the flipped argument only picks the sprite
            // colour; activate is what sets the flipped field.
            this.targets = targets;
            // The initial sprite colour follows flipped, using the same two values tick later
            // switches between.
            this.sprite = world.mapView.addEffect("keyReader.lmb", world.mapView.grid.columnCenter(tileX), pixelY, 2, 33, 0, true, flipped?29952:7667712, this.frames, false, false, true, this);
            this.sprite.frames = new int[this.sprite.spriteSheet.frameCount];

            // The frame table maps each sprite frame to itself, so tick can set frameIndex 0, 1
            // or 2 directly.
            for(index = 0; index < this.sprite.frames.length; ++index) {
               this.sprite.frames[index] = index;
            }

            this.sprite.setSlotActive(true);
            // For example, param 2 gives 29952 * 2 = 59904.
            this.boxColor = keyColor * 2;
            this.setHitbox(this.sprite.posX - this.sprite.spriteSheet.getFrameWidth(0) / 2 + 1, this.sprite.posY - this.sprite.spriteSheet.getFrameHeight(0) + 2, this.sprite.spriteSheet.getFrameWidth(0) - 3, this.sprite.spriteSheet.getFrameWidth(0));
            this.sprite.visible = true;
            break;
         case 4:
            this.targets = targets;
            this.sprite = world.mapView.addEffect("button.lmb", world.mapView.grid.columnCenter(tileX), pixelY, 2, 33, 0, true, 0, this.frames, false, false, true, this);
            this.sprite.setSlotActive(true);
            // It stays 0 until the first tick, which picks one of three values from powered and
            // blinkOn.
            this.boxColor = 0;
            this.setHitbox(this.sprite.posX - this.sprite.spriteSheet.getFrameWidth(0) / 2 + 2, this.sprite.posY - this.sprite.spriteSheet.getFrameHeight(0) + 3, 9, 3);
            this.sprite.visible = true;
            break;
         case 5:
            this.frames = new int[5];
            this.frames[0] = 0;
            this.frames[1] = 1;
            this.frames[2] = 2;
            this.frames[3] = 3;
            this.frames[4] = 4;
            // Sparks take tileX as a pixel offset plus tileWidth, not through columnCenter, and
            // drop by three quarters of a tile, so tileHeight 16 adds 12.
            this.sprite = world.mapView.addEffect("sparks.lmb", tileX + world.tileWidth, pixelY + world.tileHeight * 3 / 4, 2, 33, 0, true, 10044450, this.frames, true, true, false, null);
            // param is the sparks' damage, so the flicker takes the console's fixed chance of 50.
            this.chance = 50;
            this.sprite.setSlotActive(true);
            this.sprite.visible = true;
            world.mapView.slotY[this.sprite.slot] = this.sprite.posY + world.tileHeight;
            break;
         case 6:
         case 8:
         case 9:
         default:
            break;
         case 7:
            // A door is always powered at construction, whatever the powered argument says.
            this.powered = true;
            this.frames = new int[3];

            for(index = 0; index < 3; ++index) {
               this.frames[index] = index;
            }

            // Door: starts powered. flipped means the door starts open, so the door sprite is
            // hidden.
            this.sprite = world.mapView.addEffect("door.lmb", world.mapView.grid.columnCenter(tileX) - 2, pixelY, 1, 33, 0, true, 0, this.frames, false, false, true, null);
            // Frame 2 is the door panel itself; the two extra sprites below show frames 0 and 1,
            // 10 px to the left and 13 px to the right.
            this.sprite.frameIndex = 2;
            this.sprite.visible = !flipped;
            this.flipped = flipped;
            // The 14 px drop and 2 px shift happen before the tile loop, which is why every
            // doorway row subtracts 14 again. Rows are measured from pixelY - floorOffset, then
            // one and two tileHeights above that.
            this.sprite.posY += 14;
            this.sprite.posX -= 2;
            this.targets = new short[3];

            // remember the three tiles of the doorway; a closed door blocks them
            for(index = 0; index < 3; ++index) {
               // For a door, targets holds no object indices. It keeps the original tile of each
               // doorway row, bottom first, which handleEvent writes back when the door opens.
               this.targets[index] = (short)world.mapView.grid.tileAtPixel(this.sprite.posX, this.sprite.posY - index * world.tileHeight - world.mapView.floorOffset - 14);
               // powered is always true here, so the doorway tiles get the blocking tile only when
               // the door starts closed.
               if(!this.powered || !flipped) {
                  world.mapView.grid.setTile(world.mapView.grid.toColumn(this.sprite.posX), world.mapView.grid.toRow(this.sprite.posY - index * world.tileHeight - world.mapView.floorOffset - 14), (short)(world.tileCount - 2));
               }
            }

            AnimatedSprite leftFrame = world.mapView.addEffect("door.lmb", this.sprite.posX - 10, this.sprite.posY - 1, 2, 33, 0, true, 0, this.frames, false, false, false, null);
            AnimatedSprite rightFrame = world.mapView.addEffect("door.lmb", this.sprite.posX + 13, this.sprite.posY - 1, 0, 33, 0, true, 0, this.frames, false, false, false, null);
            leftFrame.visible = true;
            leftFrame.frameIndex = 0;
            rightFrame.visible = true;
            rightFrame.frameIndex = 1;
            break;
         case 10:
            // The sprite is lowered 4 px, and its active flag and light slot both follow powered,
            // which handleEvent keeps in step later.
            this.sprite = world.mapView.addEffect("militechConsole.lmb", world.mapView.grid.columnCenter(tileX), pixelY + 4, 2, 33, 0, true, 204, this.frames, false, false, false, this);
            this.sprite.active = this.powered;
            this.sprite.setSlotActive(this.powered);
            // A fixed chance of 50, kept like the lamps' value. The console's tick does not
            // read it.
            this.chance = 50;
            this.sprite.visible = true;
            // When activated, the console sends handleEvent(1) to each of these, whether or not it
            // is powered itself.
            this.targets = targets;
            break;
         case 11:
            this.frames = new int[2];
            this.frames[0] = 0;
            this.frames[1] = 1;
            this.chance = (byte)param;
            this.sprite = world.mapView.addEffect("japanLamp.lmb", world.mapView.grid.columnCenter(tileX), pixelY, 2, 33, 0, true, 11153976, this.frames, false, false, false, null);
            this.sprite.setSlotActive(powered);
            this.sprite.visible = true;
            world.mapView.slotY[this.sprite.slot] = this.sprite.posY + world.tileHeight;
            break;
         case 12:
            this.targets = targets;
            // The sprite sits 4 px right of and 2 px below the column centre and is drawn one tile
            // to the left through offsetX. The 6 by 6 hitbox subtracts that tile width too.
            this.sprite = world.mapView.addEffect("arasaka_dead_boss.lmb", world.mapView.grid.columnCenter(tileX) + 4, pixelY + 2, 2, 33, 0, true, 0, this.frames, false, false, false, this);
            this.sprite.setSlotActive(this.powered);
            this.sprite.offsetX = new int[]{-world.tileWidth};
            this.sprite.offsetY = new int[]{0};
            this.setHitbox(this.sprite.posX - this.sprite.spriteSheet.getFrameWidth(0) / 2 + 41 - world.tileWidth, this.sprite.posY - this.sprite.spriteSheet.getFrameHeight(0) + 6, 6, 6);
            this.sprite.visible = true;
      }

      // Every kind reaches here, so for types 6, 8, 9 and unknown types this needs sprite to be
      // set already.
      this.sprite.transform = transform;
   }

   /**
    * The hitbox is stored in the inherited boxX, boxY, boxWidth and boxHeight fields. draw() reads them
    * back as a rectangle.
    */
   private void setHitbox(int hitX, int hitY, int hitW, int hitH) {
      this.boxX = hitX;
      this.boxY = hitY;
      this.boxWidth = hitW;
      this.boxHeight = hitH;
   }

   /**
    * Nothing happens while the device is paused, so neither the door nor the reset event changes
    * then.
    */
   public final void reset() {
      if(Device.isPaused()) {
         return;
      }

      try {
         // A door reset hides the panel, writes tile 0 into the three doorway cells rather than
         // the tiles kept in targets, and unpowers the door.
         if(this.type == 7) {
            this.sprite.visible = false;

            for(int row = 0; row < 3; ++row) {
               this.world.mapView.grid.setTile(this.world.mapView.grid.toColumn(this.sprite.posX), this.world.mapView.grid.toRow(this.sprite.posY - row * this.world.tileHeight - this.world.mapView.floorOffset - 14), (short)0);
            }

            this.powered = false;
         }

         // Reset fires only when resetEvent is positive, while activate fires its event at
         // zero or more.
         if(this.resetEvent > 0) {
            Gameplay.triggerEvent(this.world, this.resetEvent);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void update() {
   }

   // 0 toggles, 1 switches on, any other value switches off
   public final void handleEvent(int mode) {
      // Exceptions raised here, such as an index outside world.objects, are dropped without a
      // trace.
      try {
         // Every type except 7 applies the same toggle, on or off rule to powered. The door
         // applies it to flipped, where set means open.
         switch(this.type) {
            case 3:
               boolean keyState;
               if(mode == 0) {
                  keyState = !this.powered;
               } else keyState = mode == 1;

               this.powered = keyState;
               // With the reader on and already used (flipped), the targets are activated. In
               // every other case, including switching on before use, they are reset.
               if(this.powered && this.flipped) {
                  if(this.targets != null) {
                     for(int index = 0; index < this.targets.length; ++index) {
                        this.world.objects[this.targets[index]].activate();
                     }
                  }
               } else if(this.targets != null) {
                  for(int index = 0; index < this.targets.length; ++index) {
                     this.world.objects[this.targets[index]].reset();
                  }
               }
               break;
            case 7:
               boolean open;
               if(mode == 0) {
                  open = !this.flipped;
               } else open = mode == 1;

               this.flipped = open;
               int row;
               // Opening restores the tiles saved in targets. Closing puts the blocking tile
               // tileCount - 2 back, the same value the constructor writes.
               if(this.flipped) {
                  this.sprite.visible = false;

                  for(row = 0; row < 3; ++row) {
                     this.world.mapView.grid.setTile(this.world.mapView.grid.toColumn(this.sprite.posX), this.world.mapView.grid.toRow(this.sprite.posY - row * this.world.tileHeight - this.world.mapView.floorOffset - 14), this.targets[row]);
                  }
               } else {
                  this.sprite.visible = true;

                  for(row = 0; row < 3; ++row) {
                     this.world.mapView.grid.setTile(this.world.mapView.grid.toColumn(this.sprite.posX), this.world.mapView.grid.toRow(this.sprite.posY - row * this.world.tileHeight - this.world.mapView.floorOffset - 14), (short)(this.world.tileCount - 2));
                  }
               }

               this.world.firstFrame = true;
               break;
            case 10:
               boolean consoleState;
               if(mode == 0) {
                  consoleState = !this.powered;
               } else consoleState = mode == 1;

               this.powered = consoleState;
               // The console's light slot follows powered here, while the other types leave their
               // sprite for tick to update.
               this.sprite.setSlotActive(this.powered);
               break;
            default:
               boolean newState;
               if(mode == 0) {
                  newState = !this.powered;
               } else newState = mode == 1;

               this.powered = newState;
         }
      } catch (Exception ignored) {
      }

   }

   /**
    * Each type's effect runs first and activateEvent is fired after it. Both sit in one try, so an
    * exception in the effect also skips the event.
    */
   public final void activate() {
      try {
         int index;
         switch(this.type) {
            case 2:
               if(this.powered) {
                  // A powered medkit re-sizes its box from the remaining charge (param capped at
                  // 32, then halved, as when built) and doubles the colour.
                  this.setHitbox(this.sprite.posX - this.sprite.spriteSheet.getFrameWidth(0) / 2 + 3, this.sprite.posY - this.sprite.spriteSheet.getFrameHeight(0) + 5, 5, (this.param > 32?32:this.param) / 2);
                  this.boxColor = this.world.mapView.slotType[this.sprite.slot] * 2;
               }
               break;
            case 3:
               // Activation marks the reader as used, so tick then shows frame 2 with the second
               // colour. Targets are switched on only when the reader is powered and has targets.
               this.flipped = true;
               if(this.powered && this.flipped && this.targets != null) {
                  for(index = 0; index < this.targets.length; ++index) {
                     this.world.objects[this.targets[index]].handleEvent(1);
                  }
               }
               break;
            case 4:
            case 12:
               if(this.powered) {
                  for(index = 0; index < this.targets.length; ++index) {
                     // Targets get the current objectTarget object's param as the mode: 0
                     // toggles, 1 turns on, anything else turns off.
                     this.world.objects[this.targets[index]].handleEvent(this.world.objects[this.world.objectTarget].param);
                  }
               }
               break;
            case 6:
               // run the flight interface and apply the options it returns
               this.world.active = false;
               boolean[] options = new boolean[1];

               Terminal flight;
               try {
                  this.terminalParams[2] = this.world.inventoryCounts[1];
                  (flight = new Terminal(this.world.objects[this.world.objectTarget].terminalParams)).run();
                  options = flight.unlocked;
               } catch (Exception e) {
                  e.printStackTrace();
               }

               this.world.firstFrame = true;
               // Each options index is a separate effect, and several can apply after one session,
               // in index order.
               if(options[0]) {
                  this.world.killBonus += 100;
                  // Targets are driven only when direction is 2. Type 9 targets get powered set
                  // directly, and the rest receive the mode taken from the objectTarget object's
                  // param.
                  if(this.direction == 2) {
                     for(index = 0; index < this.targets.length; ++index) {
                        // Type 9 objects are elevators, which get powered set directly instead of
                        // going through handleEvent.
                        if(this.world.objects[this.targets[index]].type == 9) {
                           this.world.objects[this.targets[index]].powered = true;
                        } else {
                           this.world.objects[this.targets[index]].handleEvent(this.world.objects[this.world.objectTarget].param);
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

               // Every count goes up by one and index 0 is then taken back down, so {2, 5} becomes
               // {2, 6}. A count of 127 wraps to -128 in the byte array.
               if(options[2]) {
                  index = this.world.inventoryCounts.length;

                  while(--index >= 0) {
                     ++this.world.inventoryCounts[index];
                  }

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

               // Options 5, 7 and 8 select weapon slot 1, 0 and 2 and set ammo to twice
               // weaponStats[weapon][3], cast to byte, so a stat of 64 gives 128, which wraps to
               // -128.
               if(options[5]) {
                  System.out.println("MAYHEM");
                  this.world.selectedWeapon = (byte)this.world.player.weaponSlots[1];
                  this.world.player.ammo = (byte)(Gameplay.weaponStats[this.world.selectedWeapon][3] * 2);
               }

               if(options[6]) {
                  index = this.world.player.collected.length;

                  while(--index >= 0) {
                     this.world.player.collected[index] = true;
                     Gameplay.setRedraw(this.world, true);
                  }
               }

               if(options[7]) {
                  this.world.selectedWeapon = (byte)this.world.player.weaponSlots[0];
                  this.world.player.ammo = (byte)(Gameplay.weaponStats[this.world.selectedWeapon][3] * 2);
               }

               if(options[8]) {
                  this.world.selectedWeapon = (byte)this.world.player.weaponSlots[2];
                  this.world.player.ammo = (byte)(Gameplay.weaponStats[this.world.selectedWeapon][3] * 2);
               }

               // Switches counts[0] between 0 and 1: any positive count becomes 0, and 0 or a
               // negative count becomes 1.
               if(options[9]) {
                  byte[] counts = this.world.inventoryCounts;
                  counts[0] = (byte)(counts[0] > 0?0:1);
               }

               this.world.firstFrame = true;
               this.world.active = true;
               break;
            case 10:
               // These targets are switched on with mode 1, regardless of this console's own
               // powered state.
               for(index = 0; index < this.targets.length; ++index) {
                  this.world.objects[this.targets[index]].handleEvent(1);
               }
               break;
            default:
               break;
         }

         // activateEvent below zero means no event.
         if(this.activateEvent >= 0) {
            Gameplay.triggerEvent(this.world, this.activateEvent);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void tick() {
      // usable mirrors powered by default, and some kinds override it below.
      this.usable = this.powered;
      switch(this.type) {
         case 0:
            // When unpowered, this type keeps whatever light state it last had.
            if(this.powered) {
               this.sprite.setSlotActive(Util.randomInRange(0, 100) < this.chance);
            }
            return;
         case 1:
         case 11:
            // The light is on and shows frame 1 only when the roll is below chance and the object
            // is powered; otherwise it is off and shows frame 0.
            this.sprite.setSlotActive(Util.randomInRange(0, 100) < this.chance && this.powered);
            this.sprite.setFrame((byte)(this.sprite.isSlotActive()?1:0));
            return;
         case 2:
            // This overwrites any boxColor set by the constructor or by activate, on every tick.
            this.boxColor = this.world.mapView.blinkOn?1694782:1682494;
            return;
         case 3:
            // Frame 0 with the light off when unpowered, frame 1 before use, and frame 2 once
            // activate has set flipped.
            if(!this.powered) {
               this.sprite.frameIndex = 0;
               this.sprite.setSlotActive(false);
               return;
            }

            if(this.flipped) {
               this.sprite.setSlotType(29952);
               this.sprite.frameIndex = 2;
            } else {
               this.sprite.setSlotType(7667712);
               this.sprite.frameIndex = 1;
            }

            this.sprite.setSlotActive(true);
            return;
         case 4:
            this.usable = true;
            // Powered buttons alternate between two values with blinkOn, and unpowered ones show a
            // third fixed value.
            this.boxColor = this.powered?(this.world.mapView.blinkOn?11506688:16777215):9570312;
            return;
         case 5:
            if(this.powered) {
               this.sprite.visible = true;
               this.sprite.setSlotActive(Util.randomInRange(0, 100) < this.chance);
               return;
            }

            this.sprite.visible = false;
            this.sprite.setSlotActive(false);
            return;
         case 6:
            if(this.powered) {
               // The light colour alternates between two strengths each frame, and the terminal box
               // colour is three times that value.
               this.world.mapView.slotType[this.sprite.slot] = (this.world.mapView.blinkOn?32:64) * 256;
               this.boxColor = this.world.mapView.slotType[this.sprite.slot] * 3;
               this.sprite.setSlotActive(true);
               return;
            }

            return;
         case 7:
            // A door stays usable whether powered or not.
            this.usable = true;
            return;
         case 8:
         case 9:
         default:
            return;
         case 10:
            if(this.powered) {
               // One value is used while frameCounter % 20 is 11 to 19, and the other while it is
               // 0 to 10.
               this.sprite.setSlotType(this.world.frameCounter % 20 > 10?5570560:21760);
               return;
            }

            return;
         case 12:
            this.usable = true;
            this.boxColor = this.world.mapView.blinkOn?7596431:536348;
      }
   }

   /**
    * Only types 10, 2, 3, 4, 6 and 12 paint anything, and every other type leaves graphics
    * untouched.
    */
   public final void draw(Graphics graphics) {
      byte barHeight = 10;
      switch(this.type) {
         case 10:
            // The 8 by 8 square uses frameCounter % 10, with one value for 6 to 9 and the other
            // for 0 to 5, and the bar below uses % 20. Unlike the hitbox branch, neither adds
            // floorOffset.
            graphics.setColor(this.world.frameCounter % 10 > 5?0:'\uff00');
            graphics.fillRect(Gameplay.getViewX(this.world) + this.sprite.posX - this.sprite.spriteSheet.getFrameWidth(0) / 2 - this.world.mapView.originX + this.world.tileWidth / 2 + 3, Gameplay.getViewY(this.world) + this.sprite.posY - this.sprite.spriteSheet.getFrameHeight(0) - this.world.mapView.originY + 1, 8, 8);
            graphics.setColor(this.world.frameCounter % 20 > 10?16711680:'\uff00');
            graphics.fillRect(Gameplay.getViewX(this.world) + this.sprite.posX - this.sprite.spriteSheet.getFrameWidth(0) / 2 - this.world.mapView.originX + 1, Gameplay.getViewY(this.world) + this.sprite.posY - this.sprite.spriteSheet.getFrameHeight(0) / 2 - this.world.mapView.originY - 3, this.sprite.spriteSheet.getFrameWidth(0) - 2, barHeight);
            return;
         case 2:
         case 3:
         case 4:
         case 6:
         case 12:
            // Types 2, 3, 4, 6 and 12 draw their hitbox in boxColor, adjusted for scroll
            // and camera offset. There is no break, so it falls through into the empty cases.
            graphics.setColor(this.boxColor);
            graphics.fillRect(Gameplay.getViewX(this.world) + this.boxX - this.world.mapView.originX, Gameplay.getViewY(this.world) + this.boxY - this.world.mapView.originY + this.world.mapView.floorOffset, this.boxWidth, this.boxHeight);
         case 5:
         case 7:
         case 8:
         case 9:
         default:
      }
   }

   /**
    * Only a lit type 0 object draws frame 1 of its sheet again, 8 px right of posX and 94 px above
    * posY, with anchor 17, which in MIDP is Graphics.TOP | Graphics.HCENTER.
    */
   public final void drawOverlay(Graphics graphics) {
      if(this.type == 0 && this.sprite.isSlotActive()) {
         this.sprite.spriteSheet.drawFrame(graphics, 1, Gameplay.getViewX(this.world) + this.sprite.posX + 8 - this.world.mapView.originX, Gameplay.getViewY(this.world) + this.sprite.posY - 94 - this.world.mapView.originY + this.world.mapView.floorOffset, 17, 0);
      }

   }
}
