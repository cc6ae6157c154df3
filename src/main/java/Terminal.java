/*
 * Runs a modal text terminal: update loads the subtitles font, starts a TextConsole thread, reads
 * and executes commands until exit, then stops the console and unloads the font. Input is typed by
 * keypad multi-tap. onKeyPressed edits a 40-char buffer, while readInput polls every 25 ms to
 * commit a pending character after one second and redraw the prompt line. Both take the busy flag
 * through claim before touching the shared buffer, cursor and flags, and clear it afterwards.
 * Recognised commands print a text resource and set flags in unlocked; hack runs a MazeGame built
 * from params.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Terminal
	extends Screen
{

	/**
	 * handleCommand's switch cases are positions in this array, so reordering it changes which
	 * branch a word runs.
	 */
	private static final String[] commands = { "exit", "help", "cls", "hack", "code", "gmaw", "gmai", "htft", "tmttnl", "mmi", "mayhem", "gmak", "gibson", "conrad", "radar", "machinel", "skynet", "rompecabras", "stranded", "uriel" };

	private TextConsole console;
	private String prompt;
	private char[] buffer;
	private int cursor;
	private boolean redraw, done, busy;
	private int promptX, promptY;
	private boolean reading;
	private int lastKey;
	private boolean inserting, dirty;

	private Stopwatch clock;
	private boolean finished;

	/**
	 * Index 0 above zero enables the code command and is shown in the greeting. Index 1 is the
	 * code to match. Indexes 1 to 4 build the maze, and index 3 above 10 refuses it. Index 5 is
	 * the success text id, or -1 for text 137.
	 */
	private int[] params;

	public boolean[] unlocked;


	public Terminal(int[] params)
	{

		this.params = params;
		this.unlocked = new boolean[10];

	}


	public final void update()
	{

		setup();
		commandLoop();
		teardown();

	}


	private void setup()
	{

		TextRenderer.loadFont( "subtitles" );
		TextRenderer.setFont( "subtitles" );
		TextRenderer.setPalette( new int[] { 0x000000, 0xFFFFFF00, 0xFF000000, 0x000000 } );

		TextRenderer.applyPalette();

		console = new TextConsole( this );
		new Thread( console ).start();

		clock = new Stopwatch();

		dirty = true;

	}


	private void teardown()
	{

		console.stop();
		console = null;
		clock = null;

		TextRenderer.unloadFont( "subtitles" );

	}


	public final void onShow()
	{

		dirty = true;

	}


	public final void draw( Graphics graphics, boolean full )
	{

		// Repaints fully when asked, or once after setup or onShow set dirty.
		console.paint( Display2.hasBuffer() ? Display2.getBufferGraphics() : graphics, full || dirty );
		dirty = false;

	}


	public final void onKeyPressed( int keyCode, int action )
	{

		if( !reading )
			return;

		// Spins until readInput drops busy, waiting about a frame between checks, before claiming
		// the buffer.
		while( true )
		{

			Device.waitFrame();

			if( claim() )
				break;

		}

		switch( keyCode )
		{

			case -5:
			case -7:
				// Advancing past a pending character keeps it, since readInput returns only chars
				// before cursor. The 38 cap leaves the cursor+1 chars that readInput draws inside
				// the 40-char buffer.
				if( inserting && cursor < 38 )
				{

					cursor++;

				}
				done = true;

				inserting = false;
				break;

			case -6:
				// Clears the line and submits "exit", so this key runs handleCommand's exit
				// branch.
				while( cursor > 0 )
				{

					buffer[ cursor ] = 0;
					cursor--;

				}

				buffer[ cursor++ ] = 'e';
				buffer[ cursor++ ] = 'x';
				buffer[ cursor++ ] = 'i';
				buffer[ cursor++ ] = 't';
				done = true;

				inserting = false;
				break;

			case 2:
			case Canvas.KEY_STAR:
				if( cursor > 0 && ( ( !inserting && cursor < 38 ) || ( !inserting && cursor == 38 && buffer[ cursor ] == 0 ) ) )
				{

					buffer[ cursor ] = 0;
					cursor--;

				}
				buffer[ cursor ] = 0;
				redraw = true;

				inserting = false;
				console.hideCursor();

				console.setCursor( promptX, promptY );
				// The trailing space paints over the character just removed from the screen.
				console.putString( prompt + ( cursor > 0 ? new String( buffer, 0, cursor ) : "" ) + " " );

				console.showCursor();
				break;

			default:
				if( ( keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 ) || keyCode == Canvas.KEY_POUND || keyCode == 5 )
				{

					// multi-tap entry: each press cycles the character under the cursor
					int nextChar = 0;
					// A pending character from another key is not part of this key's cycle.
					char prev = inserting && keyCode != lastKey ? 0 : buffer[ cursor ];
					switch( keyCode )
					{

						case Canvas.KEY_NUM0:
							// From '0' the key steps through ' ', '.', ':', '/', '-', '?'. '?' is
							// unmatched, so the next press gives '0' again.
							nextChar = ( prev == '-' ? '?' : ( prev == '/' ? '-' : ( prev == '.' ? ':' : ( prev == ':' ? '/' : ( prev == ' ' ? '.' : ( prev == '0' ? ' ' : '0' ) ) ) ) ) );
							break;

						case Canvas.KEY_NUM1:
							nextChar = ( prev == ' ' ? '1' : ' ' );
							break;

						case Canvas.KEY_NUM2:
							nextChar = ( prev == 'a' ? 'b' : ( prev == 'b' ? 'c' : ( prev == 'c' ? '2' : 'a' ) ) );
							break;

						case Canvas.KEY_NUM3:
							nextChar = ( prev == 'd' ? 'e' : ( prev == 'e' ? 'f' : ( prev == 'f' ? '3' : 'd' ) ) );
							break;

						case Canvas.KEY_NUM4:
							nextChar = ( prev == 'g' ? 'h' : ( prev == 'h' ? 'i' : ( prev == 'i' ? '4' : 'g' ) ) );
							break;

						case 5:
						case Canvas.KEY_POUND:
							// Always a space, so pressing again on a space changes nothing at the
							// check below.
							nextChar = ' ';
							break;

						case Canvas.KEY_NUM5:
							nextChar = ( prev == 'j' ? 'k' : ( prev == 'k' ? 'l' : ( prev == 'l' ? '5' : 'j' ) ) );
							break;

						case Canvas.KEY_NUM6:
							nextChar = ( prev == 'm' ? 'n' : ( prev == 'n' ? 'o' : ( prev == 'o' ? '6' : 'm' ) ) );
							break;

						case Canvas.KEY_NUM7:
							nextChar = ( prev == 'p' ? 'q' : ( prev == 'q' ? 'r' : ( prev == 'r' ? 's' : ( prev == 's' ? '7' : 'p' ) ) ) );
							break;

						case Canvas.KEY_NUM8:
							nextChar = ( prev == 't' ? 'u' : ( prev == 'u' ? 'v' : ( prev == 'v' ? '8' : 't' ) ) );
							break;

						case Canvas.KEY_NUM9:
							nextChar = ( prev == 'w' ? 'x' : ( prev == 'x' ? 'y' : ( prev == 'y' ? 'z' : ( prev == 'z' ? '9' : 'w' ) ) ) );
							break;

					}
					// An unchanged character, such as a second space, neither moves the cursor nor
					// restarts the timer.
					if( nextChar != prev )
					{

						if( !inserting )
						{

							inserting = true;

						}
						else if( keyCode != lastKey && cursor < 38 )
						{

							// A different key while a character is pending first commits that
							// character by advancing.
							cursor++;

						}
						buffer[ cursor ] = (char)nextChar;
						redraw = true;

						lastKey = keyCode;
						// Restarts the one-second window after which readInput commits the pending
						// character.
						clock.start();
						console.hideCursor();

					}

				}
				break;

		}
		// Releases the claim taken in the spin loop so readInput can poll again.
		busy = false;

	}


	/** Takes the buffer for the calling thread if neither thread holds it. */
	private synchronized boolean claim()
	{

		// Synchronized so the test and set of busy happen as one step between the two threads.
		if( busy )
			return false;
		busy = true;
		return true;

	}


	private void commandLoop()
	{

		// Stays true for the whole session except while the maze runs, which needs this screen
		// inactive.
		active = true;
		finished = false;

		console.putString( TextRenderer.getText( 133 ) + params[ 0 ] + TextRenderer.getText( 134 ) );
		do
		{

			// A blank line makes splitWords return null, which handleCommand ignores.
			handleCommand( splitWords( readInput( TextRenderer.getText( 123 ) ) ) );

		} while( !finished );

		active = false;

	}


	private String readInput( String string )
	{

		console.showCursor();
		if( console.cursorX != 0 )
		{

			console.putString( "\n" );

		}
		prompt = string;

		promptX = console.cursorX;
		promptY = console.cursorY;
		// A fresh zeroed buffer per line means unused slots draw as char 0.
		buffer = new char[ 40 ];
		done = inserting = false;
		redraw = true;
		cursor = 0;

		reading = true;
		do
		{

			if( claim() )
			{

				// A pending multi-tap character is committed once a second passes with no new
				// press on it.
				if( inserting && clock.elapsedMillis() > 1000 )
				{

					if( cursor < 38 )
						cursor++;

					console.showCursor();
					inserting = false;

				}

				if( redraw )
				{

					console.setCursor( promptX, promptY );
					// Draws one char past cursor so the pending multi-tap character is visible
					// before it is committed.
					promptY -= console.putString( prompt + new String( buffer, 0, cursor + 1 ) );

					redraw = false;

				}
				busy = false;

			}

			Util.sleep( 25 );

		} while( !done );
		reading = false;
		console.putString( "\n" );

		// Only committed characters are returned; a still-pending one is dropped.
		return new String( buffer, 0, cursor ).toLowerCase();

	}


	private void printKey( int textId )
	{

		console.putString( TextRenderer.getText( textId ) );

	}


	private void printLine( String string )
	{

		console.putString( string );

	}


	private static String[] splitWords( String string )
	{

		if( string != null && string.length() > 0 )
		{

			// At most 10 words are kept; parsing stops once the tenth word is stored.
			String[] words = new String[ 10 ];
			int argc = 0, p = 0, length = string.length();
			while( true )
			{

				while( p < length && string.charAt( p ) == ' ' )
				{

					p++;

				}
				if( p < length )
				{

					words[argc] = new String( "" );
					char ch;
					readWord: {

						while( true )
						{

							if( ( ch = string.charAt( p++ ) ) == ' ' )
							{

								break readWord;

							}
							words[argc] = words[argc] + ch;
							if( p >= length )
							{

								break readWord;

							}

						}

					}
					// "  code 42" yields "code" then "42"; runs of spaces give no empty words.
					if( words[argc].length() > 0 && ++argc >= 10 )
					{

						break;

					}

				}

				if( p >= length )
				{

					break;

				}

			}
			// An empty or all-space string reaches here with argc 0 and returns null.
			if( argc > 0 )
			{

				String[] ret = new String[ argc ];
				for( int i = 0; i < argc; i++ )
				{

					ret[ i ] = words[ i ];

				}

				return ret;

			}

		}

		return null;

	}


	private void handleCommand( String[] words )
	{

		if( words == null )
			return;

		int command;
		for( command = 0; command < commands.length; command++ )
		{

			// No match leaves command equal to commands.length, which the default branch answers with
			// message 124.
			if( words[ 0 ].equals( commands[ command ] ) )
				break;

		}

		int key;
		switch( command )
		{

			case 0:
				printKey( 126 );
				Util.sleep( 2000 );
				printKey( 127 );
				Util.sleep( 1000 );
				finished = true;
				return;

			case 1:
				key = 125;
				break;

			case 2:
				console.clear();
				return;

			case 3:
				// A params[3] above 10 refuses the maze and prints text 168 instead.
				if( params[ 3 ] <= 10 )
				{

					MazeGame maze = new MazeGame( 8, 8, params[ 1 ], params[ 2 ], params[ 3 ], params[ 4 ] );
					// The terminal stays inactive while the maze owns the screen and is restored
					// before printing the result.
					active = false;
					maze.run();
					active = true;
					console.clear();
					console.putChar( '\n' );
					// Results 1 to 3 print their text. Only result 1 sets unlocked[0]; any other
					// value prints nothing.
					switch( maze.result )
					{

						case 1:
							printLine( TextRenderer.getText( params[ 5 ] != -1 ? params[ 5 ] : 137 ) + "\n" );
							unlocked[ 0 ] = true;
							break;

						case 2:
							printKey( 129 );
							break;

						case 3:
							printKey( 130 );
							break;

					}
					maze.releaseResources();

				}
				else
				{

					printLine( TextRenderer.getText( 168 ) );

				}
				return;

			case 4:
				if( params[ 0 ] > 0 )
				{

					key = 141;
					if( words.length > 1 )
					{

						// The argument is compared as a decimal string, so params[1] of 4711 needs
						// exactly "4711". With no argument, text 141 is printed.
						if( words[ 1 ].equals( params[ 1 ] + "" ) )
						{

							unlocked[ 0 ] = true;

							key = params[ 5 ] != -1 ? params[ 5 ] : 137;

						}
						else
						{

							key = 142;

						}

					}

				}
				else
				{

					printLine( "hacking unsuccessful!" );
					return;

				}
				break;

			case 5:
				key = 135;
				unlocked[ 1 ] = true;
				break;

			case 6:
				key = 136;
				unlocked[ 2 ] = true;
				break;

			case 7:
				printLine( TextRenderer.getText( params[ 5 ] != -1 ? params[ 5 ] : 137 ) + "\n" );
				unlocked[ 0 ] = true;
				return;

			case 8:
				key = 138;
				unlocked[ 3 ] = true;
				break;

			case 9:
				key = 139;
				unlocked[ 4 ] = true;
				break;

			case 10:
				key = 140;
				unlocked[ 1 ] = true;
				unlocked[ 2 ] = true;
				unlocked[ 5 ] = true;
				break;

			case 11:
				key = 143;
				unlocked[ 6 ] = true;
				break;

			case 12:
				key = 161;
				unlocked[ 7 ] = true;
				break;

			case 13:
				key = 174;
				unlocked[ 8 ] = true;
				break;

			case 14:
				key = 176;
				unlocked[ 9 ] = true;
				break;

			case 15:
				key = 170;
				break;

			case 16:
				key = 165;
				break;

			case 17:
				key = 166;
				break;

			case 18:
				key = 169;
				break;

			case 19:
				key = 167;
				break;

			default:
				key = 124;
				break;

		}
		// Reached by help, code with params[0] above zero, the unlocking and text commands, and
		// unknown words. Exit, cls, hack, code without params[0] above zero, and htft return
		// earlier.
		printKey( key );

	}


}
