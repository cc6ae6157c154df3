import javax.microedition.lcdui.Graphics;

public final class Animation
	extends AnimatedSprite
{

	private final SpriteLayer owner;
	public byte slot;


	public Animation( SpriteLayer layer, SpriteSheet sprites, int x, int y, int anchor, boolean active, int slotType, int[] frames, boolean looping, boolean loopWrap, Renderable listener )
	{

		super( layer, listener, null );

		owner = layer;
		spriteSheet = sprites;
		posX = x;
		posY = y;
		this.anchor = anchor;
		this.frames = frames;
		this.active = active;
		this.looping = looping;
		this.loopWrap = loopWrap;
		visible = true;

		// A slotType of 0 allocates no slot and leaves slot at -1; the cast to byte limits slots to
		// 127.
		slot = (byte)( slotType != 0 ? owner.allocateSlot( posX + spriteSheet.getFrameWidth( 0 ) / 2, posY - height / 2, slotType ) : -1 );

	}


	public final void setFrame( byte frameIndex )
	{

		this.frameIndex = frameIndex;

	}


	public final void setSlotActive( boolean value )
	{

		if( slot >= 0 )
		{

			owner.slotActive[ slot ] = value;

		}

	}


	/**
	 * Unlike setSlotActive this does not check slot, so an Animation built with slotType 0 will fail here.
	 */
	public final void setSlotType( int value )
	{

		owner.slotType[ slot ] = value;

	}


	public final boolean isSlotActive()
	{

		if( slot >= 0 )
		{

			return owner.slotActive[ slot ];

		}

		return false;

	}


	/**
	 * Non-looping animations never advance. When the end is reached, finished is set and loopWrap
	 * picks between restarting at 0 and holding the last frame.
	 */
	public final void nextFrame()
	{

		if( looping )
		{

			if( ++frameIndex >= frames.length )
			{

				finished = true;
				if( loopWrap )
				{

					frameIndex = 0;

				}
				else
				{

					frameIndex = frames.length - 1;

				}

			}
			else
			{

				finished = false;

			}

		}

	}


	public final void draw( Graphics graphics, int x, int y )
	{

		super.draw( graphics, x, y );

	}


}
