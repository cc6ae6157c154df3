/*
 * Plays one of five scripted cutscenes, chosen by index, whose drawings come from a scene file and
 * are shown inside letterbox bars. update() runs the whole cutscene on the calling thread.
 * loadScene reads the file, showing subtitle cards and waiting for a key where the tables ask for
 * it. A fixed-pace loop then advances frame, calls the matching updateSceneN and slides the bars
 * open and later shut. Each updateSceneN paints static backdrops into the buffer graphics g and
 * sets positions and nodes, which draw() then paints on top through paintSceneN while state is 2.
 * onKeyPressed sets sceneFinished, which ends both a prompt wait and the playback loop, and every
 * scene picks what to show purely from frame ranges.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import lombok.SneakyThrows;

public final class Cutscene extends Screen
{
	/**
	 * Lifecycle flag shared by every instance: 0 from the constructor and after unloadScene, 1
	 * while loadScene runs, 2 once loading is done. draw paints only at 2, and onKeyPressed
	 * filters keys only at 2.
	 */
	static public int state;
	/**
	 * Index into SCENES, SUBS_1 and SUBS_2 and the selector for both switch dispatches; values
	 * outside 0..4 fail on the array lookups in loadScene.
	 */
	private int cutscene;
	private VggFile vgg;
	/**
	 * Width-fitting scale in 16.16 fixed point and the base for every per-frame scale. For
	 * example, width 240 and vgg.getScale() 242 give (240<<16)/240 = 65536, which is 1.0.
	 */
	private int sceneScale;
	/**
	 * Frames since playback began. It advances only while not paused, plus the extra steps of
	 * scene 0's speed-up, and the scene methods compare it against exact values to run each
	 * segment's setup.
	 */
	private int frame;
	/**
	 * Letterbox bar height when the display is taller than wide, else 0; a 240x320 display gives
	 * (320-240)/2 = 40.
	 */
	private int black_h;
	/**
	 * Height each bar currently covers; it starts at centerY, fully closed, and moves by height/25
	 * per unpaused frame.
	 */
	private int current_black_h;
	/**
	 * True while the bars are opening; cleared once they reach black_h.
	 */
	private boolean disappear;
	/**
	 * Set on a scene's last frame to start closing the bars; while it is set, keys are ignored.
	 */
	private boolean sceneStateFinished;
	private Graphics g;
	private String[] texts;
	private Stopwatch timer;
	/**
	 * Ends both the update loop and the showPrompt wait; set either by onKeyPressed or by the bars
	 * finishing their close.
	 */
	private boolean sceneFinished;
	private SceneNode man;
	private int manX;
	private int manY;
	private SceneNode town;
	private SceneNode ship;
	private int shipX;
	private int shipY;
	/**
	 * Vertical step of +1 or -1 for the bobbing in scene 0's third segment.
	 */
	private int bobStep;
	private int bounceLimit;
	private SceneNode towerShadow;
	private int shadowX;
	private int shadowY;
	private Placement shadowPathStart;
	private Placement shadowPathEnd;
	private SceneNode[] girlFrames;
	private int girlNow;
	private int loopCount;
	private int speedUp;
	private SceneNode shine;
	private SceneNode light;
	private SceneNode hand1;
	private SceneNode hand2;
	private SceneNode gate;
	private SceneNode rope;
	private Placement pathStart;
	private Placement pathEnd;
	private SceneNode ykzPose;
	private SceneNode arm;
	private SceneNode door;
	private int clipX1;
	private int clipY1;
	private int clipX2;
	private int clipY2;
	private int panel_shift;
	private SceneNode bgCorner;
	private int animCounter;
	private SceneNode hair;
	private SceneNode foreground;
	private SceneNode sweepLight;
	private int lightY;
	private int stripY;
	private int stripHeight;
	private SceneNode bike;
	private SceneNode smoke;
	private int roadX;
	private int roadY;
	private SceneNode mouth;
	private SceneNode eyes;
	private String facePrefix;
	private static final String[] SCENES = new String[]{
	"m0.vgg",
	"m1.vgg",
	"m2.vgg",
	"m3.vgg",
	"m4.vgg"};
	/**
	 * Cards shown before (SUBS_1) and after (SUBS_2) the scene file loads, as indexes into texts;
	 * -1 means none, and only scene 0 has both.
	 */
	private static final int[] SUBS_1 = new int[]{3,-1,-1,-1,-1};
	private static final int[] SUBS_2 = new int[]{4,-1,-1,-1,-1};
	/**
	 * Only records the scene index. Loading happens in update() on the playing thread.
	 */
	public Cutscene(int cut)
	{
		state=0;
		cutscene = cut;
	}

	/**
	 * Blocks until the cutscene ends and returns only after unloadScene. Each pass restarts the
	 * timer, updates unless paused, and then waits on the timer, so passes keep the pace passed to
	 * waitFor(60).
	 */
	public final void update()
	{
		loadScene();
		state=2;
		sceneFinished=false;
    	do
    	{
    		timer.start();
    		final boolean paused = Device.isPaused();
    		updateCurrent(paused);
    		Screen.clearCurrent();
			// Frame counting stops while paused, so every frame-keyed segment freezes instead of
			// being skipped.
			if (!paused)
				frame++;
    		timer.waitFor(60);
    	}while(!sceneFinished);
    	unloadScene();
    }

    /**
     * Runs one scene's logic and then moves the bars. The scene methods run first, so the frame
     * that sets sceneStateFinished starts the close in the same pass. A height of 320 gives a bar
     * step of 320/25 = 12.
     */
    private void updateCurrent(final boolean paused)
    {
    	if (!paused)
		{
			switch (cutscene)
			{
				case 0:
					updateScene0();
					break;
				case 1:
					updateScene1();
					break;
				case 2:
					updateScene2();
					break;
				case 3:
					updateScene3();
					break;
				case 4:
					updateScene4();
					break;
			}
			// bars slide open at the start and close again once the scene is over
			if (disappear)
			{
				if ((current_black_h -= Display2.height / 25) < black_h)
				{
					current_black_h = black_h;
					disappear = false;
				}
			}
			else
			{
				// Once a scene flags its end, the bars close again. The loop in update() ends only
				// when they pass the screen centre.
				if (sceneStateFinished)
				{
					if ((current_black_h += Display2.height / 25) > Display2.centerY)
					{
						sceneFinished = true;
						sceneStateFinished = false;
					}
				}
			}
		}
	}

	/**
	 * Prepares everything update needs: the timer, bars fully closed, subtitle strings and font,
	 * and the buffer graphics g, then loads and scales the scene file. Scene 0 shows card 3,
	 * loads, waits for a key, shows card 4, scales and waits for a key again.
	 */
	@SneakyThrows
	private void loadScene()
	{
		state = 1;
		timer = new Stopwatch();
		frame = 0;
		black_h = Display2.height > Display2.width ? (Display2.height - Display2.width) / 2 : 0;
		current_black_h = Display2.centerY;
		super.active = true;
		texts = TextRenderer.loadStrings("subtitles.lang");
		System.out.println("strings :" + texts);
		TextRenderer.loadFont("subtitles");
		TextRenderer.selectFont("subtitles");
		Display2.createBuffer();
		g = Display2.getBufferGraphics();
		g.setClip(0, 0, Display2.width, Display2.height);
		final int subtitle1 = SUBS_1[cutscene];
		final int subtitle2 = SUBS_2[cutscene];
		// With the current tables this branch runs only for scene 0, which has cards 3 and 4;
		// every other scene has -1 for both and takes the next branch.
		if (subtitle1 > 0 && subtitle2 > 0)
		{
			showSubtitle(subtitle1);
			DataInputStream dis = Util.openResource(SCENES[cutscene]);
			vgg = new VggFile(dis);
			dis.close();
			showPrompt();
			showSubtitle(subtitle2);
			sceneScale = ((Display2.width<<16) / ((vgg.getScale()-2)));
			vgg.setScaleAll(sceneScale);
			showPrompt();
		}
		else if (subtitle2 < 0)
		{
			// With no card, the timer is started before loading and waited on with 3*500
			// afterwards. A scene with only a first card would show it and wait for a key instead.
			if (subtitle1 < 0)
				timer.start();
			else
				showSubtitle(subtitle1);
			DataInputStream dis = Util.openResource(SCENES[cutscene]);
			vgg  = new VggFile(dis);
			dis.close();
			sceneScale = ((Display2.width<<16) / ((vgg.getScale()-2)));
			vgg.setScaleAll(sceneScale);
			if (subtitle1 > 0)
				showPrompt();
			else
				timer.waitFor(3*500);
		}
		// From here every drawing into g is shifted down by black_h, so scene coordinates start
		// below the top bar; the translation stays on g for the rest of playback.
		g.translate(0, black_h);
		TextRenderer.setPalette(new int[]{0, -1,0xff000000, 0});
        TextRenderer.applyPalette();
		// Set only after the file is loaded and scaled, so draw never reaches scene code before
		// vgg exists.
		state = 2;
		disappear = true;
    }

	/**
	 * Leaves the buffer black and resets state so draw stops painting scene content.
	 */
	private void unloadScene()
	{
		TextRenderer.unloadFont("subtitles");
		g.setColor(0);
		g.fillRect(0, 0, Display2.width, Display2.height);
		state = 0;
	}

	/**
	 * Full-screen title card. It returns at once if the device is hidden, and otherwise polls
	 * frame by frame until the display is shown. It then clears to black and centres the text
	 * wrapped at 90% width. Two rules go 1.5 text heights from the top and bottom, so a textHeight
	 * of 12 puts them at y 18 and height-18.
	 */
	private void showSubtitle(final int textIndex)
	{
		if (Device.isHidden()) {
			return;
		}

		while (true)
		{
			Device.waitFrame();
			if (Display2.instance.isShown())
			{
				break;
			}
		}
		final Graphics g = this.g;
		g.setClip(0, 0, Display2.width, Display2.height);
		g.setColor(0);
		g.fillRect(0, 0, Display2.width, Display2.height);
		TextRenderer.setPalette(new int[]{0, -(256*32),0xff000000, 0});
		g.setColor(0xffffff);
		String text = TextRenderer.wrap(texts[textIndex], Display2.width * 9 / 10);
		new TextRenderer().drawCentered(g, Display2.centerY, text);
		int ruleY = TextRenderer.textHeight();
		ruleY = ruleY * 3 / 2;
		g.setColor(0xaf00ff);
		g.fillRect(0, ruleY, Display2.width, 1);
		g.fillRect(0, Display2.height - ruleY, Display2.width, 1);
		Display2.instance.flushGraphics();
		Screen.clearCurrent();
	}

	private void showPrompt()
	{
		// Reset first, because the same flag ends both the prompt wait and the main loop.
		// onKeyPressed sets it.
		sceneFinished = false;
		TextRenderer.setPalette(new int[]{0, -7274752,0xff000000, 0});
		this.g.setColor(0xffffff);
		new TextRenderer().drawText(this.g, Display2.width - 40, Display2.height - 20, this.texts[1]);
		// Polls every 100 ms. Because state is 1 during loading, the accepted keys in onKeyPressed
		// set the flag without the bar checks.
		while (!sceneFinished)
		{
			Screen.clearCurrent();
			Util.sleep(100L);
		}
	}

	/**
	 * Paints only the per-frame layer: scene nodes under a black_h translation, then the bars over
	 * the untranslated full clip, then the texts[0] hint. The translation is undone and the clip
	 * reset because paintScene0 and paintScene1 change the clip.
	 */
	@Override 
	public final void draw(final Graphics graphics, final boolean fullRedraw)
	{
		if (Cutscene.state == 2)
		{
			graphics.translate(0, black_h);
			switch (cutscene)
			{
				case 0:
					paintScene0(graphics);
					break;
				case 1:
					paintScene1(graphics);
					break;
				case 2:
					paintScene2(graphics);
					break;
				case 3:
					paintScene3(graphics);
					break;
				case 4:
					paintScene4(graphics);
					break;
			}
			graphics.translate(0, -black_h);
			graphics.setClip(0, 0, Display2.width, Display2.height);
			// With no letterbox (black_h 0) no bars are drawn, but the open and close still time
			// the start and end of the scene.
			if(black_h>0){
				graphics.setColor(0);
				graphics.fillRect(0, 0, Display2.width, current_black_h);
				graphics.fillRect(0, Display2.height - current_black_h, Display2.width, current_black_h);
			}
			// The hint shows only while the scene is fully open and running, which is also when
			// onKeyPressed accepts a skip.
			if (!disappear && !sceneStateFinished && !sceneFinished) {
				graphics.setColor(0xffffff);
				new TextRenderer().drawText(graphics, Display2.width - 40, Display2.height - 20, this.texts[0]);
			}
		}
	}



	/**
	 * Grey box along the bottom of the scene area. The line count is estimated from character
	 * count rather than measured: 100 characters with fontHeight 10 give 1000/224 = 4, plus one,
	 * so 5 lines. The graphics is already shifted by black_h, so subtracting 2*black_h puts the
	 * box's lower edge at the top of the bottom bar. Exceptions are printed and the frame carries
	 * on.
	 */
	private void drawSubtitleBox(final Graphics graphics, final int textIndex)
	{
		try
		{
			String text = TextRenderer.wrap(texts[textIndex], Display2.width * 9 / 10);
			final int lineHeight = TextRenderer.lineSpacing();
			final int linesHeight = ((text.length() * TextMetrics.fontHeight) / 224 + 1) * lineHeight;
			final int textHeight = TextRenderer.textHeight();
			graphics.setColor(0x444444);
			graphics.fillRect(-1, Display2.height - black_h * 2 - linesHeight - textHeight / 2, Display2.width + 2, linesHeight + textHeight / 2);
			graphics.setColor(0xaf00ff);
			graphics.setColor(0);
			graphics.drawRect(-1, Display2.height - black_h * 2 - linesHeight - textHeight / 2, Display2.width + 2, linesHeight + textHeight / 2);
			graphics.setColor(0xffffff);
			new TextRenderer().drawCentered(graphics, Display2.height - black_h * 2 - linesHeight - textHeight / 4, text);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Reacts to three key codes only. While playing they are ignored as the bars move; otherwise
	 * they set sceneFinished, which ends a prompt or stops the scene at once without the closing
	 * bars.
	 */
	public final void onKeyPressed(final int key, final int action)
	{
		if (key == -7 || key == 0 || key == 35){
			if(state == 2){
				if(disappear || sceneStateFinished) return;
		}
		sceneFinished = true;
		}
	}

	/**
	 * Scene 0 runs through frame-keyed segments: 0-79, 80-149 (split at 130), 150-204, 205-254,
	 * 255-404, 405-554 and 555-628 (split at 575, 595, 599 and 609), and it ends at 629. The first
	 * frame of each segment looks up its nodes and paints its backdrop into g; later frames
	 * compute the positions and scales that paintScene0 reads.
	 */
	private void updateScene0()
	{
		if (this.frame < 80)
		{
			if (this.frame == 0)
			{
				this.town = this.vgg.findEntry("s0town");
				this.ship = this.vgg.findEntry("s0sship");
				this.pathStart = this.town.findLink("cu0");
				this.pathEnd = this.town.findLink("cu1");
				this.towerShadow = this.vgg.findEntry("s0shadow");
				this.shadowPathStart = this.town.findLink("cd0");
				this.shadowPathEnd = this.town.findLink("cd1");
				this.g.setColor(50, 25, 75);
				this.g.fillRect(0, 0, Display2.width, Display2.height);
				this.town.draw(this.g, 0, 0);
			}
			final short startX = this.pathStart.curX;
			final short startY = this.pathStart.curY;
			final short endX = this.pathEnd.curX;
			final short endY = this.pathEnd.curY;
			// Linear interpolation over 80 frames, multiplying before dividing; a start x of 10
			// and an end x of 90 give 10 + 80*40/80 = 50 at frame 40.
			this.shipX = startX + (endX - startX) * this.frame / 80;
			this.shipY = startY + (endY - startY) * this.frame / 80;
			final short shadowStartX = this.shadowPathStart.curX;
			final short shadowStartY = this.shadowPathStart.curY;
			final short shadowEndX = this.shadowPathEnd.curX;
			final short shadowEndY = this.shadowPathEnd.curY;
			this.shadowX = shadowStartX + (shadowEndX - shadowStartX) * this.frame / 80;
			this.shadowY = shadowStartY + (shadowEndY - shadowStartY) * this.frame / 80;
			// Scale shrinks from sceneScale towards sceneScale/8 (scaleX) and sceneScale/10 (scaleY)
			// over 80 frames. The per-frame step is divided before multiplying, so the end value is
			// approximate.
			final int scaleX = this.sceneScale - (this.sceneScale - this.sceneScale / 8) / 80 * this.frame;
			final int scaleY = this.sceneScale - (this.sceneScale - this.sceneScale / 10) / 80 * this.frame;
			// With sceneScale 65536 the x step is 57344/80 = 716, so frame 79 scales x to 65536 -
			// 716*79 = 8972.
			this.ship.setScaleAbout(scaleX, scaleY, this.ship.getLink(0));
			this.towerShadow.setScaleAbout(scaleX, scaleY, this.towerShadow.getLink(0));
			return;
		}
		else if (this.frame < 150)
		{
			if (this.frame < 130)
			{
				if (this.frame == 80)
				{
					this.town = this.vgg.findEntry("s1townbg");
					this.ship = this.vgg.findEntry("s1sshipA");
					this.pathStart = this.town.findLink("cA");
					this.pathEnd = this.town.findLink("cB");
					this.g.setColor(50, 25, 75);
					this.g.fillRect(0, 0, Display2.width, Display2.height);
					this.town.draw(this.g, 0, 0);
					this.town = this.vgg.findEntry("s1townfg");
					this.town.draw(this.g, 0, 0);
				}
				final short startX = this.pathStart.curX;
				final short startY = this.pathStart.curY;
				final short endX = this.pathEnd.curX;
				final short endY = this.pathEnd.curY;
				// Same interpolation over 50 frames from link cA to cB, while the uniform scale
				// shrinks by a fiftieth of seven eighths per frame.
				this.shipX = startX + (endX - startX) * (this.frame - 80) / 50;
				this.shipY = startY + (endY - startY) * (this.frame - 80) / 50;
				this.ship.setUniformScaleAbout(this.sceneScale - (this.sceneScale - this.sceneScale / 8) / 50 * (this.frame - 80), this.ship.getLink(0));
				return;
			}
			if (this.frame == 130)
			{
				this.ship = this.vgg.findEntry("s1sshipB");
				// The second leg starts where the first ended and runs 20 frames to cC at a fixed
				// third of the base scale.
				this.pathStart = this.pathEnd;
				this.pathEnd = this.town.findLink("cC");
				this.ship.setUniformScale(this.sceneScale / 3);
			}
			final short startX = this.pathStart.curX;
			final short startY = this.pathStart.curY;
			final short endX = this.pathEnd.curX;
			final short endY = this.pathEnd.curY;
			this.shipX = startX + (endX - startX) * (this.frame - 130) / 20;
			this.shipY = startY + (endY - startY) * (this.frame - 130) / 20;
			return;
		}
		else if (this.frame < 205)
		{
			if (this.frame == 150)
			{
				this.ship = this.vgg.findEntry("s2sship");
				this.shipY = 0;
				this.bobStep = 1;
				// Bob range in pixels taken from the fixed-point scale: 65536*4>>16 = 4.
				this.bounceLimit = this.sceneScale * 4 >> 16;
				this.girlFrames = new SceneNode[10];
				for (int i = 0; i < 10; ++i)
				{
					this.girlFrames[i] = this.vgg.findEntry("s2t" + i);
				}
				this.girlNow = 0;
				this.g.setColor(100, 50, 150);
				this.g.fillRect(0, 0, Display2.width, Display2.height);
				this.vgg.findEntry("s2town").draw(this.g, 0, 0);
			}
			// ship bobs up and down between 0 and bounceLimit
			if ((this.shipY += this.bobStep) < 0 || this.shipY > this.bounceLimit)
			{
				// The test follows the add, so with bounceLimit 4 the offset climbs to 5 and falls
				// to -1 before each reversal.
				this.bobStep = -this.bobStep;
			}
			// Cycles 0..9, one drawing per frame.
			this.girlNow = ++this.girlNow % 10;
			return;
		}
		else if (this.frame < 255)
		{
			if (this.frame == 205)
			{
				this.town = this.vgg.findEntry("s3town");
				this.ship = this.vgg.findEntry("s3sship");
				this.shipY = 0;
				this.pathStart = this.town.getLink(0);
				this.speedUp = 0;
				this.g.setColor(100, 50, 150);
				this.g.fillRect(0, 0, Display2.width, Display2.height);
				this.town.draw(this.g, 0, 0);
			}
			final int elapsed = this.frame - 205;
			// Cubic growth: elapsed^3 reaches about 50^3 = 125000 at the segment end, matching the
			// divisor 2500*50. The scale then ends near sceneScale*8.
			this.ship.setUniformScaleAbout(this.sceneScale / 15 + (this.sceneScale * 8 - this.sceneScale / 15) / (2500 * 50) * (elapsed * elapsed * elapsed), this.ship.getLink(0));
			// speeds up the scene once the ship has started to grow
			if (elapsed > 16 && (this.frame += ++this.speedUp < 3 ? this.speedUp : 3) >= 255)
			{
				// Clamped to 254 so the loop's frame++ lands exactly on 255, the value the next
				// segment's setup tests for. The extra steps are 1, 2 and then 3 per pass.
				this.frame = 254;
			}
			if (elapsed < 25)
			{
				// The ship sinks one unit per frame for its first 25 frames; paintScene0 adds this
				// offset to pathStart's y.
				++this.shipY;
			}
			return;
		}
		else if (this.frame < 405)
		{
			// Frames 255-404 and 405-554 only set up on their first frame; the flicker and
			// subtitles live in paintScene0.
			if (this.frame == 255)
			{
				this.shine = this.vgg.findEntry("s4shine");
				this.light = this.vgg.findEntry("s4leds");
				this.g.setColor(15, 30, 60);
				this.g.fillRect(0, 0, Display2.width, Display2.height);
				this.vgg.findEntry("s4sship").draw(this.g, 0, 0);
				return;
			}
		}
		else if (this.frame < 555)
		{
			if (this.frame == 405)
			{
				this.shine = this.vgg.findEntry("s5shine");
				this.hand1 = this.vgg.findEntry("s5hand1");
				this.hand2 = this.vgg.findEntry("s5hand2");
				this.g.setColor(15, 30, 60);
				this.g.fillRect(0, 0, Display2.width, Display2.height);
				this.vgg.findEntry("s5sship").draw(this.g, 0, 0);
				return;
			}
		}
		else if (this.frame < 629)
		{
			if (this.frame < 575)
			{
				if (this.frame == 555)
				{
					this.town = this.vgg.findEntry("s6town");
					this.gate = this.vgg.findEntry("s6gate");
					this.ship = this.vgg.findEntry("s6sship");
					this.pathStart = this.town.findLink("cA6");
					this.pathEnd = this.town.findLink("cB6");
					this.g.setColor(0, 32, 128);
					this.g.fillRect(0, 0, Display2.width, Display2.height);
					this.town.draw(this.g, 0, 0);
				}
				final short startX = this.pathStart.curX;
				final short startY = this.pathStart.curY;
				final short endX = this.pathEnd.curX;
				final short endY = this.pathEnd.curY;
				this.shipX = startX + (endX - startX) * (this.frame - 555) / 20;
				this.shipY = startY + (endY - startY) * (this.frame - 555) / 20;
				return;
			}
			if (this.frame < 595)
			{
				if (this.frame == 575)
				{
					// Draws the ship into the buffer once at the end of its path, so later frames
					// redraw only the gate.
					this.ship.drawBetween(this.g, this.pathEnd, this.ship.getLink(1));
				}
				// Gate height shrinks by sceneScale/20 per frame; 65536 gives 3276, which leaves
				// 3292 at frame 594.
				this.gate.setScale(this.sceneScale, this.sceneScale - this.sceneScale / 20 * (this.frame - 575));
				return;
			}
			if (this.frame < 599)
			{
				if (this.frame == 595)
				{
					this.rope = this.vgg.findEntry("s6rope");
				}
				for (int j = 0; j < 4; ++j)
				{
					// Shows one rope node per frame: node 0 at 595 through node 3 at 598.
					this.rope.getNode(j).visible = (j == this.frame - 595);
				}
				return;
			}
			// Of frames 599-608, only 599 acts, drawing the rope into the buffer; 600-608 change
			// nothing.
			if (this.frame >= 609)
			{
				if (this.frame == 609)
				{
					this.man = this.vgg.findEntry("s6gibson");
					this.man.setUniformScale(this.sceneScale / 2);
					this.pathStart = this.rope.findLink("c0r6");
					this.pathEnd = this.rope.findLink("c1r6");
				}
				final short startX = this.pathStart.curX;
				final short startY = this.pathStart.curY;
				final short endX = this.pathEnd.curX;
				final short endY = this.pathEnd.curY;
				// Moves along the rope between c0r6 and c1r6 over 20 frames.
				this.manX = startX + (endX - startX) * (this.frame - 609) / 20;
				this.manY = startY + (endY - startY) * (this.frame - 609) / 20;
				return;
			}
			if (this.frame == 599)
			{
				this.rope.draw(this.g, 0, 0);
				return;
			}
		}
		else if (this.frame == 629)
		{
			// Reached only at exactly 629; later frames have no effect until the bars close.
			this.sceneStateFinished = true;
		}
	}

	/**
	 * Paints the moving layer for the segment updateScene0 set up, using the same frame ranges.
	 * Each branch uses nodes fetched only on that segment's first update, so both methods must
	 * keep the same boundaries.
	 */
	private void paintScene0(final Graphics graphics)
	{
		if (this.frame < 80)
		{
			this.ship.drawSnapped(graphics, this.shipX, this.shipY, this.ship.getLink(0));
			this.towerShadow.drawSnapped(graphics, this.shadowX, this.shadowY, this.towerShadow.getLink(0));
			return;
		}
		if (this.frame < 150)
		{
			if (this.frame < 130)
			{
				this.ship.drawSnapped(graphics, this.shipX, this.shipY, this.ship.getLink(0));
				return;
			}
			this.ship.drawSnapped(graphics, this.shipX, this.shipY, this.ship.getLink(0));
			this.town.draw(graphics, 0, 0);
			return;
		}
		else
		{
			if (this.frame < 205)
			{
				final SceneNode girl = this.girlFrames[this.girlNow];
				// On every third pass through the ten drawings (loopCount 1, 4, 7 and so on), the
				// girlFrames layer is not drawn and rA and rB keep their visibility.
				if (this.loopCount % 3 != 1)
				{
					if (this.girlNow > 0)
					{
						// Links named with the drawing index give two rectangles filled beneath
						// the drawing; drawing 0 has none.
						final Placement darkCorner0 = girl.findLink("cA0" + this.girlNow);
						final Placement darkCorner1 = girl.findLink("cA1" + this.girlNow);
						final short darkLeft = darkCorner0.curX;
						final short darkTop = darkCorner0.curY;
						final short darkRight = darkCorner1.curX;
						final short darkBottom = darkCorner1.curY;
						graphics.setColor(8, 1, 35);
						graphics.fillRect(darkLeft, darkTop, darkRight - darkLeft, darkBottom - darkTop);
						final Placement blueCorner0 = girl.findLink("cB0" + this.girlNow);
						final Placement blueCorner1 = girl.findLink("cB1" + this.girlNow);
						final short blueLeft = blueCorner0.curX;
						final short blueTop = blueCorner0.curY;
						final short blueRight = blueCorner1.curX;
						final short blueBottom = blueCorner1.curY;
						graphics.setColor(0, 125, 250);
						graphics.fillRect(blueLeft, blueTop, blueRight - blueLeft, blueBottom - blueTop);
					}
					// Thicker outline for this draw only; PolyFiller.lineThickness is static
					// state, so it is reset to 1 right after.
					PolyFiller.lineThickness = 2;
					girl.draw(graphics, 0, 0);
					PolyFiller.lineThickness = 1;
					this.ship.findNode("rA").visible = (this.girlNow != 0);
					this.ship.findNode("rB").visible = (this.girlNow != 0);
				}
				if (this.girlNow == 9)
				{
					++this.loopCount;
				}
				this.ship.draw(graphics, 0, this.shipY);
				return;
			}
			if (this.frame < 255)
			{
				this.ship.drawSnapped(graphics, this.pathStart.curX, this.pathStart.curY + this.shipY, this.ship.getLink(0));
				return;
			}
			if (this.frame < 405)
			{
				// Random flicker: the light layer appears on some frames, and the shine fill
				// switches between two colours.
				if (Util.randomInRange(0, 1) == 0)
				{
					this.light.draw(graphics, 0, 0);
				}
				this.shine.getNode(0).fillColor = (Util.randomInRange(0, 2) == 0) ? 13158500 : 14745471;
				this.shine.draw(graphics, 0, 0);
				int subtitle = 0;
				final int elapsed;
				// Subtitle timing from the segment start: 18-74 shows text 5, 75-130 shows text 6,
				// and nothing shows otherwise.
				if ((elapsed = this.frame - 255) < 18)
				{
					return;
				}
				if (elapsed < 75)
				{
					subtitle = 5;
				}
				else if (elapsed < 131)
				{
					subtitle = 6;
				}
				else
				{
					return;
				}
				this.drawSubtitleBox(graphics, subtitle);
				return;
			}
			// hand1 and hand2 alternate every two frames. Text 7 shows for 15-59 frames in, text 8
			// for 60-89 and text 9 for 90-134.
			if (this.frame < 555)
			{
				((this.frame % 4 < 2) ? this.hand1 : this.hand2).draw(graphics, 0, 0);
				final boolean dim = Util.randomInRange(0, 2) == 0;
				this.shine.getNode(0).fillColor = (dim ? 14737568 : 16382393);
				this.shine.getNode(1).fillColor = (dim ? 12632160 : 15333753);
				this.shine.getNode(2).fillColor = (dim ? 12632160 : 15333753);
				this.shine.getNode(3).fillColor = (dim ? 12632160 : 15333753);
				this.shine.draw(graphics, 0, 0);
				int subtitle = 0;
				final int elapsed;
				if ((elapsed = this.frame - 405) < 15)
				{
					return;
				}
				if (elapsed < 60)
				{
					subtitle = 7;
				}
				else if (elapsed < 90)
				{
					subtitle = 8;
				}
				else
				{
					if (elapsed >= 135)
					{
						return;
					}
					subtitle = 9;
				}
				this.drawSubtitleBox(graphics, subtitle);
				return;
			}
			else
			{
				if (this.frame >= 629)
				{
					return;
				}
				if (this.frame < 575)
				{
					this.ship.drawSnapped(graphics, this.shipX, this.shipY, this.ship.getLink(1));
					this.gate.drawSnapped(graphics, this.shipX, this.shipY, this.ship.getLink(1));
					return;
				}
				if (this.frame < 595)
				{
					this.gate.drawBetween(graphics, this.ship.getLink(0), this.gate.getLink(0));
					return;
				}
				if (this.frame < 599)
				{
					this.rope.draw(graphics, 0, 0);
					return;
				}
				if (this.frame < 609)
				{
					return;
				}
				// Clips at the cClip link's y so the moving node is cut off below it; draw()
				// resets the clip afterwards.
				graphics.setClip(0, 0, Display2.width, this.town.findLink("cClip").curY);
				this.man.drawSnapped(graphics, this.manX, this.manY, this.man.getLink(0));
			}
		}
	}

	/**
	 * Scene 1 swaps poses at frames 20, 21, 26 and 27. It slides a panel open over frames 32-35,
	 * draws the final layers into the buffer at 36 and ends at 56.
	 */
	private void updateScene1()
	{
		if (this.frame < 20)
		{
			if (this.frame == 0)
			{
				this.ykzPose = this.vgg.findEntry("s0ykz0");
				this.g.setColor(4671383);
				this.g.fillRect(0, 0, Display2.width, Display2.height);
				this.vgg.findEntry("s0bg").draw(this.g, 0, 0);
				this.vgg.findEntry("s0bgcorner").draw(this.g, 0, 0);
				return;
			}
		}
		else if (this.frame < 21)
		{
			if (this.frame == 20)
			{
				this.ykzPose = this.vgg.findEntry("s0ykz1");
				return;
			}
		}
		else if (this.frame < 26)
		{
			if (this.frame == 21)
			{
				this.ykzPose = this.vgg.findEntry("s0ykz2");
				this.arm = this.vgg.findEntry("s0arm0");
				return;
			}
		}
		else if (this.frame < 27)
		{
			if (this.frame == 26)
			{
				this.arm = this.vgg.findEntry("s0arm1");
				return;
			}
		}
		else if (this.frame < 32)
		{
			if (this.frame == 27)
			{
				this.arm = this.vgg.findEntry("s0arm2");
				return;
			}
		}
		else
		{
			if (this.frame < 36)
			{
				if (this.frame == 32)
				{
					final SceneNode background = this.vgg.findEntry("s0bg");
					this.man = this.vgg.findEntry("s0gibson0");
					this.door = this.vgg.findEntry("s0door");
					this.bgCorner = this.vgg.findEntry("s0bgcorner");
					this.clipX1 = background.findLink("c0").curX;
					this.clipY1 = background.findLink("c0").curY;
					this.clipX2 = background.findLink("c1").curX;
					this.clipY2 = background.findLink("c1").curY;
					this.arm.draw(this.g, 0, 0);
					this.ykzPose.draw(this.g, 0, 0);
					// A clip width of 100 reveals 25, 50, 75 and then 100 over frames 32-35.
					this.panel_shift = (this.clipX2 - this.clipX1) / 4;
				}
				else if (this.frame == 33)
				{
					this.man = this.vgg.findEntry("s0gibson1");
					this.panel_shift = (this.clipX2 - this.clipX1) * 2 / 4;
				}
				else if (this.frame == 34)
				{
					this.man = this.vgg.findEntry("s0gibson2");
					this.panel_shift = (this.clipX2 - this.clipX1) * 3 / 4;
				}
				else
				{
					this.panel_shift = this.clipX2 - this.clipX1;
				}
				this.g.setColor(4671383);
				// Repaints the revealed width of the panel in the backdrop colour, clearing the
				// buffer there before paintScene1 draws the door.
				this.g.fillRect(this.clipX1, this.clipY1, panel_shift, this.clipY2 - this.clipY1);
				return;
			}
			if (this.frame < 56)
			{
				if (this.frame == 36)
				{
					this.door.draw(this.g, 0, 0);
					this.bgCorner.draw(this.g, 0, 0);
					this.man.draw(this.g, 0, 0);
					return;
				}
			}
			else if (this.frame == 56)
			{
				this.sceneStateFinished = true;
				return;
			}
		}
	}

	/**
	 * Before frame 32 it redraws the pose each frame, with the arm from 21. During 32-35 it draws
	 * the door inside the panel clip, then restores the full clip for the other layers.
	 */
	private void paintScene1(final Graphics graphics)
	{
		if (this.frame < 32)
		{
			if (this.frame >= 21)
			{
				this.arm.draw(graphics, 0, 0);
			}
			this.ykzPose.draw(graphics, 0, 0);
			return;
		}
		if (this.frame < 36)
		{
			graphics.setClip(this.clipX1, this.clipY1, this.clipX2 - this.clipX1, this.clipY2 - this.clipY1);
			// The door is shifted left by the width not yet revealed; with a width of 100, frame
			// 33 shifts it by -50.
			this.door.draw(graphics, -(this.clipX2 - this.clipX1 - panel_shift), 0);
			graphics.setClip(0, 0, Display2.width, Display2.height);
			this.bgCorner.draw(graphics, 0, 0);
			PolyFiller.lineThickness = 2;
			this.man.draw(graphics, 0, 0);
			PolyFiller.lineThickness = 1;
		}
	}

	/**
	 * Scene 2 cycles poses over frames 0-49 and 50-89, shows a still from 90 and ends at 120.
	 */
	private void updateScene2()
	{
		if (this.frame < 50)
		{
			if (this.frame == 0)
			{
				this.g.setColor(0);
				this.g.fillRect(0, 0, Display2.width, Display2.height);
				this.vgg.findEntry("s0bg").draw(this.g, 0, 0);
			}
			++this.animCounter;
			this.animCounter %= 6;
			// animCounter 0..5 halved gives poses 0-2, each held two frames; the counter is not
			// reset at 50, so the next cycle continues its phase.
			this.man = this.vgg.findEntry("s0gibson" + this.animCounter / 2);//0-2
			return;
		}
		if (this.frame < 90)
		{
			if (this.frame == 50)
			{
				this.g.setColor(2561863);
				this.g.fillRect(0, 0, Display2.width, Display2.height);
				this.vgg.findEntry("s1gibsonface").draw(this.g, 0, 0);
			}
			++this.animCounter;
			this.animCounter %= 6;
			this.hair = this.vgg.findEntry("s1gibsonhair" + this.animCounter / 2);//0-2
			return;
		}
		if (this.frame < 120)
		{
			if (this.frame == 90)
			{
				this.g.setColor(0);
				this.g.fillRect(0, 0, Display2.width, Display2.height);
				this.vgg.findEntry("s2dragon").draw(this.g, 0, 0);
				return;
			}
		}
		else if (this.frame == 120)
		{
			this.sceneStateFinished = true;
			return;
		}
	}

	private void paintScene2(final Graphics graphics)
	{
		if (this.frame < 50)
		{
			this.man.draw(graphics, 0, 0);
			return;
		}
		if (this.frame < 90)
		{
			this.hair.draw(graphics, 0, 0);
		}
	}

	/**
	 * Scene 3 has four parts, starting at frames 0, 35, 95 and 125, and ends at 155; each part
	 * paints its backdrop into the buffer on its first frame.
	 */
	private void updateScene3()
	{
		if (this.frame < 35)
		{
			if (this.frame == 0)
			{
				this.g.setColor(0);
				this.g.fillRect(0, 0, Display2.width, Display2.height);
				this.vgg.findEntry("s0background").draw(this.g, 0, 0);
				this.foreground = this.vgg.findEntry("s0foreground");
				return;
			}
		}
		else
		{
			if (this.frame < 95)
			{
				if (this.frame == 35)
				{
					this.g.setColor(3154000);
					this.g.fillRect(0, 0, Display2.width, Display2.height);
					final SceneNode background = this.vgg.findEntry("s1background");
					background.draw(this.g, 0, 0);
					this.sweepLight = this.vgg.findEntry("s1light");
					this.lightY = background.findLink("l0").curY;
					this.stripY = background.findLink("b0").curY;
					this.stripHeight = background.findLink("b1").curY - this.current_black_h;
				}
				this.hair = this.vgg.findEntry("s1hair" + this.frame % 2); //0-1
				return;
			}
			if (this.frame < 125)
			{
				if (this.frame == 95)
				{
					this.g.setColor(4214880);
					this.g.fillRect(0, 0, Display2.width, Display2.height);
					final SceneNode road = this.vgg.findEntry("s2road");
					road.draw(this.g, 0, 0);
					this.roadX = road.getLink(0).curX;
					this.roadY = road.getLink(0).curY;
					this.bike = this.vgg.findEntry("s2motorbike");
				}
				this.smoke = this.vgg.findEntry("s2smoke" + this.frame % 2);
				return;
			}
			if (this.frame < 155)
			{
				if (this.frame == 125)
				{
					this.g.setColor(5267520);
					this.g.fillRect(0, 0, Display2.width, Display2.height);
					this.vgg.findEntry("s3scene").draw(this.g, 0, 0);
					return;
				}
			}
			else if (this.frame == 155)
			{
				this.sceneStateFinished = true;
				return;
			}
		}
	}

	private void paintScene3(final Graphics graphics)
	{
		if (this.frame < 35)
		{
			graphics.setColor(3166368);
			if (this.frame < 10)
			{
				graphics.fillRect(0, 0, Display2.width, Display2.height);
			}
			else if (this.frame < 15)
			{
				// Over frames 10-14 the cover shrinks from the bottom; at frame 12 with height 320
				// it covers 320 - 2*320/5 = 192.
				graphics.fillRect(0, 0, Display2.width, Display2.height - (this.frame - 10) * Display2.height / 5);
			}
			this.foreground.draw(graphics, 0, 0);
			return;
		}
		if (this.frame < 95)
		{
			// Steps left by a quarter width through five positions; width 240 gives 240, 180, 120,
			// 60 and 0.
			final int lightX = Display2.width - (this.frame - 35) % 5 * Display2.width / 4;
			this.sweepLight.drawSnapped(graphics, lightX, this.lightY, this.sweepLight.getLink(0));
			this.hair.draw(graphics, 0, 0);
			final int stripWidth = Display2.width / 4;
			// With width 240 and strip 60, step 0 gives 360 and step 7 gives 360 - 420 = -60, so
			// the strip crosses from past the right edge to past the left over eight frames.
			final int stripX = Display2.width * 2 - stripWidth - (this.frame - 35) % 8 * (Display2.width * 2 - stripWidth) / 7 - stripWidth;
			graphics.setColor(3158064);
			graphics.fillRect(stripX, this.stripY, stripWidth, this.stripHeight);
			return;
		}
		if (this.frame < 125)
		{
			// Rises from one screen height below roadY to roadY over 30 frames; frame 110 with
			// height 320 gives roadY + 160.
			final int bikeY = this.roadY + Display2.height - Display2.height * (this.frame - 95) / 30;
			PolyFiller.lineThickness = 2;
			this.smoke.drawSnapped(graphics, this.roadX, bikeY, this.smoke.getLink(0));
			PolyFiller.lineThickness = 1;
			this.bike.drawSnapped(graphics, this.roadX, bikeY, this.bike.getLink(0));
		}
	}

	/**
	 * Scene 4 shows one backdrop for 0-239, a face for 240-529 whose prefix switches at 400,
	 * another for 530-749, and the first again for 750-909; it ends at 910.
	 */
	private void updateScene4()
	{
		if (this.frame < 240)
		{
			if (this.frame == 0)
			{
				this.g.setColor(48);
				this.g.fillRect(0, 0, Display2.width, Display2.height);
				this.vgg.findEntry("s3nightcity").draw(this.g, 0, 0);
				return;
			}
		}
		else
		{
			if (this.frame < 530)
			{
				if (this.frame == 240 || this.frame == 400)
				{
					this.facePrefix = ((this.frame == 240) ? "s0" : "s1");
					this.g.setColor(10494048);
					this.g.fillRect(0, 0, Display2.width, Display2.height);
					this.vgg.findEntry(this.facePrefix + "face").draw(this.g, 0, 0);
				}
				++this.animCounter;
				this.animCounter %= 5;
				// The mouth is picked at random each frame. The eyes close only when animCounter
				// wraps to 0, every fifth frame, and a random pick also comes up 0.
				mouth = this.vgg.findEntry(this.facePrefix + "mouth" + Util.randomInRange(0, 2));
				this.eyes = this.vgg.findEntry(this.facePrefix + (((this.animCounter == 0 && Util.randomInRange(0, 2) == 0) ? "eyeclosed" : "eyeopen")));
				return;
			}
			if (this.frame < 750)
			{
				if (this.frame == 530)
				{
					this.g.setColor(9449568);
					this.g.fillRect(0, 0, Display2.width, Display2.height);
					this.vgg.findEntry("s2gibsonandka").draw(this.g, 0, 0);
					return;
				}
			}
			else if (this.frame < 910)
			{
				if (this.frame == 750)
				{
					this.g.setColor(48);
					this.g.fillRect(0, 0, Display2.width, Display2.height);
					this.vgg.findEntry("s3nightcity").draw(this.g, 0, 0);
					return;
				}
			}
			else if (this.frame == 910)
			{
				this.sceneStateFinished = true;
				return;
			}
		}
	}

	/**
	 * Subtitle schedule only: texts 10-12 over frames 34-204, then relative to each part's start:
	 * 13 and 14 for the first face, 15 for the second, 16-18 for the third part and 19 for the
	 * last.
	 */
	private void paintScene4(final Graphics graphics)
	{
		if (this.frame < 240)
		{
			if (this.frame < 34)
			{
				return;
			}
			if (this.frame < 102)
			{
				this.drawSubtitleBox(graphics, 10);
				return;
			}
			if (this.frame < 137)
			{
				this.drawSubtitleBox(graphics, 11);
				return;
			}
			if (this.frame < 205)
			{
				this.drawSubtitleBox(graphics, 12);
				return;
			}
		}
		else if (this.frame < 530)
		{
			this.mouth.draw(graphics, 0, 0);
			this.eyes.draw(graphics, 0, 0);
			if (this.frame < 400)
			{
				int subtitle = 0;
				int elapsed;
				// 40-79 frames in shows text 13 and 80-119 shows text 14; the face layers above
				// are drawn for the whole part either way.
				if ((elapsed = this.frame - 240) < 40)
				{
					return;
				}
				if (elapsed < 80)
				{
					subtitle = 13;
				}
				else if (elapsed < 120)
				{
					subtitle = 14;
				}
				else
				{
					return;
				}
				this.drawSubtitleBox(graphics, subtitle);
			}
			else
			{
				int elapsed;
				if ((elapsed = this.frame - 400) < 21)
				{
					return;
				}
				if (elapsed < 86)
				{
					this.drawSubtitleBox(graphics, 15);
				}
			}
		}
		else
		{
			if (this.frame < 750)
			{
				int elapsed;
				if ((elapsed = this.frame - 530) < 27)
				{
					return;
				}
				if (elapsed < 82)
				{
					this.drawSubtitleBox(graphics, 16);
					return;
				}
				if (elapsed < 137)
				{
					this.drawSubtitleBox(graphics, 17);
					return;
				}
				if (elapsed < 192)
				{
					this.drawSubtitleBox(graphics, 18);
					return;
				}
			}
			else
			{
				if (this.frame < 910)
				{
					int elapsed;
					if ((elapsed = this.frame - 750) < 26)
					{
						return;
					}
					if (elapsed < 106)
					{
						this.drawSubtitleBox(graphics, 19);
					}
				}
			}
		}
	}
}
