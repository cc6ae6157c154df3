import javax.microedition.lcdui.Graphics;

public final class MazeGame extends Screen {

    // game states
    private static final int STATE_LOADING = 1;
    private static final int STATE_READY   = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_OVER    = 4;

    // movement directions
    private static final int LEFT  = 1;
    private static final int RIGHT = 2;
    private static final int UP    = 4;
    private static final int DOWN  = 8;

    // game loop frames per second of play time
    private static final int FRAME_RATE = 13;

    private int             state       = STATE_LOADING;

    // game result: 1 all characters found, 2 time ran out, 3 abandoned by player
    public int              result;


    // width and height of game board
    private int             columns;
    private int             rows;


    /*
        unit for measuring distance in maze

        each cell of the grid is 10 units across and 10 units down,
        so grid vertices lie on multiples of 10

        all locations are recorded in these units
        for movement and comparison, at higher resolution than just grid locations
    */
    private final static int unit = 10;


    // number of claimed cells; board colours invert once it passes half the board
    private int             claimedCount;

    /*  record of each cell in grid
        true once the player's trail has enclosed it
    */
    private boolean [] []    cellFilled;


    /*  true while a cell is joined to its neighbour on one side,
        cleared where the trail runs between them
        openLeft: previous column, openRight: next column,
        openUp: row above, openDown: row below
    */
    private boolean [] []    openLeft;
    private boolean [] []    openRight;
    private boolean [] []    openUp;
    private boolean [] []    openDown;

    // keeps track of cells during search for enclosed area
    private boolean [] []    visited;

    // records area enclosed by the trail
    private boolean [] []    enclosed;


    // number of vertices across and down
    private int             vertexCols;
    private int             vertexRows;

    // whether a grid line leaves each vertex to the left, right, up or down
    private boolean [] []    hasLeftEdge;
    private boolean [] []    hasRightEdge;
    private boolean [] []    hasTopEdge;
    private boolean [] []    hasBottomEdge;


    // the on-screen x and y co-ordinates of every vertex in grid
    private int [] []        vertexX;
    private int [] []        vertexY;

    // the corners of the rectangle that contains the maze grid on screen
    private int             boardLeft;
    private int             boardTop;
    private int             boardRight;
    private int             boardBottom;


    // x and y co-ordinates of player in units
    private int             playerX;
    private int             playerY;

    // direction of last joystick movement used to set movement in next frame
    private int             moveDirection;

    // horisontal and vertical direction of last joystick movement
    // used to decide which way to go when the player is between grid lines
    private int             horizontalDir;
    private int             verticalDir;

    // sprite sheet and frame number for animating player character
    private SpriteSheet     playerSprite;
    private int             playerFrame;

    // true when trail has reached its maximum length; player stops moving
    private boolean         trailFull;

    // true while a trail is being drawn
    private boolean         drawingTrail;

    // length of trail in points
    private int             trailLength;

    // size of the trail point arrays
    private static final int RESOLUTION = 16;

    // white while drawing, green once an area has been enclosed
    private int             trailColor;

    // trail points in units
    private int []          trailX;
    private int []          trailY;

    // corresponding points at pixel resolution as they appear on screen
    private int []          trailPixelX;
    private int []          trailPixelY;


    // these arrays represent all characters in the number to be found in maze
    /*
        displayChars holds all characters in order as string of 'hidden' characters
        represented initially by random digits but replaced permanently
        as they are found when player draws trail around intended cell in maze
    */
    private char []         displayChars;
    private boolean []      charRevealed;

    // char array retains the real characters that are to be recovered by game
    private char []         targetChars;
    private int []          charOrderIndex;


    // char cellX and cellY identify cells on grid that each character occupies
    private int []          charCellX;
    private int []          charCellY;

    // number of characters whose cells are outlined as hints
    private int             hintCount;


    /*
        the enemies essentially consist of states and timers
        the method moveEnemies runs through the different states

        state is either 0 - waiting to appear, or 1 moving
        when waiting, timer indicates how long until appearing
        when moving,  timer indicates how long to pause before moving again

        direction is only changed when an enemy reaches a grid vertex
    */

    private int             enemyCount;

    // sprite sheet and frame number for animating enemy characters
    private SpriteSheet     enemySprite;
    private int []          enemyState;
    private int []          enemyDir;
    private int []          enemyFrame;
    private int []          enemyTimer;

    // positions of enemies in units
    private int []          enemyX;
    private int []          enemyY;


    // sprite sheet for the screen border
    private SpriteSheet     borderSprite;


    // times each frame of the game loop and counts frames
    private Stopwatch       loop;
    private int             tick;

    // frames of play left and frames allowed
    private int             timeRemaining;
    private int             startTime;


    // frames to wait before a new trail can start after being caught
    private int             trailDelay;

    // flag for completed game
    private boolean         finished;


    /*
        pulse value is used on each frame to indicate a pause or reverse of flashing
        pulseStep value changes sign at either limit of pulse value and controls pulse increment
        flash color values are set from pulse value and used to paint a variety of
        alternating colours on screen
    */
    private int             pulse;
    private int             pulseStep;
    private int             flashColor;


    public MazeGame( int columnCount, int rowCount, int number,
                        int hintCount, int enemyCount, int timeLimit )
    {
        // Runs the garbage collector and waits before the boards and sprites are allocated, so
        // memory from the previous screen can be released first.
        System.gc();


        // milliseconds pause after memory release
        Util.sleep( 200L );


        columns = columnCount;
        rows = rowCount;


        // create and sort out maze board

        cellFilled = new boolean[ columns ] [ rows ];

        openLeft = new boolean[ columns ] [ rows ];
        openRight = new boolean[ columns ] [ rows ];
        openUp = new boolean[ columns ] [ rows ];
        openDown = new boolean[ columns ] [ rows ];

        visited = new boolean[ columns ] [ rows ];

        enclosed = new boolean[ columns ] [ rows ];



        vertexCols = columns + 1;
        vertexRows = rows + 1;


        hasLeftEdge = new boolean[ vertexCols ] [ vertexRows ];
        hasRightEdge = new boolean[ vertexCols ] [ vertexRows ];
        hasTopEdge = new boolean[ vertexCols ] [ vertexRows ];
        hasBottomEdge = new boolean[ vertexCols ] [ vertexRows ];


        vertexX = new int[ vertexCols ] [ vertexRows ];
        vertexY = new int[ vertexCols ] [ vertexRows ];


        trailX = new int[ RESOLUTION ];
        trailY = new int[ RESOLUTION ];
        trailPixelX = new int[ RESOLUTION ];
        trailPixelY = new int[ RESOLUTION ];


        // The time limit is in seconds of play; it becomes a count of frames at FRAME_RATE frames
        // per second.
        startTime = timeLimit * FRAME_RATE;


        // border
        borderSprite = new SpriteSheet( "lgborder.lmb" );

        // select console font before measuring its height
        TextRenderer.selectFont(
            "console" );


        // Board margins are a quarter wider than the corner frame (frame 2) of the border, and the
        // bottom also leaves one and a half text lines for the digits and timer.
        boardLeft = borderSprite.getFrameWidth( 2 ) * 5 / 4;
        boardTop = borderSprite.getFrameHeight( 2 ) * 5 / 4;

        boardRight = Display2.width - borderSprite.getFrameWidth( 2 ) * 5 / 4;

        boardBottom = Display2.height -
                    borderSprite.getFrameHeight( 2 ) * 5 / 4
                    - TextRenderer.getFontHeight() * 3 / 2;


        for( int cY = 0; cY < vertexRows; cY++ )
            for( int cX = 0; cX < vertexCols; cX++ )
            {
                // width of play area divided to find out vertex locations
                vertexX[ cX ] [ cY ] = boardLeft
                        + cX * ( boardRight - boardLeft - 1 )
                                / ( vertexCols - 1 );
                vertexY[ cX ] [ cY ] = boardTop
                        + cY * ( boardBottom - boardTop - 1 )
                                / ( vertexRows - 1 );

                // Board edge vertices lack the flag pointing off the board; movement and enemy
                // turns read these flags to stay on the grid.
                if( cX > 0 )            hasLeftEdge[ cX ] [ cY ] = true;
                if( cY > 0 )            hasTopEdge[ cX ] [ cY ] = true;
                if( cX < vertexCols - 1 )   hasRightEdge[ cX ] [ cY ] = true;
                if( cY < vertexRows - 1 )   hasBottomEdge[ cX ] [ cY ] = true;
            }


        // get characters in order to be shown in maze
        char [] chars = String.valueOf( number ).toCharArray();

        // initialise these arrays' sizes from length of string
        displayChars = new char[ chars.length ];
        charRevealed = new boolean[ chars.length ];

        targetChars = new char[ chars.length ];
        charOrderIndex = new int[ chars.length ];

        charCellX = new int[ chars.length ];
        charCellY = new int[ chars.length ];


        // initially put the chars in random locations
        for( int c = chars.length; --c >= 0; )
        {
            targetChars[ c ] = chars[ c ];

            charOrderIndex[ c ] = c;

            /*
                make sure char locations are distinct
                valid is true only when char is in a different cell
                from those already placed
            */
            boolean valid;
            do
            {
                valid = true;

                charCellX[ c ] = Util.randomInRange( 0, columns - 1 );
                charCellY[ c ] = Util.randomInRange( 0, rows - 1 );

                for( int d = 0; d < c; d++ )

                    if(     charCellX[ d ] == charCellX[ c ]
                            && charCellY[ d ] == charCellY[ c ] )

                        valid = false;

            } while( !valid );
        }

        this.hintCount = hintCount;


        // create player and enemy sprites
        playerSprite = new SpriteSheet( "lgplayer.lmb" );
        enemySprite = new SpriteSheet( "lgenemy.lmb" );


        this.enemyCount = enemyCount;

        enemyState = new int[ this.enemyCount ];
        enemyDir = new int[ this.enemyCount ];
        enemyFrame = new int[ this.enemyCount ];
        enemyTimer = new int[ this.enemyCount ];

        enemyX = new int[ this.enemyCount ];
        enemyY = new int[ this.enemyCount ];


        // ready to play the game

        state = STATE_READY;
    }


    public final void releaseResources()
    {
        cellFilled = null;

        openLeft = null;
        openRight = null;
        openUp = null;
        openDown = null;

        visited = null;

        enclosed = null;


        hasLeftEdge = null;
        hasRightEdge = null;
        hasTopEdge = null;
        hasBottomEdge = null;


        vertexX = null;
        vertexY = null;


        trailX = null;
        trailY = null;
        trailPixelX = null;
        trailPixelY = null;


        displayChars = null;
        charRevealed = null;

        targetChars = null;
        charOrderIndex = null;

        charCellX = null;
        charCellY = null;


        enemyState = null;
        enemyDir = null;
        enemyFrame = null;
        enemyTimer = null;

        enemyX = null;
        enemyY = null;


        playerSprite = null;
        enemySprite = null;

        borderSprite = null;

        // instruct the garbage collector
        System.gc();
    }


    public final void update()
    {
        // The whole game runs inside update until finished is set by the clock, by all characters
        // being revealed or by the abandon key.
        prepareGame();


        // Marks the screen as active while the game loop runs inside update, so Display2 draws it
        // and hands it the keys.
        super.active = true;


        /*  main game loop goes repeatedly until
            a level is completed or otherwise terminated by other events
         */

        do
        {
            loop.start();

            movePlayer();
            moveEnemies();
            checkCharacters();

            updatePulseAndTimer();

            checkPlayerCollision();

            Screen.clearCurrent();

            loop.stop();

            // hold each frame to at least 75 milliseconds
            loop.waitFor( 75L );
        }
        while( !finished );


        state = STATE_OVER;

        // milliseconds pause before finished screen
        Util.sleep( 1000L );

        stopGame();
    }


    private void prepareGame()
    {
        // place player on a random grid vertex
        // important to start from a vertex like this
        // so correct values are set for horisontal and vertical movement
        playerX = Util.randomInRange( 0, vertexCols - 1 ) * unit;
        playerY = Util.randomInRange( 0, vertexRows - 1 ) * unit;

        horizontalDir = 0;
        verticalDir = 0;


        // reset enemies' state and timer values
        // they wait a random time before appearing

        for( int e = 0; e < enemyCount; e++ )
            {
                enemyState[ e ] = 0;
                // Each enemy waits 0 to 20 frames before appearing; with a timer of 0 or 1 it
                // appears on the first frame, since the timer is decremented before the test.
                enemyTimer[ e ] = Util.randomInRange( 0, 20 );
        }


        claimedCount = 0;


        loop = new Stopwatch();
        tick = 0;

        timeRemaining = startTime;

        pulse = 0;
        pulseStep = 1;
        flashColor = 0x800000;


        trailDelay = 0;

        result = 0;


        state = STATE_PLAYING;
    }


    private void stopGame()
    {
        loop = null;

        state = STATE_READY;
    }


    private void movePlayer()
    {
        // player does not move once the trail is full
        if( !trailFull )
        {
            switch( moveDirection )
            {
                case LEFT:
                    {
                        // on a horisontal grid line so move along it
                        if( ( playerY % unit ) == 0 )
                        {
                            // on a vertex only move if a line leads that way
                            if( ( playerX % unit ) == 0 )
                            {
                                // At a vertex the edge flags stop the player leaving the board;
                                // between vertices the move is always allowed because the line
                                // goes on to the next vertex.
                                if( hasLeftEdge[ playerX / unit ] [ playerY / unit ] )
                                    playerX--;
                            }
                            else
                            {
                                playerX--;
                            }
                        }

                        /*
                            between grid lines: snap to the nearest line when close,
                            otherwise keep going in the last vertical direction
                        */
                        else
                        {
                            // rem is from 1 to 9 here; values 0 and 1 snap up to the line above
                            // and 7 to 9 snap down, so with unit 10 the player moves back onto a
                            // line in one frame when close to it.
                            int rem = playerY % unit;

                            if( rem < 2 )
                            {
                                // line just above
                                playerY -= rem;
                            }
                            else if( rem > 6 )
                            {
                                // line just below
                                playerY += unit - rem;
                            }
                            else if( verticalDir == UP )
                            {
                                playerY--;
                            }
                            else if( verticalDir == DOWN )
                            {
                                playerY++;
                            }
                        }
                    }
                    break;


                case RIGHT:
                    {
                        if( ( playerY % unit ) == 0 )
                        {
                            if( ( playerX % unit ) == 0 )
                            {
                                if( hasRightEdge[ playerX / unit ] [ playerY / unit ] )
                                    playerX++;
                            } else
                                playerX++;
                        }

                        else
                        {
                            int rem = playerY % unit;

                            if( rem < 2 )
                            {
                                playerY -= rem;
                            }
                            else if( rem > 6 )
                            {
                                playerY += unit - rem;
                            }
                            else if( verticalDir == UP )
                            {
                                playerY--;
                            }
                            else if( verticalDir == DOWN )
                            {
                                playerY++;
                            }
                        }
                    }
                    break;


                case UP:
                    {
                        if( ( playerX % unit ) == 0 )
                        {
                            if( ( playerY % unit ) == 0 )
                            {
                                if( hasTopEdge[ playerX / unit ] [ playerY / unit ] )
                                    playerY--;
                            }
                            else
                                playerY--;
                        }

                        else
                        {
                            int rem = playerX % unit;

                            if( rem < 2 )
                            {
                                // line just to the left
                                playerX -= rem;
                            }
                            else if( rem > 6 )
                            {
                                // line just to the right
                                playerX += unit - rem;
                            }
                            else if( horizontalDir == LEFT )
                            {
                                playerX--;
                            }
                            else if( horizontalDir == RIGHT )
                            {
                                playerX++;
                            }
                        }
                    }
                    break;


                case DOWN:
                    {
                        if( ( playerX % unit ) == 0 )
                        {
                            if( ( playerY % unit ) == 0 )
                            {
                                if( hasBottomEdge[ playerX / unit ] [ playerY / unit ] )
                                    playerY++;
                            }
                            else
                                playerY++;
                        }

                        else
                        {
                            int rem = playerX % unit;

                            if( rem < 2 )
                            {
                                playerX -= rem;
                            }
                            else if( rem > 6 )
                            {
                                playerX += unit - rem;
                            }
                            else if( horizontalDir == LEFT )
                            {
                                playerX--;
                            }
                            else if( horizontalDir == RIGHT )
                            {
                                playerX++;
                            }
                        }
                    }
                    break;
            }


            // extend the trail or start a new one

            if( drawingTrail )
            {
                // if on vertex then add point to array
                if( ( playerX % unit  ) == 0 && ( playerY % unit  ) == 0 )
                {
                    addTrailPoint( playerX, playerY );
                }

                // player back on the first point of the trail
                else if( trailLength > 1 && playerX == trailX [ 0 ]
                                           && playerY == trailY [ 0 ] )
                {
                    addTrailPoint( trailX [ 1 ], trailY [ 1 ] );
                }
            }

            else
            {
                /*
                    once the delay has passed and player reaches vertex

                    do a check of all board cells surrounding player's position

                    then if a cell can be identified that is not labelled complete
                    then this point is the player's new starting point
                */

                if( --trailDelay < 0 )
                {
                    if( ( playerX % unit ) == 0 &&
                        ( playerY % unit ) == 0 )
                    {
                            int cX = playerX / unit;
                            int cY = playerY / unit;

                            boolean valid = false;

                            // A new trail may start only at a vertex touching at least one
                            // unfilled cell; each check keeps the cell indexes inside the board,
                            // so edge vertices test only the cells that exist.
                            if( cX > 0 && cY > 0 )
                                if( !cellFilled[ cX - 1 ] [ cY - 1 ] )
                                    valid = true;

                            if( !valid )
                                if( cX > 0 && cY < rows )
                                    if( !cellFilled[ cX - 1 ] [ cY ] )
                                        valid = true;

                            if( !valid )
                                if( cX < columns && cY > 0 )
                                    if( !cellFilled[ cX ] [ cY - 1 ] )
                                        valid = true;

                            if( !valid )
                                if( cX < columns && cY < rows )
                                    if( !cellFilled[ cX ] [ cY ] )
                                    valid = true;


                            if( valid )

                        {
                                drawingTrail = true;
                                // The trail is reset to its start point, so the point left over
                                // from a cancelled or caught trail is dropped.
                                trailLength = 0;
                                trailColor = 0xFFFFFF;

                                addTrailPoint( playerX, playerY );
                            }
                        }
                }
            }
        }


        if( ++playerFrame >= playerSprite.frameCount )
            playerFrame = 0;
    }


    private void moveEnemies()
    {
        for( int e = 0; e < enemyCount; e++ )
        {
                if( enemyState[ e ] == 0 )
                {
                    if( --enemyTimer[ e ] <= 0 )
                    {
                        enemyState[ e ] = 1;

                        enemyDir[ e ] = 0;

                        enemyFrame[ e ] = 0;

                        enemyTimer[ e ] = 10;


                        // start enemy at grid vertex
                        enemyX[ e ] = Util.randomInRange( 0, vertexCols - 1 ) * unit;
                        enemyY[ e ] = Util.randomInRange( 0, vertexRows - 1 ) * unit;
                    }
                }

                else if( enemyState[ e ] == 1 )
                {
                    // The pause timer is checked on every frame, so an enemy moves one unit per
                    // frame only while the timer is zero.
                    if( enemyTimer[ e ] > 0 )
                        enemyTimer[ e ]--;

                    else
                    {
                            // enemyDir 0 leaves the enemy still; it stays on its vertex, so a new
                            // direction is chosen on the next frame.
                            switch( enemyDir[ e ] )
                        {
                            case LEFT:
                                enemyX[ e ]--;
                                break;
                            case RIGHT:
                                enemyX[ e ]++;
                                break;
                            case UP:
                                enemyY[ e ]--;
                                break;
                            case DOWN:
                                enemyY[ e ]++;
                                break;
                        }


                        /*
                            this section checks if a direction change is needed
                            only when they reach a vertex in the grid
                        */

                        if( ( enemyX[ e ] % unit ) == 0 &&
                            ( enemyY[ e ] % unit ) == 0    )
                        {
                                /*
                                    1 time in 3 head towards the player,
                                    otherwise pick a random direction or pause
                                */

                                if( Util.randomInRange( 0, 2 ) == 0 )
                            {
                                    // compare x & y displacements between player and enemy
                                int x = playerX - enemyX[ e ];
                                int y = playerY - enemyY[ e ];

                                    // The enemy first closes the smaller of the two gaps; when
                                    // that gap is already 0 it moves along the other axis, and at
                                    // zero distance on both it picks DOWN or RIGHT.
                                    if( Math.abs( x ) < Math.abs( y ) )
                                    {
                                        if( x < 0 )
                                            enemyDir[ e ] = LEFT;
                                        else if( x > 0 )
                                            enemyDir[ e ] = RIGHT;
                                        else
                                        {
                                            if( y < 0 )
                                                enemyDir[ e ] = UP;
                                            else
                                                enemyDir[ e ] = DOWN;
                                        }
                                    }
                                    else
                                    {
                                            if( y < 0 )
                                                enemyDir[ e ] = UP;
                                            else if( y > 0 )
                                                enemyDir[ e ] = DOWN;
                                        else
                                        {
                                            if( x < 0 )
                                                enemyDir[ e ] = LEFT;
                                            else
                                                enemyDir[ e ] = RIGHT;
                                        }
                                    }
                            }

                            else
                            {
                                // Util.randomInRange here takes inclusive bounds 0 to 4, giving five
                                // equal cases, as the comment for case 4 assumes.
                                switch( Util.randomInRange( 0, 4 ) )
                                {
                                    case 0:
                                        enemyDir[ e ] = LEFT;
                                        break;

                                    case 1:
                                        enemyDir[ e ] = RIGHT;
                                        break;

                                    case 2:
                                        enemyDir[ e ] = UP;
                                        break;

                                    case 3:
                                        enemyDir[ e ] = DOWN;
                                        break;

                                    case 4:
                                        // 1 time in 5 choose not to move
                                        enemyDir[ e ] = 0;
                                        // Pausing sets enemyDir to 0, which the fallback switch
                                        // below leaves unchanged, so the enemy stays on the vertex
                                        // for 5 to 15 frames.
                                        enemyTimer[ e ] = Util.randomInRange( 5, 15 );
                                        break;
                                    }
                            }


                            /*
                                if no grid line leads in the chosen direction
                                turn to the first direction that has one
                            */

                                int cX = enemyX[ e ] / unit;
                                int cY = enemyY[ e ] / unit;

                                boolean hL = hasLeftEdge[ cX ] [ cY ];
                                boolean hR = hasRightEdge[ cX ] [ cY ];

                                boolean hT = hasTopEdge[ cX ] [ cY ];
                                boolean hB = hasBottomEdge[ cX ] [ cY ];

                                // Falls back to the opposite direction first, then the crossing
                                // axis, so an enemy at a board edge or corner always gets a
                                // direction that has a line; 0 remains only if no line leaves the
                                // vertex.
                                switch( enemyDir[ e ] )
                            {
                                case LEFT:
                                    enemyDir[ e ] = hL ? LEFT :
                                                        hR ? RIGHT :
                                                            hT ? UP :
                                                                hB ? DOWN :
                                                                    0;
                                    break;

                                case RIGHT:
                                    enemyDir[ e ] = hR ? RIGHT :
                                                        hL ? LEFT :
                                                            hT ? UP :
                                                                hB ? DOWN :
                                                                    0;
                                    break;

                                case UP:
                                    enemyDir[ e ] = hT ? UP :
                                                        hB ? DOWN :
                                                            hL ? LEFT :
                                                                hR ? RIGHT :
                                                                    0;
                                    break;

                                case DOWN:
                                    enemyDir[ e ] = hB ? DOWN :
                                                        hT ? UP :
                                                            hR ? RIGHT :
                                                                hL ? LEFT :
                                                                    0;
                                    break;
                            }
                        }
                    }


                    // advance animation frame
                    if( ++enemyFrame[ e ] >= enemySprite.frameCount )
                        enemyFrame[ e ] = 0;
            }
        }
    }


    /*
        displayChars holds all chars in string available as 'hidden' numbers (any digit)

        check if maze is filled at each char's cell

        if filled:
            just replace char with target char in place
        else:
            replace with random digit in place
    */

    private void checkCharacters()
    {
        int hiddenCount = 0;

        for( int c = 0; c < displayChars.length; c++ )
        {
            if( !charRevealed[ c ] )
            {
                int cellX = charCellX[ c ];
                int cellY = charCellY[ c ];

                // A character is revealed once its cell is filled and never hidden again;
                // unrevealed characters get a new random digit on every frame.
                if( cellFilled[ cellX ] [ cellY ] )
                {
                    charRevealed[ c ] = true;

                    // targetChars and charOrderIndex are indexed by the same c and
                    // charOrderIndex[c] is always c, so the real digit goes back into its own
                    // position.
                    displayChars[ charOrderIndex[ c ] ] = targetChars[ c ];
                }
                else
                {
                    hiddenCount++;

                    // 0x30 to 0x39 are the ASCII digits '0' to '9', so hidden slots show a
                    // flickering digit.
                    displayChars[ c ] = (char) Util.randomInRange( 0x30, 0x39 );
                }
            }
        }

        // Play ends with result 1 only once every character's cell is filled.
        if( hiddenCount == 0 )
        {
            finished = true;
            result = 1;
        }
    }


    private void updatePulseAndTimer()
    {
        pulse += pulseStep;

        // pulse rises 0..24 then falls back, so flashColor runs red from 128 << 16 (0x800000) to
        // 128 + 127 * 24 / 25 = 249 (0xF90000).
        if( pulse < 0 )
            { pulse = 0; pulseStep = 1; }
        else
        if( pulse >= 25 )
            { pulse = 24; pulseStep = -1; }
        flashColor = ( 128 + 127 * pulse / 25 ) << 16;


        tick++;

        // timeRemaining counts frames; for example a 60 second limit gives 60 * 13 = 780 frames,
        // and running out gives result 2.
        if( --timeRemaining <= 0 && !finished )
        {
            finished = true;
            result = 2;
        }
    }


    private void checkPlayerCollision()
    {
        for( int e = 0; e < enemyCount; e++ )
            {
            // Collision when both co-ordinates are within 1 unit, so an enemy catches the player
            // only on the same line, or right by a vertex.
            if( enemyState[ e ] != 0 &&
                Math.abs( playerX - enemyX[ e ] ) < 2 &&
                Math.abs( playerY - enemyY[ e ] ) < 2  )
            {
                    // Being caught drops the trail without filling anything; cells already filled
                    // stay filled.
                    drawingTrail = false;
                    trailFull = false;

                    trailDelay = Util.randomInRange( 10, 20 );

                break;
            }
        }
    }


    private void addTrailPoint( int x, int y )
    {
        // The arrays hold RESOLUTION points but at most RESOLUTION - 1 (15) are stored; once 15
        // are stored the trail is full and later calls do nothing.
        if( trailLength < RESOLUTION - 1 )
        {
                // ignore a point equal to the last one added
                if( trailLength > 0 )
                {
                        // A repeated point would give a zero-length segment that cuts no link, so
                        // it is dropped without running the fill check.
                        if(    x == trailX[ trailLength - 1 ]
                            && y == trailY[ trailLength - 1 ] )
                    return;
                }


                trailX [ trailLength ] = x;
                trailPixelX [ trailLength ] = toPixelX( x );

                trailY [ trailLength ] = y;
                trailPixelY [ trailLength ] = toPixelY( y );

            if( ++trailLength == RESOLUTION - 1 )
            {
                trailFull = true;
            }



                /*
                    once for every new trail point check for closed area(s)
                    and mark every enclosed cell as completed
                */

                if( fillEnclosedArea() > 0 )
            {
                    for( int cY = 0; cY < rows; cY++ )
                    for( int cX = 0; cX < columns; cX++ )
                    {
                        // Cells enclosed by an earlier trail stay filled, so cellFilled only ever
                        // gains true entries during play.
                        if( enclosed[ cX ] [ cY ] && !cellFilled[ cX ] [ cY ] )
                        { cellFilled[ cX ] [ cY ] =  true; claimedCount++; }
                    }

                // Ending the trail here also clears trailFull, so the player can move again after
                // filling a 15-point loop.
                drawingTrail = false;
                trailFull = false;
            }
        }
    }


    /*
        cuts the links between cells on either side of each trail segment,
        then marks every cell that can no longer reach the edge of the board

        returns the number of enclosed cells
    */

    private int fillEnclosedArea()
    {
        // clears all
        for( int cY = 0; cY < rows; cY++ )
            for( int cX = 0; cX < columns; cX++ )
            {
                // Every side starts open; only the sides crossed by trail segments are closed
                // below, so the links are rebuilt from the whole trail each time.
                openLeft[ cX ] [ cY ] = true;
                openRight[ cX ] [ cY ] = true;
                openUp[ cX ] [ cY ] = true;
                openDown[ cX ] [ cY ] = true;

                enclosed[ cX ] [ cY ] = false;
            }


        // Only consecutive points that both lie on vertices cut links; movement between vertices
        // never adds points, so each segment spans exactly one grid edge.
        for( int p = 0; p < trailLength - 1; p++ )
         {
                int x1 = trailX[ p ],   x2 = trailX[ p + 1 ];
                int y1 = trailY[ p ],   y2 = trailY[ p + 1 ];


                /*
                        movement from (x1,y1) to (x2,y2)
                        along a grid line separates the cells on either side
                */
                if( ( x1 % unit ) == 0 && ( y1 % unit ) == 0 &&
                    ( x2 % unit ) == 0 && ( y2 % unit ) == 0    )
                {
                    int cX1 = x1 / unit, cX2 = x2 / unit;
                    int cY1 = y1 / unit, cY2 = y2 / unit;


                        // A horizontal edge at vertex row cY1 separates cell row cY1 - 1 above
                        // from row cY1 below; the range checks skip the missing side on the top
                        // and bottom board edges.
                        if( cX1 < cX2 )
                    {
                        if( cY1 > 0 )
                            openDown[ cX1 ] [ cY1 - 1 ] = false;
                        if( cY1 < rows )
                            openUp[ cX1 ] [ cY1 ] = false;
                    }
                    else if( cX1 > cX2 )
                    {
                        // Moving left the edge lies between vertex columns cX1 - 1 and cX1, so the
                        // cells to its side sit in column cX1 - 1.
                        if( cY1 > 0 )
                            openDown[ cX1 - 1 ] [ cY1 - 1 ] = false;
                        if( cY1 < rows )
                            openUp[ cX1 - 1 ] [ cY1 ] = false;
                    }
                    else if( cY1 < cY2 )
                    {
                        // A vertical edge at vertex column cX1 separates cell column cX1 - 1 from
                        // column cX1; openRight links to the next column and openLeft to the
                        // previous one, as the field comment describes.
                        if( cX1 > 0 )
                            openRight[ cX1 - 1 ] [ cY1 ] = false;
                        if( cX1 < columns )
                            openLeft[ cX1 ] [ cY1 ] = false;
                    }
                    else if( cY1 > cY2 )
                    {
                        // Moving up the edge lies between vertex rows cY1 - 1 and cY1, so the
                        // affected cells sit in row cY1 - 1.
                        if( cX1 > 0 )
                            openRight[ cX1 - 1 ] [ cY1 - 1 ] = false;
                        if( cX1 < columns )
                            openLeft[ cX1 ] [ cY1 - 1 ] = false;
                    }
            }
        }


        // depth-first search from each cell to find those not linked to outside
        int count = 0;

        for( int cY = 0; cY < rows; cY++ )
            for( int cX = 0; cX < columns; cX++ )
            {
                clearVisited();

                // Assignment inside the condition: every cell's enclosed flag is rewritten on each
                // pass, and the trail turns green once any cell is enclosed; visited is cleared
                // first because each start cell needs a fresh search.
                if( enclosed[ cX ] [ cY ] = isEnclosed( cX, cY ) )
                {
                    trailColor = 0x00FF00;
                    count++;
                }
            }

        return count;
    }


    private void clearVisited()
    {
        for( int cY = 0; cY < rows; cY++ )
            for( int cX = 0; cX < columns; cX++ )
                visited[ cX ] [ cY ] = false;
    }


    // false if the cell is linked, directly or through other cells, to the board edge
    private boolean isEnclosed( int cX, int cY )
    {
        // Marks the cell before recursing so two cells linked to each other do not recurse
        // forever; recursion depth can reach columns * rows on an open board.
        visited[ cX ] [ cY ] = true;


        // A true flag means the side is still open, so the search goes on into the neighbour; an
        // open side on the board edge means the cell escapes and is not enclosed.
        if( openLeft[ cX ] [ cY ] )
        {
            if( cX <= 0 )
                return false;
            // A neighbour already visited in this search is treated as not escaping, so a path
            // already being explored counts as enclosed here.
            if( !visited[ cX - 1 ] [ cY ] && !isEnclosed( cX - 1, cY ) )
                return false;
        }

        if( openRight[ cX ] [ cY ] )
        {
            if( cX >= columns - 1 )
                return false;
            if( !visited[ cX + 1 ] [ cY ] && !isEnclosed( cX + 1, cY ) )
                return false;
        }

        if( openUp[ cX ] [ cY ] )
        {
            if( cY <= 0 )
                return false;
            if( !visited[ cX ] [ cY - 1 ] && !isEnclosed( cX, cY - 1 ) )
                return false;
        }

        if( openDown[ cX ] [ cY ] )
        {
            if( cY >= rows - 1 )
                return false;
            if( !visited[ cX ] [ cY + 1 ] && !isEnclosed( cX, cY + 1 ) )
                return false;
        }


        return true;
    }


    private int toPixelX( int unitX )
    {
        int cX = unitX / unit;
        unitX = unitX % unit;

        // The x pixel is read from vertex row 0 since all rows share the same x positions; the
        // fraction of the next cell's width is added, 0 on the last vertex.
        int pixelX = vertexX[ cX ] [ 0 ];

        // For example at unitX 25 with vertices 9 pixels apart: column 2 plus 9 * 5 / 10 = 4
        // pixels.
        pixelX +=
            ( cX < columns ?
                vertexX[ cX + 1 ] [ 0 ] - vertexX[ cX ] [ 0 ] : 0 )
                * unitX / unit;

        return pixelX;
    }


    private int toPixelY( int unitY )
    {
        int cY = unitY / unit;
        unitY = unitY % unit;

        int pixelY = vertexY[ 0 ] [ cY ];

        pixelY +=
            ( cY < rows ?
                vertexY[ 0 ] [ cY + 1 ] - vertexY[ 0 ] [ cY ] : 0 )
                * unitY / unit;

        return pixelY;
    }


        public final void onHide()
        {
                moveDirection = 0;
        }


    public final void draw(
                Graphics g, boolean newFrame )
    {
        g.setColor( 0 );

        g.fillRect( 0, 0, Display2.width, Display2.height );


        paintBorder(
            g );


        paintBoard(
            g );

        paintTrail(
            g );


        paintSprites(
            g );


        paintText(
            g );

        paintHud(
            g );
    }


    private void paintBorder(
            Graphics g )
    {
        for( int w = 0; w < Display2.width; w += borderSprite.getFrameWidth(
                                                                    0 ) )
        {
            borderSprite.drawFrame(
                g, 0, w, 0,
                Graphics.TOP | Graphics.LEFT, 0 );

            borderSprite.drawFrame(
                g, 0, w, Display2.height,
                Graphics.BOTTOM | Graphics.LEFT, 0 );
        }

        for( int h = 0; h < Display2.height; h += borderSprite.getFrameHeight(
                                                                    1 ) )
        {
            borderSprite.drawFrame(
                g, 1, 0, h,
                Graphics.TOP | Graphics.LEFT, 0 );

            borderSprite.drawFrame(
                g, 1, Display2.width, h,
                Graphics.TOP | Graphics.RIGHT, 0 );
        }


        borderSprite.drawFrame(
            g, 2, 0, 0,
            Graphics.TOP | Graphics.LEFT, 0 );

        borderSprite.drawFrame(
            g, 2, Display2.width, 0,
            Graphics.TOP | Graphics.RIGHT, 2 );


        borderSprite.drawFrame(
            g, 2, 0, Display2.height,
            Graphics.BOTTOM | Graphics.LEFT, 1 );

        borderSprite.drawFrame(
            g, 2, Display2.width, Display2.height,
            Graphics.BOTTOM | Graphics.RIGHT, 3 );


        borderSprite.drawFrame(
            g, 3, Display2.centerX, 0,
            Graphics.TOP | Graphics.HCENTER, 0 );

        borderSprite.drawFrame(
            g, 3, Display2.centerX, Display2.height,
            Graphics.BOTTOM | Graphics.HCENTER, 1 );


        borderSprite.drawFrame(
            g, 3, 0, Display2.centerY,
            Graphics.VCENTER | Graphics.LEFT, 6 );

        borderSprite.drawFrame(
            g, 3, Display2.width, Display2.centerY,
            Graphics.VCENTER | Graphics.RIGHT, 5 );


        try
        {
            TextRenderer.selectFont( "subtitles" );

            new TextRenderer().drawCentered( g, Display2.height - 2,
                                        TextRenderer.getString( 148 ) );
        }
        catch( Exception x ) {

            g.setColor( 0xFFFFFF );

            g.drawString( TextRenderer.getString( 148 ) + " " + 40,
                            10, 10, 0 );
        }
    }


    private void paintBoard(
            Graphics g )
    {
        int backColor = 0;
        int lineColor = flashColor;

        // swap colours if claimed area is more than half board
        boolean paintFilled = false;

        // Once over half the board is claimed the fill and line colours swap, and the filled
        // cells are painted instead of the unfilled ones.
        if( claimedCount > columns * rows / 2 )
        {
            backColor = flashColor;
            lineColor = 0;
            paintFilled = true;
        }

        g.setColor( backColor );

        g.fillRect( boardLeft, boardTop,
                boardRight - boardLeft, boardBottom - boardTop );


        g.setColor( lineColor );

        for( int cY = 0; cY < rows; cY++ )
            for( int cX = 0; cX < columns; cX++ )
            {
               if( cellFilled[ cX ] [ cY ] == paintFilled )
               {
                int x1 = vertexX[ cX ] [ cY ], y1 = vertexY[ cX ] [ cY ];
                int x2 = vertexX[ cX + 1 ] [ cY + 1 ], y2 = vertexY[ cX + 1 ] [ cY + 1 ];

                g.fillRect( x1, y1, x2 - x1, y2 - y1 );
            }
        }


        g.setColor( 0x400000 );

    for( int vY = 0; vY < vertexRows; vY++ )
        g.drawLine( vertexX[ 0 ] [ vY ], vertexY[ 0 ] [ vY ],
                vertexX[ vertexCols - 1 ] [ vY ], vertexY[ vertexCols - 1 ] [ vY ] );

    for( int vX = 0; vX < vertexCols; vX++ )
        g.drawLine( vertexX[ vX ] [ 0 ], vertexY[ vX ] [ 0 ],
                vertexX[ vX ] [ vertexRows - 1 ], vertexY[ vX ] [ vertexRows - 1 ] );
    }


    private void paintTrail(
            Graphics g )
    {
        if( drawingTrail )
        {
                // a full trail flashes
                if( !trailFull || tick % 4 < 2 )
            {
                g.setColor( trailColor );

                for( int p = 0; p < trailLength - 1; p++ )
                    g.drawLine( trailPixelX[ p ], trailPixelY[ p ],
                            trailPixelX[ p + 1 ], trailPixelY[ p + 1 ] );

                int pixelX = toPixelX( playerX ), pixelY = toPixelY( playerY );

                // The last segment runs from the last trail point to where the player is now, so
                // the line follows the player between vertices.
                g.drawLine( trailPixelX[ trailLength - 1 ],
                        trailPixelY[ trailLength - 1 ],
                            pixelX, pixelY );
            }
        }
    }


    private void paintSprites(
            Graphics g )
    {
        playerSprite.drawFrame( g, playerFrame,
                            toPixelX( playerX ), toPixelY( playerY ),
                            Graphics.HCENTER | Graphics.VCENTER, 0 );

        for( int e = 0; e < enemyCount; e++ )
            if( enemyState[ e ] != 0 )
                enemySprite.drawFrame( g, enemyFrame[ e ],
                                    toPixelX( enemyX[ e ] ), toPixelY( enemyY[ e ] ),
                                    Graphics.HCENTER | Graphics.VCENTER, 0 );
    }


    private void paintText(
            Graphics g )
    {
        TextRenderer.selectFont(
            "console" );


        for( int c = 0; c < displayChars.length; c++ )
        {
            int cellX = charCellX[ c ];
            int cellY = charCellY[ c ];

            if( cellFilled[ cellX ] [ cellY ] )

            {
                // The character is drawn in the middle of its cell, half a unit in from its
                // top-left vertex.
                int pixelX = toPixelX( cellX * unit + unit / 2 ),

                        pixelY = toPixelY( cellY * unit + unit / 2 );

                TextRenderer.drawChar( g, pixelX, pixelY,
                        Graphics.HCENTER | Graphics.VCENTER,
                        targetChars[ c ] );
            }

            else
            {
                // Only the first hintCount characters get an outlined cell while still hidden.
                if( c < hintCount )
                {
                    int x1 = vertexX[ cellX ] [ cellY ],   y1 = vertexY[ cellX ] [ cellY ];
                    int x2 = vertexX[ cellX + 1 ] [ cellY + 1 ],
                    y2 = vertexY[ cellX + 1 ] [ cellY + 1 ];

                    g.setColor( 0xFF0000 );

                    g.drawRect( x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2 );
                }
            }
        }


        g.setColor( 0xFFFFFF );

        new TextRenderer().drawText( g,
                        boardLeft, Display2.height -
                            borderSprite.getFrameHeight(
                                    2 ) - 10, new String( displayChars ) );
    }


    private void paintHud(
            Graphics g )
    {
        TextRenderer.selectFont(
            "console" );


        // Status messages show for 3 frames out of 6, blinking.
        if( tick % 6 < 3 )
        {
            if( trailDelay > 0 )
            {
                new TextRenderer().drawCentered( g,
                    Display2.height -
                        borderSprite.getFrameHeight(
                            2 ) - 15,
                                TextRenderer.getString( 149 ) );
            }
            else if( drawingTrail )
            {
                int textIndex = 0;

                if( trailFull )
                {
                    if( tick % 12 < 6 )
                        textIndex = 146;
                    else
                        textIndex = 147;
                }
                else
                    textIndex = 145;


                new TextRenderer().drawCentered( g,
                    Display2.height -
                                borderSprite.getFrameHeight( 2 ) - 15,
                                TextRenderer.getString( textIndex ) );
            }
        }

        // Converts frames back to milliseconds; for example 780 frames at 13 per second is 60000
        // milliseconds, shown as 1:00.
        int remainingMillis = timeRemaining * 1000 / FRAME_RATE;

        // time flashes during the last 20 seconds
        if( remainingMillis / 1000 > 20 || tick % 4 < 2 )
        {
                int mm = remainingMillis / 1000 / 60;
                int ss = remainingMillis / 1000 % 60;

                String time =
                    "" + mm + ( ss < 10 ? ":0" : ":" ) + ss;

                new TextRenderer().drawText( g,
                                    Display2.width - borderSprite.getFrameWidth( 2 ) - 25,
                                    Display2.height - borderSprite.getFrameHeight( 2 ) - 10,
                                    time );
        }
    }

    public final void onKeyPressed( int keyCode, int action )
    {
        if( Device.isPaused() ) return;


        if( state == STATE_PLAYING )
        {
            switch( action )
            {
                case 9:
                    // fire cancels the current trail
                    if( drawingTrail )
                    {
                        drawingTrail = false;
                        trailFull = false;
                    }
                    break;


                case 3:
                    moveDirection = LEFT;
                    horizontalDir = LEFT;
                    break;


                case 4:
                    moveDirection = RIGHT;
                    horizontalDir = RIGHT;
                    break;


                case 1:
                    moveDirection = UP;
                    verticalDir = UP;
                    break;


                case 2:
                    moveDirection = DOWN;
                    verticalDir = DOWN;
                    break;
            }

                    // soft key -7 abandons the game
                    if( keyCode == -7 )
            {
                finished = true;
                result = 3;
            }
        }
    }


    // stop moving when the key for the current direction is released
    public final void onKeyReleased( int keyCode, int action )
    {
        // Clears the movement only if the released key matches the current direction, so releasing
        // an older key does not stop a newer one.
        if(      ( action == 3 && moveDirection == LEFT )
            || ( action == 4 && moveDirection == RIGHT )
            || ( action == 1 && moveDirection == UP )
            || ( action == 2 && moveDirection == DOWN ) )

            moveDirection = 0;
    }
}
