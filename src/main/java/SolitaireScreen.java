/*
 * Runs a card-game screen with three rule sets chosen by gameType. Game 0 builds seven tableau
 * columns with a stock, a waste and four suit foundations. Game 1 plays open tops of seven stacks
 * onto a waste pile one rank apart. Game 2 places cards from a deck into five columns scored
 * toward 21. initObjects deals a shuffled 52-card deck through a layout table into CardStack
 * objects; keys from onKey wait in pendingKey until update passes them to updateKey (cursor and
 * click choice) and applyClick (rules, score, undo). A move calls finishTurn, which animates and
 * sets state 1, then afterMove checks for a win, a dead end or an automatic finish, and endLevel
 * picks the next round or the end screen of state 2.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SolitaireScreen extends BaseScreen{ 
   Random random=new Random();
    public static GameScreen gameScreen;
      
    public static App app;
    
    /**
     * Selects the rule set in every method below: 0 uses the 13-stack klondikeLayout, 1 the
     * 9-stack pyramidsLayout, and any other value the 6-stack twentyOneLayout.
     */
    public static int gameType;
    /**
     * Upper bound on cards turned from the stock per click in game 0; applyClick takes the smaller
     * of this and the stock size.
     */
    public static int difficulty;

    /**
     * Canvas width and height taken once in the constructor; all layout, sprite and message-box
     * coordinates derive from them.
     */
    public static int X;
    public static int Y;
    // height of the soft-key bar that GameCanvas.drawHud paints
    static final int softKeyHeight=12;
    
    public static int theme;

    public static int anchor=Graphics.TOP|Graphics.LEFT;

    /**
     * Set when onKey leaves for another screen; update ignores ticks while it is set, and
     * initObjects then keeps the dealt board instead of dealing again.
     */
    public boolean paused=false;
    /**
     * Set when app.updateRanking accepts the total; the score screen then shows scoreHeaders[1]
     * instead of [0].
     */
    public boolean newRecord=false;

    // per game: stack types, initial card counts, fixed (face down) counts, stack modes
    static final int []klondikeLayout={12,13,14,15,16,17,18,25,25,13,13,13,13,1,2,3,4,5,6,7,24,0,0,0,0,0,0,1,2,3,4,5,6,24,0,0,0,0,0,3,3,3,3,3,3,3,1,2,0,0,0,0};
    /**
     * Each table has four blocks of one value per stack (13, 9 and 6 stacks), read in initArrays
     * as layout[s], layout[n+s], layout[2n+s], layout[3n+s]. The count block must add up to 52
     * because the deck is dealt straight through: 28+24 in klondikeLayout, 19+32+1 here, 52 in
     * twentyOneLayout.
     */
    static final int []pyramidsLayout={4,3,2,4,3,2,1,32,52,4,3,2,4,3,2,1,32,1,3,2,1,3,2,1,0,32,0,4,4,4,4,4,4,4,1,0};
    /**
     * Five empty columns and one 52-card deck stack whose fixed count is 51, so only the deck's
     * top card is open.
     */
    static final int []twentyOneLayout={12,12,12,12,12,52,0,0,0,0,0,52,0,0,0,0,0,51,3,3,3,3,3,0};
    // stacks and slot markers per game type
    static final int []stackCounts={13,10,9,8,6,10};
    // card width and height per card size
    static final int []cardSizes={16,17,20,22,20,22};
    // palette, 7 colors per theme
    static final int []color={16776960,2190080,16749568,16776960,3649282,10944404,1522432,16711853,16777133,14586623,16711853,14586623,16777133,173,173,11908607,9736877,9699328,9736877,11927551,0,16776960,12031315,16776960,9756242,11899474,11927551,24096};
    /**
     * Stack indices per game: game 0 has 0-6 tableau, 7 stock, 8 waste and 9-12 foundations (suit
     * s goes to 9+s); game 1 has 0-6 play stacks, 7 stock and 8 waste; game 2 has 0-4 columns and
     * 5 the deck.
     */
    CardStack[] stacks;
    String[] textLines;
    /**
     * Single-level undo: [0] nonzero when a record exists, [1] source stack, [2] destination, [3]
     * card count, [4] the source's fixedCount before the move, [5] the score before the move.
     */
    int []undoRecord;
    /**
     * Four ints per marker: x, y, a label (negative hides it; in game 2, markers 5-9 hold a
     * column's point total instead) and a flag that is nonzero while the cursor is on it.
     */
    int []slots;
    /**
     * Top-left corner of the 56x10 score box that drawScoreBox paints.
     */
    int []scoreBox;
    /**
     * Celebration sprites of three ints each: image frame (negative while idle), x and y; null
     * when no celebration runs.
     */
    int []sprites;

    Font font;

    /**
     * 0 waits for input, 1 animates a move, 2 shows the end screen, 3 runs the automatic finish to
     * the foundations.
     */
    int state;//game phase
    /**
     * Rounds 0-3 are played; endLevel sets 4 when the game is over.
     */
    public int round;  //level/round    
    /**
     * Total of the earlier rounds; score holds only the current round, and the two are added for
     * display and ranking.
     */
    int previousScore;
    int score;
    /**
     * Key code waiting for update, or -1 for none; it is reset after each use, so each key is
     * applied only once.
     */
    int pendingKey;
    /**
     * Cursor position as slot index plus one, so 0 leaves every marker unselected in
     * setSelectedCard.
     */
    int selectedCardIndex;
    /**
     * Source and destination stack indices of the current click pair; each is -1 while unset.
     */
    int firstClick;
    int secondClick;
    /**
     * Index into GameStrings.statusMessages of the open message, -1 for none; while a message is
     * open, the next key only closes it.
     */
    int messageType;
    String messageText;
    
    /**
     * Set by a won round, or in game 2 by a score above 103; endLevel needs it to reach round 3.
     */
    boolean bonusLevel;
    /**
     * Meaning depends on the game: in game 0 it becomes 1 at the first waste recycle, which ends
     * the double scoring; in game 1 it is the run of plays since the last stock card; in game 2 it
     * counts discards, up to 3.
     */
    int moves;
    public int width;
    public int height;
    public int markerHeight;
    private int stackCount;
    private int slotCount;

    /**
     * Makes the next endLevel call show the celebration instead of advancing the round.
     */
    private boolean roundWon;
    /**
     * Values 0-2 pick a celebration animation; 5 shows the final score text.
     */
    private int animationType;
    private boolean initialized;
    /**
     * Read on return from a pause: initObjects then closes the round instead of resuming it.
     */
    public boolean endRoundRequested;
    private int animFrame;
    private boolean cursorHidden=false;
    /**
     * Cycles 0, 1, 2 in paintAnimation; animateCelebration acts only while it is 0.
     */
    int timer;
    
    /**
     * Stores the owner references in static fields and reads the canvas size; the board itself is
     * built later by initObjects.
     */
    SolitaireScreen(GameScreen gameScreen1,App app1){
        app=app1;
        gameScreen=gameScreen1;
        X=gameScreen1.getCanvasWidth();
        Y=gameScreen1.getCanvasHeight();
        font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        undoRecord=new int[6];
    }
   
    /**
     * Starts a round, or resumes one after a pause. Theme and draw count are read again from
     * stored bytes 240 and 242 on every call, before the board is built or resumed.
     */
    public final void initObjects( int gameType1,int round1){
       sprites=null;
       initialized=false;
       clearImageCache();
       newRecord=false;
       theme=app.readByte(240);
       difficulty=(app.readByte(242)==0)?1:3;
       // paused marks a return after leaving through onKey, so the board is kept and only
       // images reload. If endRoundRequested is set, the round is closed instead.
       if(paused){
           paused=false;
           setImages();
           if(endRoundRequested)
           {
            endRound();
            GameScreen.needsRedraw=true;
            initialized=true;
            pendingKey=-1;
            return;
           }
       }else{
      endRoundRequested=false;
      moves=0;
      round=round1;
      if(round==0)//new game
        {bonusLevel=false;
         score=0;
         previousScore=0;
         }
         // For a new game, score and previousScore are both 0 here; for a later round, the
         // finished round's score is added to previousScore before score restarts at 0.
         previousScore+=score;
         score=0;
         zeroArray(undoRecord);
         clearSelectedCard();
         state=0;
         setImages();//set theme
         initArrays();
         setSelectedCard();
         // Opens message 3 plus the round (3-6). Closing it runs moveAceUp, so in game 0 the aces
         // dealt uncovered move up only after the player dismisses the message.
         showBalloon(3+round);
      }
      setMenu();
      GameScreen.needsRedraw=true;
      initialized=true;
      pendingKey=-1;
    }
    
    /**
     * Soft key 1 shows the undo label in game 0 while an undo record exists, shows the discard
     * label in game 2 while fewer than 3 discards are used, and is empty otherwise; soft key 2
     * keeps its label so that onKey can pause.
     */
    private final void setMenu() {
      if(gameType==0){ 
     setSoftKey(1,undoRecord[0]!=0?GameStrings.buttonLabels[8]:null,true);
      }else if(gameType==2){
       setSoftKey(1,moves<3?GameStrings.buttonLabels[9]:null,true);
      }else{
       setSoftKey(1,null ,true);
      }
       setSoftKey(2, GameStrings.buttonLabels[6],true);
       
    }
    
    /**
     * positions holds three ints per stack: x, y and a third value for setPosition, which is the
     * free height for game 0 tableaus, the step s in game 1 and the column height in game 2.
     */
    private final void initArrays() {
        // cardSizes holds width/height pairs, so card size 0 gives 16x17 and card size 1 gives
        // 20x22.
        width=cardSizes[2*GameScreen.cardSize];
        height=cardSizes[2*GameScreen.cardSize+1];
        markerHeight=10;
        
        // stackCounts holds pairs: game 0 gets 13 stacks and 10 slots, game 1 gets 9 and 8, game 2
        // gets 6 and 10.
        stackCount=stackCounts[2*gameType+0];
        slotCount=stackCounts[2*gameType+1];
        stacks=new CardStack[stackCount];
        slots=new int[4*slotCount];
        scoreBox=new int[2];
        int []positions=new int[3*stackCount];
        if(cursorHidden){
          selectedCardIndex=0;          
        }else
        {
            selectedCardIndex=1;
        }
        // Pass 0 fills cards 0-51 in order; passes 1 and 2 each swap every position with a random
        // one, so the deck is shuffled twice.
        byte[] deck=new byte[52];
        for(int s=0;s<3;s++)
        for(int j=0;j<52;j++)
        {
         if(s==0)deck[j]=(byte)j;
         else{
              int i=randomBetween(0,52);
              byte f=deck[j];
              deck[j]=deck[i];
              deck[i]=f;
            }
        }
        int []layout;
        if(gameType==0){
         // Dealing puts position 20 on top of stack 5 and positions 26-27 as the last two cards of
         // stack 6; these calls move rank-12 cards, the only rank an empty tableau accepts, away
         // from those places.
         swapAwayFromRank(deck,20, (byte)12, (byte)12);
         swapAwayFromRank(deck,26, (byte)12, (byte)13);
         swapAwayFromRank(deck,27, (byte)12, (byte)12);    

         layout=klondikeLayout;
        // sp is the number of fanned card rows allowed for in the height estimate p.
        int sp=6+2*gameType;

        // Column pitch is the spare width split into 8 gaps, plus one card. With X=176 and width
        // 20, q=(176-140)/8+20=24, and l=(176-144-20)/2=6 centres the seven columns.
        int q=(X-7*width)/8+width;
        int l=(X-6*q-width)/2,p=height+8+11*sp;
                log("dy="+p);
        int i;
        // A one-pixel top margin is used only when the estimated tableau height still fits below
        // the top row.
        if((Y-2*markerHeight-height-p)/2>0){ i=1;
               }else i=0;
        // Height left below the top row and the markers; it is passed as each tableau's extent.
        int qw=Y-i-2*markerHeight-height;
        // Right-aligns the 56-pixel score box with the edge of the last column.
        scoreBox[0]=l+6*q+width-56;
        scoreBox[1]=i;
                log("y0="+i);
          for(int stack=0;stack<stackCount;++stack)
          {                 
              // Tableau stacks 0-6 sit below the top row, and each marker sits one markerHeight
              // above its stack with label stack+1, matching keys '1'-'7'.
              if(stack<7){
               setXY( positions,3*stack,l+ stack *q, i+height+2*markerHeight, qw,-1);
               setXY(slots,4*stack,positions[3*stack+0],(positions[3*stack+1]-markerHeight),stack+1,0);
              }
               else{
                  // Stacks 7 and 8 take columns 0 and 1 of the top row, with labels 8 and 9.
                  if(stack<9){
                        setXY( positions,3*stack,  l+(stack-7)*q, i+markerHeight, 0,-1);
                        setXY(slots,4*stack,positions[3*stack+0],(positions[3*stack+1]-markerHeight),stack+1,0);
                  }else{
                      // Foundations 9-12 take columns 3-6. Only foundation 9 gets a marker, slot 9
                      // with label 0, and it stands for all foundations (cursor index 10 and key
                      // '0').
                      setXY(positions,3*stack,l+ (stack-6)*q, i+markerHeight, 0, -1);
                            if(stack==9)
                        {
                      setXY(slots,4*stack,positions[3*stack+0],(positions[3*stack+1]-markerHeight),0,0);
                      }
                 }
              }
          }
        }else if(gameType==1){
           log("initObjects::Consts.ID_CARD_SUMMIT");
            layout=pyramidsLayout;
        // >> binds after + and -, so s is half the column pitch and every x below is a multiple of
        // s; l centres a span of 12*s plus one card, and top centres a block p high.
        int s=(X-7*width)/8+width>>1,
            l=X-12*s-width>>1,
            p=5*height-6+2+2*markerHeight+3,
            top=Y-p>>1;
            for(int stack=0;stack<stackCount;++stack)
            {
              if(stack<7){
                // Stacks 0-2 step from 3s to 5s and go down one card row each; stacks 3-6 step
                // from 9s to 12s starting three rows higher, so stacks 0 and 3 share the top row.
                setXY( positions,3*stack,l+((stack<3?3:6)+stack)*s, top+((stack<3?0:-3)+stack)*(height-2),s, -1);
                // Markers start in a row under the block at x = 2*stack*s; applyClick moves them
                // as cards leave.
                setXY(slots,4*stack,l+2*stack*s,top+4*(height-2)+4,stack+1,0); 
               }else{
                  // slots[1] is already the marker row's y because stacks 0-6 come first.
                  setXY(positions,3*stack,l+ ((stack==7)?0:2)*s, slots[1]+2*markerHeight+4, 0, -1);
                    if(stack==7)
                    setXY(slots,4*stack,positions[3*stack+0],(positions[3*stack+1]-markerHeight-1),8,0);
                 }
            }
            // positions[22] is stack 7's y, so the score box shares the stock's row at the right
            // edge of the span.
            scoreBox[0]=l+ 12*s+width-56;
            scoreBox[1]=positions[22];
            log("initObjects1::Consts.ID_CARD_SUMMIT");
        }else {
            layout=twentyOneLayout;
            // Columns are one card plus 4 pixels apart, and l puts the fifth column's right edge
            // at l+4q+width = X-8.
            int q=width+4;
            int l= X-5*width-24;
            // Column height of five card heights; with height 22, p=11*10=110.
            int p=height/2*10;
            // eb centres the markers, the columns and the points boxes vertically.
            int eb=(Y-p-2*markerHeight-4)/2;
            scoreBox[0]=l;
            scoreBox[1]=eb+markerHeight+p+4;
            for(int stack=0;stack<stackCount;++stack)
            { 
                  if(stack<5){
                      setXY( positions,3*stack,l+ stack * q,eb+markerHeight, p,-1);
                      // Each column gets a label marker above it (slots 0-4) and a points box
                      // below it (slots 5-9), whose third value is the column total and starts at
                      // 0.
                      setXY( slots,4*stack,l+ stack * q, eb,stack+1,0);
                      setXY( slots,4*(5+stack),l+ stack * q, eb+p+2,0,0);
                  }else{
                      // The deck stack is centred in the margin left of the columns.
                      setXY( positions,15,(l-width)/2, eb+height, 0,-1);}
            }
        }
        // Deals the deck straight through: each stack takes layout[stackCount+s] cards in order,
        // so in game 0 stack 6 gets deck[21..27].
        int dealt=0;
        stacks=new CardStack[stackCount];
        for(int s= 0;s<stackCount;s++)
        {
            stacks[s]=new CardStack(layout[s],this);
            // x, y and extent come from positions, and the mode from the fourth layout block.
            stacks[s].setPosition(positions[3*s+0],positions[3*s+1],positions[3*s+2], layout[3*stackCount+s]);
            for(int i=0;i<layout[stackCount+s];i++)
            {
             stacks[s].push(deck[dealt]);
             ++dealt;}
            stacks[s].fixedCount=layout[2*stackCount+s];
        }
        setSelectedCard();
    }
    /**
     * A fourth value of -1 leaves offset+3 untouched. This lets the helper fill three-entry
     * records (positions, sprites) without spilling into the next record. Slot records pass 0
     * there to clear the selection flag.
     */
    private final void setXY(int[] records,int offset, int x, int y, int w,int flag) {   
             records[offset+0]=x;
             records[offset+1]=y;
             records[offset+2]=w;
             if(flag!=-1)
             records[offset+3]=flag;
    }

    /**
     * Ranks are card%13. If the card at pos has neither rank, nothing changes; otherwise it swaps
     * places with the first later card of another rank, and it stays put if there is none.
     */
    private final void swapAwayFromRank(byte[] deck, int pos, byte notRank1, byte notRank2) {
      if ((deck[pos] % 13 == notRank1) || (deck[pos] % 13 == notRank2)) {
        for (int i = pos + 1; i < deck.length; i++) {
          if ((deck[i] % 13 != notRank1) && (deck[i] % 13 != notRank2)) {
            byte tmp = deck[i];
            deck[i] = deck[pos];
            deck[pos] = tmp;
            return;
          }
        }
      }
    }
        
    /**
     * Loads images 3-20 into the same indices of GameScreen.images; drawSlot alone reloads its
     * strip (16) on demand.
     */
    private final void setImages() {
     for(int i=3;i<21;i++)
            {GameScreen.loadImage(i, i);}
    }
    /**
     * Drops all 25 cached images and asks for a collection; initObjects reloads them afterwards
     * through setImages.
     */
    public static final void clearImageCache() {
      for (int i = 0; i < 25; i++) {
            GameScreen.images[i] = null;
      }
      System.gc();
    }
    /**
     * Accepts null, and requests a redraw either way.
     */
    final void zeroArray(int[]array){
      if(array!=null){
       for (int i = 0; i < array.length; i++) 
            {array[i]=0;}
      }
      GameScreen.needsRedraw=true;
    }
    
     /**
      * Draw order is background, markers, empty foundations, cards, score and then any message
      * box, so the message covers the board; nothing is drawn before initObjects finishes.
      */
     public final void paint(Graphics g){
      if((!initialized))return;
     if(state==2){
      paintAnimation(g);
      return;}
     drawBackground(g,theme) ;
     drawSlots(g);
     drawFreePlaces(g);
     drawCards(g);
     drawScoreBox(g, scoreBox[0], scoreBox[1],score+previousScore);
     drawText(g);
    }
    
    /**
     * In game 2 only the first slotCount/2 markers take the cursor, which leaves points boxes 5-9
     * alone. Game 0 highlights the top of stacks 0-8 only at firstClick; game 2 always highlights
     * the deck top.
     */
    private final void setSelectedCard() { 
            for(int slot=0;slot<(gameType==2?slotCount/2:slotCount);++slot)
            { if(slot==selectedCardIndex-1)slots[4*slot+3]=1;
                else slots[4*slot+3]=0;
            }
            if(gameType==0){
            for(int stack=0;stack<9;stack++)
            { if(stack==firstClick)stacks[stack].highlightTop=true;
              else stacks[stack].highlightTop=false;
            }}else if(gameType==1){
            }else stacks[5].highlightTop=true;
    }
    
     /**
      * Key -1, while soft key 2 has a label, switches to screen state 6 and sets paused so that
      * initObjects later resumes this board. Any other key is only stored, and update applies it
      * on its next tick.
      */
     public final void onKey(int key){
      pendingKey=-1; 
      if(!initialized)return;
      if(key==-1&&getSoftKey(2)!=null){
          paused=true;
          newRecord=false;
          clearImageCache();
          App.stopTrack();
          gameScreen.requestState(6); 
          GameScreen.needsRedraw=true;
          return;
      }
       pendingKey=key;
     }
     
     /**
      * Turns pendingKey into cursor moves and click choices for the current game; update calls
      * applyClick right after, which acts on firstClick and secondClick.
      */
     final void updateKey(){
            if(gameType==0){
                // Key -4 undoes the last move in game 0.
                if( pendingKey==-4){
                    undoMove();}  
                else if((pendingKey==Canvas.DOWN||pendingKey==Canvas.UP)&&!cursorHidden)
                {
                   // Switches rows: for 1-7, (0+1)%2*7+1 = 8, the stock marker; for 8-10,
                   // (1+1)%2*7+1 = 1.
                   selectedCardIndex=(selectedCardIndex/8+1)%2*7+1; 
                   GameScreen.needsRedraw=true;  
                }
                else if(  pendingKey==Canvas.RIGHT&&!cursorHidden){++selectedCardIndex;
                        // Wraps within a row: the tableau row runs 1-7 and the top row runs 8-10.
                        if(selectedCardIndex==8)selectedCardIndex=1;
                        if(selectedCardIndex==11)selectedCardIndex=8;
                        GameScreen.needsRedraw=true;
                }else if( pendingKey==Canvas.LEFT&&!cursorHidden){
                    // Left wraps the same way: 8 becomes 7 and then 10, and 1 becomes 0 and then
                    // 7.
                    --selectedCardIndex;
                    if(selectedCardIndex==7)selectedCardIndex=10;
                    if(selectedCardIndex==0)selectedCardIndex=7;
                    GameScreen.needsRedraw=true;
                }
                
                else if(firstClick==-1){
                // A first Fire picks the source; the foundation marker (10) cannot be a source.
                if( pendingKey==Canvas.FIRE && !cursorHidden && selectedCardIndex!=10) {
                       firstClick=selectedCardIndex-1;
                       GameScreen.needsRedraw=true;
                    } 
                   // Digits '1'-'9' pick stack 0-8 directly and move the cursor onto it.
                   if(  pendingKey>='1'&&  pendingKey<='9')
                   {firstClick=  pendingKey-'1';
                    selectedCardIndex= firstClick+1;
                    GameScreen.needsRedraw=true;
                   }       
                }else if( pendingKey==Canvas.FIRE&&!cursorHidden) {
                  // Fire on the foundation marker asks for a foundation move, coded as secondClick
                  // equal to firstClick.
                  if(selectedCardIndex==10){
                      secondClick=firstClick; 
                      GameScreen.needsRedraw=true;
                  }else if(selectedCardIndex<8||(selectedCardIndex==9&&firstClick==8)){
                      // A tableau marker becomes the target. The waste marker counts only when the
                      // waste is also the source, which applyClick then handles as a foundation
                      // move; any other target cancels the selection.
                      secondClick=selectedCardIndex-1;}
                  else {                  
                      clearSelectedCard();
                  }    
             }    
              else if(  pendingKey=='0'){
                 // '0' means the foundations, as marker label 0 shows.
                 secondClick=firstClick;
             }
             else if(  pendingKey>='1'&&
                          pendingKey<='9'&&
                         pendingKey!='8'){
                 // '8' is excluded, so the stock cannot be a target; '9' gives the waste, stack 8.
                 secondClick=  pendingKey-'1';}
             else {
                 clearSelectedCard();
             }
            }
            else if(gameType==1){
                // Game 1 needs only one click: a digit, or Fire on the cursor, sets firstClick.
                if(  pendingKey>='1'&&  pendingKey<='8'){
                firstClick=  pendingKey-'1';
                }  else if(  pendingKey==Canvas.DOWN||  pendingKey==Canvas.UP){
                   int found;
                   // Toggles between the stock marker and the first playable stack. The stock
                   // marker is reachable only while its label (slots[30]) is not -1.
                   if(selectedCardIndex==8){
                       if((found=findStack(1,7))>=0&&found<7){
                        selectedCardIndex=found+1;
                       }
                   }else{
                       if(slots[30]>=0)selectedCardIndex=8;
                   }
                   GameScreen.needsRedraw=true;
                }else if( pendingKey==Canvas.RIGHT){
                   int found;
                   // Jumps to the next selectable slot to the right, wrapping through 0-7; Left
                   // uses the backward search.
                   if((found=findStack(1,selectedCardIndex-1))>=0&&found<8){
                   selectedCardIndex=found+1;
                   }
                   GameScreen.needsRedraw=true;
                }else if( pendingKey==Canvas.LEFT){
                   int found;
                   if((found=findStack(0,selectedCardIndex-1))>=0&&found<8){
                   selectedCardIndex=found+1;
                   }
                   GameScreen.needsRedraw=true;
                }else if( pendingKey==Canvas.FIRE){
                 firstClick=selectedCardIndex-1;
                } 
            }
            else {
             // The game 2 cursor wraps over markers 1-5; digits '1'-'5' or Fire choose a column.
             if(  pendingKey==Canvas.LEFT)
             {
                --selectedCardIndex;
                if(selectedCardIndex==0)selectedCardIndex=5;
                GameScreen.needsRedraw=true;
             }else if(  pendingKey==Canvas.RIGHT)
             {
                ++selectedCardIndex;
                if(selectedCardIndex==6)selectedCardIndex=1;
                GameScreen.needsRedraw=true;
             }else if(  pendingKey==Canvas.FIRE)
             {
                 firstClick=selectedCardIndex-1;
             }else if(  pendingKey>='1'&&  pendingKey<='5')
             {
                firstClick=  pendingKey-'1';
             }
             else if(pendingKey==-4){
               firstClick=5;  
             } 
            }setSelectedCard();
     }
     
      // next selectable stack after slot from, backwards when direction==0, else forwards
      private final int findStack(int direction,int from) {
           // Tries the seven other slots in turn: backwards from 3 gives 2, 1, 0, 7, 6, 5, 4, and
           // forwards from 7 gives 0 to 6.
           for(int j=1;j<8;j++){
             int slot;
             if(direction==0)
             {slot=(8+from-j)%8;}
             else {slot= (from+j)%8;}
             // A slot qualifies while its marker label is not negative and its stack holds a card
             // above the fixed ones; slot 7 (the stock) needs only its label.
             if(slots[4*slot+2]>=0&&(stacks[slot].size!=stacks[slot].fixedCount||slot==7))return slot;
           }  
           return -1;
      }
     
    /**
     * Searching backwards from slot-1 means moveCursor(firstClick+1) tries the stack just played
     * from first.
     */
    private final void moveCursor(int slot) {
          int found;
          if((found=findStack(0,slot))>=0&&found<8)selectedCardIndex=found+1;
    }
    
    /**
     * Called once per tick. In state 2 a key leaves or calls endLevel; states 1 and 3 only advance
     * animations; in state 0 a key first closes an open message and otherwise gets applied.
     */
    final void update(){if(!initialized)return;
    if(paused)return;
       if(state==2){
          if(pendingKey!=-1){
              // Round 4 means the game is over, so the key returns to screen state 6 instead of
              // dealing again.
              if(round==4){paused=false;
          clearImageCache();
          App.stopTrack();
          gameScreen.requestState(6);
          return;}
          endLevel();return;}
          GameScreen.needsRedraw=true;
          animateCelebration();
          return;
       }
       if(state==1||state==3)
         {
          GameScreen.needsRedraw=true; 
          boolean settled=true;
          // Only the first animating stack advances per tick; afterMove runs once none is
          // animating.
          for(int stack=0;stack<stacks.length;stack++)
            {if(stacks[stack].animating)
             {stacks[stack].tickAnim();
              settled=false; 
              break;
            }
            }
          if(settled)afterMove();
           return;
         }
        if(pendingKey!=-1){
            if(messageType!=-1){closeMessage();}
            else if(state==0){
         updateKey();
         applyClick();}
            pendingKey=-1;
        }
    }
    
    /**
     * Applies the click pair for the current game. Each accepted move ends in finishTurn, and a
     * rejected pair plays track 6 and clears the selection.
     */
    final void applyClick(){
             if(firstClick==-1&&secondClick==-1)return;
             log("firstClick ="+firstClick);
             log("secondClick ="+secondClick);
             byte firstCard=100;
             byte secondCard=100;
             if(firstClick!=-1) firstCard=stacks[firstClick].peek();
             if(secondClick!=-1) secondCard=stacks[secondClick].peek();
             int moved=0;
             if(gameType==0){
                 // A stock click deals up to difficulty cards to the waste, and once the stock is
                 // empty it turns the whole waste back over instead. Neither is recorded for undo,
                 // so the record is cleared.
                 if(firstClick==7){
                     log("firstClick == 7");
                    if(stacks[7].peek()!=100)
                     {
                         // Example: with difficulty 3, 10 stock cards give 3 and 2 stock cards
                         // give 2.
                         CardStack.visibleCount=min(difficulty,stacks[7].size);
                         for(int i=0;i< CardStack.visibleCount;i++)
                          {moveTo(8,7); 
                         }zeroArray(undoRecord);
                         setSoftKey(1,null ,true);
                      finishTurn(8,false);
                      return;}
                     // Recycling moves the waste card by card, which reverses its order into the
                     // stock and makes every card fixed again; moves=1 ends the double scoring in
                     // updateScore.
                     if(stacks[8].peek()!=100){
                      CardStack.visibleCount=0;moves=1;
                      int ss=stacks[8].size;
                      for(int i=0;i<ss;i++)
                        {
                         moveTo( 7,8);
                        }stacks[7].fixedCount=stacks[7].size;
                      zeroArray(undoRecord);
                      setSoftKey(1,null ,true);
                      finishTurn(7,false);
                      return;
                    }
                    clearSelectedCard();
                    return;
                 }
                 if(secondClick==-1)
                 {
                         // moved is set here only to skip the error sound and keep the selection
                         // until the second click.
                         if(firstClick<9&&firstCard!=100)moved=1;
                 }else if(secondClick==firstClick)
                 {log("secondClick == firstClick");
                          // The foundation index is 9 plus the suit. firstCard==top+1 requires the
                          // next rank of the same suit, so an empty foundation (top 100) never
                          // accepts here and aces reach foundations only through moveAceUp.
                          int foundation= 9+firstCard/13;
                          byte top;
                          // Example: firstCard 14 (suit 1, rank 1) goes to foundation 10 only if
                          // that foundation's top is 13, the suit-1 ace.
                          if((top=stacks[foundation].peek())!=100&&firstCard== top+1){moved=1;stacks[firstClick].computeScroll(-1);
                       saveUndo(firstClick,foundation,1);
                       moveTo(foundation,firstClick);
                       finishTurn(foundation,true);}
                 }else if(secondClick!=7&&secondClick!=8){
                   // Between two tableau stacks, a run may move: the scan starts at the top and
                   // goes down through the unfixed cards, and it takes the first card that fits
                   // the target together with every card above it.
                   if(secondClick<7&&firstClick<7){
                           for(int j=stacks[firstClick].size-1;j>=stacks[firstClick].fixedCount;--j){
                             if(canStack(stacks[firstClick].cardAt(j), secondCard)){
                              moved=1;
                              int count=0;
                              stacks[secondClick].markAnimStart();
                              stacks[firstClick].computeScroll(j);
                              // Copies cards j..top to the target bottom first, keeping their
                              // order, and then pops the same count from the source; each pop is
                              // scored with card -1, so the ace doubling never applies here.
                              for(int k=j;k<stacks[firstClick].size;k++){count++;
                               stacks[secondClick].push(stacks[firstClick].cardAt(k));}
                               saveUndo(firstClick,secondClick,count);
                              for(int k=0;k<count;k++){
                               updateScore(firstClick,secondClick,stacks[firstClick].pop(),(byte)-1,false);
                              }finishTurn(secondClick,true);
                          break;}
                          }
                   }else if(canStack(firstCard, secondCard)){
                      // Other legal pairs move a single card, such as waste to tableau.
                      moved=1;
                      stacks[firstClick].computeScroll(-1);
                      stacks[secondClick].markAnimStart();
                      saveUndo(firstClick,secondClick,1);
                      moveTo(secondClick,firstClick);
                      finishTurn(secondClick,true);
                   }
                 }
                if(moved==0){
                App.playTrack(6);
                clearSelectedCard();
             setSelectedCard();return;
                }
         }else if(gameType==1){
             // In game 1 a stock click turns one card onto the waste; when the stock runs out, its
             // marker label becomes -1, which hides it and removes it from findStack.
             if(firstClick==7){
                if(stacks[7].peek()!=100)
               {moveTo( 8,7);if(stacks[7].peek()==100){slots[30]=-1;}
                finishTurn(8,false);
                return;
               }
                clearSelectedCard();return;
             }
             // Any open top that is one rank from the waste top, in either direction and with
             // king-ace wrap, goes to the waste.
             if(!stacks[firstClick].isEmpty()&&canStack(firstCard, stacks[8].peek())){
                 stacks[firstClick].computeScroll(-1);
                 moveTo(8,firstClick);
                 if(stacks[firstClick].size>0){
                  // The marker follows the stack's new top: right by the stack's spacing and up
                  // one card row. An emptied stack loses its marker, and the cursor moves to the
                  // nearest selectable stack.
                  slots[4*firstClick+0]+=stacks[firstClick].spacing;
                  slots[4*firstClick+1]-=height-2;}else{
                      moveCursor(firstClick+1);
                      slots[4*firstClick+2]=-1;  
                  } 
                // s counts the cards this stack has lost. Example: stack 0 (4 cards, 3 fixed)
                // loses one while stack 1 has lost none; 1>0, so stack 0 gets fixedCount 3 and its
                // top is blocked. When stack 1 then loses one, stack 1 is blocked the same way,
                // and stack 0 (lost 1, which is at least 1) gets fixedCount 2, which frees its
                // top.
                int s=stacks[firstClick].capacity-stacks[firstClick].size;
                 if((firstClick<6)&&(s>stacks[firstClick+1].capacity-stacks[firstClick+1].size))
                 {
                  stacks[firstClick].fixedCount=stacks[firstClick].size;
                 }
                  if((firstClick>0)&&(s>=stacks[firstClick-1].capacity-stacks[firstClick-1].size)&&stacks[firstClick-1].fixedCount>0)
                  {
                  stacks[firstClick-1].fixedCount=stacks[firstClick-1].size-1;
                 }
                 if(stacks[firstClick].size==stacks[firstClick].fixedCount){
                  moveCursor(firstClick+1);
                 }
                 finishTurn(8,true);
                 return;
             }
             App.playTrack(6);
             clearSelectedCard();return;
       }
       else {
             // Game 2 discards the deck top at most three times per round, and the third discard
             // removes the soft key label.
             if(firstClick==5&&moves<3){++moves;stacks[5].pop();
              if(moves==3){
               setSoftKey(1,null,true);
              }
              finishTurn(5,false);
              return;}
             if(firstClick>=0&&firstClick<5){
             stacks[5].computeScroll(-1);
             stacks[firstClick].markAnimStart();
              // The column total is counted with the deck top before the card moves and is stored
              // in points box 5+column; isBust later reports totals above 21.
              slots[4*(5+firstClick)+2]=countPoints(firstClick,getScoreForCard(stacks[5].peek()) );
              moveTo(firstClick,5);
              finishTurn(firstClick,true);
              return;
              } 
              App.playTrack(6);
                clearSelectedCard();
       }
    }

    // cards are numbered suit*13+rank, 100 means no card
    final boolean canStack(byte card,byte target){               
            // Game 0: an empty target takes only rank 12, and suit sums 1 (0+1) and 5 (2+3) are
            // refused like equal suits. The target must be exactly one rank higher: card=17 (suit
            // 1, rank 4) on target=31 (suit 2, rank 5) gives suitSum=3, i=1, true. Games 1 and 2
            // accept ranks one apart either way, with 0 and 12 adjacent (i=±12).
            int i=(target%13)-(card%13);
            if(gameType==0){
            if(target==100){
               if(card%13==12) return true; 
               return false;
            }
            if((card/13)==(target/13))return false;
          int suitSum;
            if((suitSum=card/13+target/13)!=1&&suitSum!=5&&(i==1))return true;
            }else 
            {if(card==100)return false;
            if((i==1)||(i==-1)||(i==12)||(i==-12)) return true;
            }
            return false;
    }
     
    /**
     * Game 0 always reports a move. Game 1 has one while the stock holds cards or an open top fits
     * the waste; game 2 has one while discards remain or a column would stay at or under 21 with
     * the deck top.
     */
    final boolean hasMoves(){
        if(gameType==0) return true;
        if(gameType==1){
            if(stacks[7].peek()!=100)return true;
            byte r=stacks[8].peek();
            for(int stack=0;stack<7;stack++)
             {if(stacks[stack].fixedCount<stacks[stack].size&&canStack(stacks[stack].peek(),r))return true;}
        }else{
            if(moves<3)return true;
            for(int column=0;column<5;column++)
              {if(countPoints(column,getScoreForCard(stacks[5].peek()))<=21)return true;}
        }
          return false;
    }
   
    /**
     * Game 0 is won when every foundation shows rank 12 (an empty one peeks 100, which is rank 9,
     * so it fails); game 1 when stacks 0-6 are empty; game 2 when all five totals are exactly 21.
     */
    final boolean isComplete(){
      if(gameType==0){
      for(int i=9;i<13;i++)
                {if(stacks[i].peek()%13!=12)return false; 
                }
      }else 
          if(gameType==1){
           for(int i=0;i<7;i++)
                {if(stacks[i].peek()!=100)return false;                
                }
          }else{
           for(int column=0;column<5;column++){
           if(slots[4*(5+column)+2]!=21)return false;}
          }return true;
    }
    
    /**
     * In game 2, a single column over 21 is enough for a bust.
     */
    private final boolean isBust(){
     if(gameType==2){
         for(int column=0;column<5;column++)
          {if(slots[4*(5+column)+2]>21)return true;}
     }       
       return false;
    }
    
/**
 * With finalBonus set, adds the end-of-round bonus and returns; otherwise scores a single card
 * move, where card is the moved card or -1.
 */
private final void updateScore(int from, int to, boolean released, byte card, boolean finalBonus) {
        int points=0;
        if(finalBonus){
            if(gameType==0){
                score+=1000;
            }else if(gameType==2)
            {
           // Game 2 bonus on the total: 96 gives 10, 97-100 give 25-100, 101-104 give 200-500 (103
           // gives 400), and 105 gives 1000.
           if(score==96)points=10;
           if(score>96&&score<101)
           points=(score-96)*25;
           if(score>100&&score<105)
           points=(score-99)*100;
           if(score==105)points=1000;
           score+=points;
            }else{
            // Game 1 bonus is 10 per card still in the stock.
            score+=10*stacks[7].size;
            }
          log("updateScore::finalBonus"+score);
        return;
        }
        
            if(gameType==0){
               // Game 0 pays 25 for waste to foundation, 10 for tableau to foundation and 20 for
               // waste to tableau. It doubles for an ace and doubles again before the first
               // recycle, so an ace from the waste before any recycle scores 25*2*2=100.
               if(from==8&&to>8)points+=25;
               else if(from<7&&to>8)points+=10;
               else if(from==8&&to<7)points+=20;
               if(card%13==0)points*=2;
               if(moves==0)points*=2;
               // Adds 20 more when pop on a tableau source returned true.
               if(released&&from<7)points+=20;
            }
            else 
                if(gameType==1){
                // In game 1 a stock card resets the run; each play scores 5 times its place in the
                // run (5, 10, 15...), plus 500 for emptying stack 0 or 1000 for emptying stack 3.
                if(from==7)moves=0;
                else{ ++moves;points=5*moves;
                if(from==0&&stacks[0].size==0)points+=500;
                if(from==3&&stacks[3].size==0)points+=1000;}
            }else{
                // Game 2 rebuilds the score as the sum of column totals under 22, so a bust column
                // adds nothing.
                score=0;
                for(int column=0;column<5;column++)
                {
                  if(slots[4*(5+column)+2]<22)
                   score+= slots[4*(5+column)+2];
                }
            }
           score+=points;
    }
    /**
     * Reverts the recorded move once and then clears the record. A single card goes back through
     * moveTo; a run is copied back in order and popped. Score and the source's fixedCount are
     * restored last, which overrides anything moveTo scored.
     */
    final void undoMove(){
     if(undoRecord[0]!=0){
      if(undoRecord[3]==1)moveTo(undoRecord[1],undoRecord[2]);
      else{ int stackSize=stacks[undoRecord[2]].size;
           for(int p=stackSize-undoRecord[3];p< stackSize;p++)
           stacks[undoRecord[1]].push(stacks[undoRecord[2]].cardAt(p)); 
           for(int p=0;p<undoRecord[3];p++)stacks[undoRecord[2]].pop();     
          }
          score=undoRecord[5];
          stacks[undoRecord[1]].fixedCount=undoRecord[4]; 
          zeroArray(undoRecord);
          clearSelectedCard();
          setSoftKey(1,null,true);
      }
    }
    /**
     * Must run before the move, so the stored fixedCount and score are the values from before it.
     */
    final void saveUndo(int from,int to,int count){
       undoRecord[0]=1;
       undoRecord[1]=from;
       undoRecord[2]=to;
       undoRecord[4]=stacks[from].fixedCount;
       undoRecord[3]=count;
       undoRecord[5]=score;
    }
    
    /**
     * Moves the top card of from onto to and scores it; an empty source is ignored. Destinations
     * above 8, the foundations, also play track 5.
     */
    final void moveTo(int to,int from){
                if(to>8) App.playTrack(5);
                byte card;
                 if((card=stacks[from].peek())==100) return;
                // Taking from the waste lowers visibleCount while it is above 1.
                if(from==8&&CardStack.visibleCount>1)CardStack.visibleCount--;
                stacks[to].push(card);
                updateScore(from,to,stacks[from].pop(),stacks[to].peek(),false);
            }
    
    final void clearSelectedCard() {
        firstClick=-1;
        secondClick=-1; 
        if(cursorHidden)
        {selectedCardIndex=0;
        }GameScreen.needsRedraw=true;
    }
    
     /**
      * Card value in game 2: rank+1 capped at 10, so rank 0 counts 1 and ranks 9-12 count 10.
      */
     final int getScoreForCard(byte card){
        int value=(card%13)+1;
        if(value>10)value=10;
        return value;
    }
    
    /**
     * Totals the column plus an added card value, and one ace counts 11 when the total stays under
     * 22. Ace and 9 give 10+10=20; ace, 5 and 6 stay at 12.
     */
    final int countPoints(int stack,int added){
        int aces=0;
        int total=0;
        for(int i=0;i<stacks[stack].size;i++)
        {
         int value;
         if((value=getScoreForCard(stacks[stack].cardAt(i)))==1)aces++;
         total+=value;
        } 
         if(added==1)aces++;
         total+=added;
         if((aces>0)&&total<12)total+=10;
         return total;
    }
    
    // moves an uncovered ace to its foundation
    final void moveAceUp(){
      // Moves one uncovered ace (never from the stock) and returns. afterMove calls moveAceUp again
      // after the animation, so several aces go up in turn. Undo is dropped because this move is
      // automatic.
      if(gameType==0)
      for(int s=0;s<9;s++)
      {
           // Stacks 0-8 are scanned except 7, so only tableau and waste tops move; an empty stack
           // peeks 100, which is rank 9, and is skipped.
           byte card=(byte) (stacks[s].peek()%13);
           if(s!=7&&card==0)
            {int stackNumber=9+stacks[s].peek()/13;
            stacks[s].computeScroll(-1);
            moveTo(stackNumber,s);
            finishTurn(stackNumber,true);
            zeroArray(undoRecord);
            setSoftKey(1,null,true);
            return;}
      }
    }
    
    private final void finishTurn(int c, boolean flag) {
        // state 1 blocks input until update finds no animating stack and calls afterMove.
        stacks[c].startAnimation(flag);
        clearSelectedCard();
        setSelectedCard();
        state=1;
    }
   
   /**
    * Runs once no stack animates. state is set to 0 before moveAceUp, so a further ace move can
    * raise it to 1 again and postpone the checks below.
    */
   final void afterMove(){
       // moveAceUp may start a move and set state back to 1; the win and dead-end checks run only
       // when it did not.
       boolean done=isComplete();
       // During the automatic finish, the next card moves until the round is complete.
       if(state==3&&!done)
       {
           autoMoveToFoundation();
           return;
       }state=0;
        moveAceUp(); 
       if(gameType==0&&!done)
        setSoftKey(1,undoRecord[0]!=0?GameStrings.buttonLabels[8]:null,true);
       if(state==0){
             // A finished round sets roundWon and bonusLevel, adds the final bonus and opens the
             // celebration through endLevel.
             if(done){
          roundWon=true;
          updateScore(0,0,false,(byte)100,true);
           bonusLevel=true;
          endLevel();
          return;
        }
        // A dead end shows message 1, after game 2 adds its final bonus; a bust shows message 2
        // and replaces message 1 if both hold. Closing either one ends the round.
        if(!hasMoves()){
          if(gameType==2){
           if(score>103) bonusLevel=true;
           updateScore(0,0,false,(byte)100,true);
          }
          showBalloon(1);
        }if(isBust()){
          showBalloon(2);
        }}
        // Once canFinish holds, undo is dropped, and state 3 makes update call
        // autoMoveToFoundation after each animation until isComplete.
        if(canFinish())
           {
             setSoftKey(1,null,true);
             zeroArray(undoRecord);
             state=3;
             autoMoveToFoundation();
        }
    }
     
    /**
     * Without a win, picks the next round: game 0 goes from 0 to 3 only with bonusLevel; game 1
     * goes 0, 1, then 3 with bonusLevel; game 2 goes 0, 1, 2, then 3 with bonusLevel. Otherwise
     * the next round is 4, which ends with the score screen. After a win the celebration comes
     * first, and the key that leaves it calls this again.
     */
    final void endLevel()
         {   int nextRound=4;
             if(roundWon){              
              roundWon=false;
              startEndScreen(true);
              return;
             }
            if(round==0){
               if(gameType==0){
                   if(bonusLevel)nextRound=3;
               }else{
                nextRound=1;
               }
            }else if(round==1){
               if(gameType==1){
                   if(bonusLevel)nextRound=3;
               }else{
                nextRound=2;
               }
            }else if(round==2){
                 if(bonusLevel)nextRound=3;
             }else { nextRound=4;}
               
             round=nextRound;
            if(round==4){
               startEndScreen(false);
               return;
            }
            initObjects(gameType,round);
         }
    
    /**
     * Closes a round from the pause path: clears the message, gives game 2 its above-103 bonus
     * flag and final bonus, and then advances.
     */
    private final void endRound() {
              log("endRound");
              showBalloon(-1);
              if(gameType==2){
                   if(score>103) bonusLevel=true;
                   updateScore(0,0,false,(byte)100,true);
               } 
             endLevel();
     }
    
    /**
     * Enters state 2 with both soft keys removed. A celebration picks one of three sprite
     * animations; otherwise the total goes to the ranking and animationType 5 shows the score.
     */
    private final void startEndScreen(boolean celebration) {  
        timer=0;
        pendingKey=-1;
        sprites=null;
        state=2;
        animationType=0;
        setSoftKey(2 ,null,true);
        setSoftKey(1,null,true);
        if(celebration)
        {
        animationType=randomBetween(0,3);
        App.playTrack(2);
        animFrame=0;
        int spriteCount;
        switch(animationType){
               case 0 :{
                       // Sprite pools scale with the screen: Y=208 gives 2*(208/23)+4=22 sprites,
                       // and setXY with -1 marks each one idle.
                       spriteCount=2*(Y/23)+4;
                       sprites=new int[spriteCount*3];
                       for(int sprite=0;sprite<spriteCount;sprite++){
                          setXY( sprites,3*sprite,-1,-21,-21,-1);//image frame, x, y
                       }
                       break;
                   }
               case 1 :{
                       spriteCount=2*(X/23)+4;
                       sprites=new int[spriteCount*3];
                       for(int sprite=0;sprite<spriteCount;sprite++){setXY( sprites,3*sprite,-1, -21,-21,-1);//image frame, x, y
                       }
                       break;
                   } 
               case 2:{ spriteCount=X/10;
                       sprites=new int[spriteCount*3];
                       for(int sprite=0;sprite<spriteCount;sprite++){
                       setXY( sprites,3*sprite,-1,-21,-21,-1);//image frame, x, y
                       }
                       break;} 
               default:
                       break;
                        }
        return;
        }
        if(app.updateRanking(score+previousScore,gameType))newRecord=true;
        animationType=5;
    }
    
    /**
     * Returns a value in [i, j): for 0 and 52 the remainder lies in -51..51, and its absolute
     * value in 0..51.
     */
    final int randomBetween(int i,int j) {
        return i+Math.abs(random.nextInt()%(j-i));
    }
   
     /**
      * Works only on ticks where timer is 0. Each call starts at most one idle sprite, placing it
      * by sprite parity, and retires sprites that have left the screen.
      */
     private final void animateCelebration() {
        if(animationType!=5&&sprites!=null){
            if( timer!=0)return;
            boolean spawned=false;
            switch(animationType){
               case 0 :{
                  for(int sprite=0;sprite<sprites.length/3;sprite++)
                  {
                   if(sprites[3*sprite+0]<0){
                    if(!spawned)
                    {
                    spawned=true;
                    // Frame 0-3 of the sprite strip; x falls in the left half for even sprites and
                    // the right half for odd ones.
                    sprites[3*sprite+0]=randomBetween(0,4);
                    if(sprite%2==0)sprites[3*sprite+1]=randomBetween(0,X/2-22);
                    else sprites[3*sprite+1]=randomBetween(X/2,X-22);
                    sprites[3*sprite+2]=-22;}
                    continue;
                   }
                   sprites[3*sprite+2]+=11;
                      if(sprites[3*sprite+2]>Y){
                       sprites[3*sprite+0]=-1;
                      }
                  }
                  break;
                   }
               case 1 :{
                   for(int sprite=0;sprite<sprites.length/3;sprite++){
                   if(sprites[3*sprite+0]<0){
                    if(!spawned){
                     spawned=true;
                     sprites[3*sprite+0]=randomBetween(0,4);
                      sprites[3*sprite+1]=-22;
                       if(sprite%2==0)sprites[3*sprite+2]=randomBetween(0,Y/2-22);
                       else sprites[3*sprite+2]=randomBetween(Y/2,Y-22);
                       }
                       continue;
                   }
                   sprites[3*sprite+1]+=11;
                   // Vertical jitter is -5 or 5, since 22/4 truncates. The product test keeps a
                   // sprite on its side of the middle row: the step is added when y would stay on
                   // the same side and subtracted otherwise.
                   int y=(2*randomBetween(0, 2)-1)*22/4;
                   if((Y/2-sprites[3*sprite+2])
                      *(Y/2-sprites[3*sprite+2]-y)>0)sprites[3*sprite+2]+=y;
                   else sprites[3*sprite+2]-=y;
                   if(sprites[3*sprite+1]>X){
                       sprites[3*sprite+0]=-1;
                      }
                   }
                  break;
                    } 
               // animFrame cycles 0-5 and drives the centred image in paintAnimation; new sprites
               // appear only on frames 0 and 3, in the outer thirds, and fall 8 pixels per tick.
               case 2:{  animFrame=(animFrame+1)%6;
                   for(int sprite=0;sprite<sprites.length/3;sprite++){
                    if(sprites[3*sprite+0]<0){
                    if(!spawned&&animFrame%3==0){
                    spawned=true;
                    sprites[3*sprite+2]=-8;
                    sprites[3*sprite+0]=0;
                    if(sprite%2==0)sprites[3*sprite+1]=randomBetween(0,X/3-8);
                    else sprites[3*sprite+1]=randomBetween(2*X/3,X-8);}
                    continue;
                   }
                   sprites[3*sprite+2]+=8;
                   if(sprites[3*sprite+2]>Y){
                    sprites[3*sprite+0]=-1;
                   }
                   }
                   break;
                   } 
               default :
                   break;
            } 
        }
     }
    
    /**
     * The type is saved first because showBalloon(-1) resets messageType. Messages 1 and 2 (dead
     * end, bust) end the round; messages 3-6 (round start) trigger moveAceUp.
     */
    final void closeMessage() {
        final int type=messageType;
        showBalloon(-1);
            switch(type){
                case 1:
                case 2:
                   roundWon=false;
                   endLevel();
                   break;
                case 3:
                case 4:
                case 5:
                case 6:
                    moveAceUp();
                    return;
                default:
                    break;
            }
    }
     
    /**
     * Themes 4 and 5 share background image 7; other themes use image 3+theme.
     */
    public final void drawBackground(Graphics g,int theme) {
         int image;
         if (theme!=4&&theme!=5)image=3+theme;
         else image=7;
         GameScreen.tileImage(g, image);
    }

    /**
     * Frame image 19 is clipped to 56x10, with a five-digit number inside.
     */
    private final void drawScoreBox(Graphics g, int x, int y, int value) {
      g.setClip(x, y, 56, 10);
      GameScreen.drawImage(g,x,y, 19,false,false);
      drawNumber(g, x+10, y+1, value, 5);
    }

    private final void drawPointsBox(Graphics g, int x, int y, int points) {
      g.setClip(x, y, 15, 10);
      // Image 20 holds two 15-pixel frames, and a total of exactly 21 shows the second.
      GameScreen.drawImage(g,x-15*(points==21?1:0),y, 20,false,false);
      drawNumber(g, x+2, y+1, points, 2);
    }

     /**
      * Draws digits right to left at a 6-pixel pitch from strip 18 of 5-pixel glyphs; shifting by
      * 5*digit under a 5x8 clip shows one glyph. 42 with 5 digits prints 00042.
      */
     private final void drawNumber(Graphics g, int x, int y, int value, int digits) {
             int digit=value%10;
             for(int i=0;i<digits;i++){
              int offset=(digits-1-i)*6;
              g.setClip(x+offset, y, 5, 8);
              GameScreen.drawImage(g,x+offset-5*digit,y,18,false,false);
              digit=(value/=10)%10;
             }
    }

    /**
     * In game 2, slots 5-9 are points boxes and all other slots are label markers.
     */
    private final void drawSlots(Graphics g) {
        for (int q = 0; q < slotCount; q++)
        {if(gameType==2&&q>=5)
        { drawPointsBox(g, slots[4*q+0],slots[4*q+1],slots[4*q+2]);}
         else drawSlot(g, slots[4*q+0],slots[4*q+1],slots[4*q+2],slots[4*q+3]!=0);}   
    } 
   
    private final void drawSlot(Graphics g, int x, int y, int label, boolean selected) {
        if (label < 0 || label > 9) {
          return;
        }
        // Strip 16 has 14-pixel frames: labels 0-9 selected come first, then the same labels
        // unselected at 10-19.
        label += selected ? 0 : 10;
        if (GameScreen.images[16] == null) {
          GameScreen.loadImage(16, 16);
        }
        if (GameScreen.images[16] != null) {
          g.setClip(x, y, 14, 10);
          g.drawImage(GameScreen.images[16], x - 14 * label, y,  anchor);
        }
    }

    private final void drawFreePlaces(Graphics g) {
        if(gameType==0){
        for (int q = 9; q < 13; q++)
         {if (stacks[q].size == 0)
            {g.setClip(stacks[q].x, stacks[q].y, width, height);
            // An empty foundation shows frame theme of image 21.
            GameScreen.drawImage(g,stacks[q].x-width*theme,stacks[q].y, 21,false,false);}
         }}
    }

    /**
     * Cards are clipped frames of strip 14: 101 draws the back for the theme, and other cards draw
     * face frame 4+suit (8+suit when highlighted) and then a 6x6 rank glyph from strip 15.
     */
    public final void drawCard(Graphics g, int x, int y, byte card, boolean highlighted) {
        if (card == 100) {
          return;
        }
        g.setClip(x, y, width, height);
        if (card == 101) {
          GameScreen.drawImage(g,x-width*theme,y,14,false,false);
          return;
        }
        int type;
        if (highlighted) {
          type = 8 + card / 13;
        }
        else {
          type = 4 + card / 13;
        }
        GameScreen.drawImage(g,x-width*type,y,14,false,false);
        g.setClip(x+1, y+2, 6, 6);
        // Suits 0-1 use glyphs 0-12 and suits 2-3 use glyphs 13-25; card 30 (suit 2, rank 4) picks
        // 13+4=17.
        GameScreen.drawImage(g,x+1-6*(card/26*13+card%13),y+2,15,false,false);
    }

    /**
     * The animating stack is drawn after all others so that it appears on top; if several animate,
     * only the last one found gets that place.
     */
    private final void drawCards(Graphics g) {
        int q = -1;
        for (int i = 0; i < stackCount; i++) {
            if (stacks != null) {
              if (!stacks[i].animating) {
                stacks[i].draw(g);
              }else  q = i;
            }
        }
        if (q >= 0 && stacks != null) {
              stacks[q].draw(g);
        }
    }

    private final void paintAnimation(Graphics g) {
     // timer cycles 1, 2, 0, so drawing and animateCelebration advance on every third call.
     if(timer!=0){timer++;if(timer==3){timer=0;}return;}timer++;
     // End screens always use the theme 5 background.
     drawBackground( g,5);
     // Score screen: the header and the total are centred on two lines.
     if(animationType==5){
        MenuScreen.setColor(g, color[0]);
        String m1 =GameStrings.scoreHeaders[newRecord?1:0];
        String m0 = "" + (score+previousScore);
        g.drawString(m1,(X-font.stringWidth(m1))/2, (Y - font.getHeight()) / 2, anchor);
        g.drawString(m0,(X-font.stringWidth(m0))/2, ((Y-font.getHeight())/2)+font.getHeight(), anchor);
        return;
      }
     if(sprites!=null)
      {for(int sprite=0;sprite<sprites.length/3;sprite++){
        if(sprites[3*sprite+0]<0)continue;
        if(animationType!=2){
          // Strip 17 is split into 4 frames across, and the sprite's frame picks one of them.
          int w=GameScreen.imageSize(17, true,4);
          int h=GameScreen.imageSize(17, false,1);
          g.setClip(sprites[3*sprite+1], sprites[3*sprite+2], w, h);
          GameScreen.drawImage(g,sprites[3*sprite+1]-w*sprites[3*sprite+0], sprites[3*sprite+2], 17,false,false);
          }else{GameScreen.drawImage(g, sprites[3*sprite+1], sprites[3*sprite+2], 23,false,false);}
      }
      } 
      // Animation type 2 also draws frame animFrame of the 6-frame image 22 centred over the
      // falling image-23 sprites.
      if(animationType==2){int w=GameScreen.imageSize(22, true,6);int h=GameScreen.imageSize(22, false,1);int x=(X-w)/2;int y=(Y-h)/2;g.setClip(x, y, w, h);GameScreen.drawImage(g,x-w*animFrame,y,22,false,false);}
    }

   final int min(int x,int x0){ 
        return x<x0?x:x0;
   }

   /**
    * -1 closes the message; other types wrap statusMessages[type] to two thirds of the screen
    * width. The pending key is cleared as well.
    */
   private final void showBalloon(int type) {
       log("setMessage::type="+type);
       GameScreen.clearArray(textLines);
       messageType=type;
            if(messageType==-1){
             messageText = null;
            }else {
             messageText = GameStrings.statusMessages[messageType];
             textLines = MenuScreen.wrapText(messageText, font, X*2/3);
              if (textLines != null) { 
                  log(textLines[0]);
              }
            }
            GameScreen.needsRedraw = true;
            pendingKey = -1;
   }

   /**
    * The box is sized to the wrapped lines and centred: the fill is theme color 1 of seven, the
    * outer border color 3, the inner border color 2, and the text color 0, with lines centred one
    * font height apart.
    */
   final void drawText(Graphics g){
       if(messageType!=-1&&textLines!=null){
        int length;
        if((length=textLines.length)>0){
         g.setFont(font);
         int boxW=6+X*2/3;
         int boxH=6+length*font.getHeight();
         int boxX=X-boxW>>1;
         int boxY=Y-boxH>>1;
         g.setClip(boxX,boxY,boxW+1,boxH+1);
         MenuScreen.setColor(g,color[7*theme+1]);
         g.fillRect(boxX,boxY,boxW,boxH);
         MenuScreen.setColor(g,color[7*theme+3]);
         g.drawRect(boxX,boxY,boxW,boxH);
         MenuScreen.setColor(g,color[7*theme+2]);
         g.drawRect(boxX+1,boxY+1,boxW-2,boxH-2);
         MenuScreen.setColor(g,color[7*theme+0]);
         for(int i=0;i<length;i++)g.drawString(textLines[i],boxX+(boxW-font.stringWidth(textLines[i])>>1),boxY+3+font.getHeight()*i,anchor);
        }
       }
   }

   // true when all hidden cards are open and the stock and waste are empty
   private final boolean canFinish(){
      if(gameType==0){
          for(int i=0;i<7;i++){
              if(stacks[i].fixedCount>0)return false;
          }
          if(stacks[7].size<=0&&stacks[8].size<=0){
              for(int i=9;i<13;i++){
                  if(stacks[i].size==0)return false;
              }
              return true;
          }
          return false;
      }
      return false;
   }

    /**
     * Automatically moves the next fitting tableau card onto a foundation.
     */
  final void autoMoveToFoundation(){
      // Waits while a foundation still animates, then moves the first tableau top that is one
      // above a foundation top; the next card follows on a later afterMove call.
      for (int i = 9; i < 13; i++) {
        if (stacks[i].animating) {
          return;
        }
      }
      for (int s = 0; s < 7; s++) {
        byte peek;
        if ((peek = stacks[s].peek()) != 100)
        {
          for (int foundation = 9; foundation < 13; foundation++) {
            // An empty foundation peeks 100, and 101 matches no card, so aces arrive only through
            // moveAceUp.
            if (peek == stacks[foundation].peek() + 1) {
              stacks[s].computeScroll(-1);
              moveTo(foundation, s);              
              zeroArray(undoRecord);
              // The animation is started directly, not through finishTurn, so state stays 3.
              stacks[foundation].startAnimation(true);
              clearSelectedCard();
              setSelectedCard();
              return;
            }
          }
        }
      }
  }

   /**
    * Writes debug text to standard output.
    */
   public static final void log(String s1) {
       System.out.println(s1);
   }
}
