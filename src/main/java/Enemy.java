/**
 * Places a sprite on the map through the gameplay's map view and, in mode 1 only, runs a small
 * state machine from update. State 0 waits until every linked device has no health and the player
 * is close; state 1 plays frameSets[1] until the sprite finishes; state 2 holds frame 8 after
 * firing the stored event.
 */
public final class Enemy
{

	private final Gameplay owner;
	public int[][] frameSets;
	public byte mode;
	public byte[] links;
	public byte state;
	public byte eventIndex;
	public Animation sprite;


	/**
	 * Mode 0 is a static sprite, mode 1 waits on its links and then plays a one-off sequence, and
	 * mode 2 uses the moto sheet.
	 */
	public Enemy( Gameplay owner, byte mode, int x, int y, byte[] links, byte eventIndex )
	{

		this.owner = owner;
		
		// Index 0 is frame 0 alone, index 1 runs frames 0 to 8 with the first and last repeated
		// (eleven steps), and index 2 holds frame 8.
		frameSets = new int[][] { { 0 }, { 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 8 }, { 8 } };

		this.mode = mode;
		switch( this.mode )
		{

			case 0:
				sprite = owner.mapView.addEffect( "ka.lmb", owner.mapView.grid.columnCenter( x ), y, 2, 33, 0, true, 204, frameSets[ 2 ], false, false, true, null );
				sprite.transform = 2;
				break;

			case 1:
				sprite = owner.mapView.addEffect( "ka.lmb", owner.mapView.grid.columnCenter( x ), y, 2, 33, 0, true, 204, frameSets[ 2 ], false, false, true, null );
				this.eventIndex = eventIndex;
				this.links = links;
				sprite.setFrames( frameSets[ 0 ], true, true );
				sprite.transform = 2;
				break;

			case 2:
				sprite = owner.mapView.addEffect( "moto.lmb", owner.mapView.grid.columnCenter( x ), y, 2, 33, 0, true, 204, frameSets[ 0 ], false, false, true, null );
				break;

		}
		sprite.posX = owner.mapView.grid.columnCenter( sprite.posX );
		sprite.active = sprite.visible = true;

	}


	public final void update()
	{

		if( mode == 1 )
			switch( state )
			{

				case 0:
					// stays dormant while any device in its links still has hit points
					boolean npcAlive = false;
					if( links != null )
					{

						// links holds indexes into owner.devices.
						for( int i = links.length - 1; i >= 0; i-- )
						{

							if( owner.devices[ links[ i ] ].sprite.health > 0 )
							{

								npcAlive = true;
								break;

							}

						}

					}
					// Horizontal reach is under two tile widths but vertical reach is under 2
					// units. With tileWidth 16, a player 20 units to the side passes (20 < 32),
					// and only a vertical gap of 0 or 1 counts.
					if( !npcAlive && Math.abs( owner.player.sprite.posX - sprite.posX ) < 2 * owner.tileWidth && Math.abs( owner.player.sprite.posY - sprite.posY ) < 2 )
					{

						state = 1;
						sprite.setFrames( frameSets[ 1 ], true, true );

					}
					break;

				case 1:
					if( sprite.isFinished() )
					{

						state = 2;
						sprite.setFrames( frameSets[ 2 ], true, true );

						// State is already 2, which has no case, so the event fires once and later
						// updates do nothing.
						Gameplay.triggerEvent( owner, eventIndex );

					}
					break;

			}

	}


}
