/*
 * Runs the bowling MIDlet's screen flow. On the first startApp it builds the game canvas, the
 * score canvas and the help, about, results and history forms, makes this object their command
 * listener, and passes a freshly built menu list to a SplashScreen. commandAction then routes
 * commands: Menu rebuilds the list for the current state, Back returns to the menu or the game, OK
 * resets the game and refills the history form, and a list selection is looked up in actionTable
 * to switch screens or drive the canvas. menuIndex is the shared state that picks both the label
 * row and the action row. firstRun records whether a game has been started or continued. Most
 * branches act only while the static BowlingCanvas.dispatchMode is 0.
 */
package org.zalrelin.midp.bowling;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Bowling extends MIDlet implements CommandListener
{

   // **********************************************************
   // **********************************************************
   //  Displayables

   private Display display = null;
   /**
    * Set by pauseApp and shown again by startApp on reactivation; it stays null until the first
    * pause.
    */
   private Displayable previous = null;

   // **********************************************************
   // **********************************************************
   //  Flags

   private boolean firstInit = true; // first call of startApp

   // **********************************************************
   // **********************************************************
   //  Commands and decoder
   private static final String EXIT_LABEL= "";
   private static final String MENU_LABEL= "";
   private static final String BACK_LABEL = "";

   /**
    * Labels come from decodeString when the object is constructed. commandAction matches exit by
    * command type, not by identity, so any EXIT-typed command reaching the listener closes the
    * MIDlet.
    */
   private Command exitCommand = new Command(decodeString(EXIT_LABEL), Command.EXIT, 1);
   private Command menuCommand = new Command(decodeString(MENU_LABEL), Command.SCREEN, 1);
   private Command backCommand = new Command(decodeString(BACK_LABEL), Command.BACK, 2);
   /**
    * Added only to historyForm; its handler resets the game and refills the history form.
    */
   private Command okCommand = new Command(decodeString(""), Command.OK, 2);
   // **********************************************************
   // **********************************************************
   //  Forms

   private Form historyForm = new Form(decodeString(""));


   // **********************************************************
   // **********************************************************
   //  Screens

   private BowlingCanvas gameScreen = null;
   private Form aboutForm = new Form(decodeString(""));
   private Form helpForm = new Form(decodeString(""));
   private Form resultsForm = new Form(decodeString(""));

   // **********************************************************
   // **********************************************************
   //  Canvas variables
   private ScoreCanvas scoreScreen;

   /**
    * gameOver is written once in startApp. firstRun is true from construction until NEW_GAME or
    * CONTINUE is selected.
    */
   private boolean gameOver,
   firstRun;
   /**
    * Rows of actionTable and rowLabels; menuIndex selects one, and buildMenu and the SELECT
    * handler both read it, so the labels shown and the actions looked up come from the same row.
    */
   private static final int ROW_GAME_OVER= 0;
   private static final int ROW_START= 1;
   private static final int ROW_GAME=2;
   private static final int ROW_PAUSED=3;
   private int menuIndex = ROW_START;

   /**
    * Codes stored in actionTable and switched on in commandAction; they only need to be distinct.
    */
   private static final int ACTION_NEW_GAME= 0;
   private static final int ACTION_CONTINUE= 1;
   private static final int ACTION_PAUSE= 2;
   private static final int ACTION_RESUME= 3;
   private static final int ACTION_HELP= 4;
   private static final int ACTION_ABOUT= 5;
   private static final int ACTION_HISTORY= 6;
   private static final int ACTION_SCORE_CARD= 7;
   private static final int ACTION_EXIT= 8;
   private static final int ACTION_RESULTS= 9;

   /**
    * Replaced by a new List on every buildMenu call; its selected index is a position within
    * actionTable[menuIndex].
    */
   private List menuList;
   // **********************************************************
   //Variables for Menus

   private int[][] actionTable= {
           {ACTION_NEW_GAME, ACTION_SCORE_CARD, ACTION_HISTORY, ACTION_HELP, ACTION_ABOUT, ACTION_EXIT},
           {ACTION_CONTINUE, ACTION_NEW_GAME, ACTION_HELP, ACTION_ABOUT, ACTION_EXIT},
           {ACTION_PAUSE, ACTION_NEW_GAME, ACTION_SCORE_CARD, ACTION_HISTORY, ACTION_RESULTS, ACTION_HELP, ACTION_ABOUT, ACTION_EXIT},
           {ACTION_RESUME, ACTION_NEW_GAME, ACTION_SCORE_CARD, ACTION_HISTORY, ACTION_RESULTS, ACTION_HELP, ACTION_ABOUT, ACTION_EXIT}
   };

   /**
    * Each row must match the length of its actionTable row (6, 5, 8, 8), because a position picked
    * from rowLabels[menuIndex] indexes actionTable[menuIndex].
    */
   private String[][] rowLabels= {
           {decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString("")},
           {decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString("")},
           {decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString("")},
           {decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString("")}
   };


   // **********************************************************
   // **********************************************************
   //  Constructor
   public Bowling()
   {
      super();
      firstRun = true;
      // A nonzero SplashScreen.launches raises dispatchMode by one; with any nonzero value
      // commandAction ignores every command and buildMenu always adds Exit.
      if(SplashScreen.launches != 0)
      {
         BowlingCanvas.dispatchMode += 1;
      }
   }

   /**
    * MIDlet entry point, called after object is constructed.
    *
    * @see javax.microedition.midlet.MIDlet#startApp()
    */
   public void startApp()
   {
      // Read once into a local so every check in this call sees the same value.
      int dispatchMode = BowlingCanvas.dispatchMode;
      // Get the Display object
      display = Display.getDisplay(this);

      //If first initialization, create all screens and setup commands.
      if(dispatchMode==0)
      {
         // firstInit keeps a later startApp, after a pause, from rebuilding the screens and
         // commands.
         if(firstInit)
         {
            firstInit = false;
            // First time here so create everything.
            gameScreen = new BowlingCanvas(display);
            // ScoreCanvas is given the game canvas, so it has to be created after it.
            scoreScreen = new ScoreCanvas(gameScreen, display);
            // The addCommand() method in a Displayable object adds a
            // command to the standard array of commands maintained
            // for the UI.
            gameScreen.addCommand(menuCommand);

            // exit command on the game screen
            gameScreen.addCommand(exitCommand);

            // Setup listeners
            gameScreen.setCommandListener(this);
            gameScreen.advance();
            scoreScreen.addCommand(backCommand);
            scoreScreen.setCommandListener(this);
            historyForm.addCommand(okCommand);
            historyForm.addCommand(backCommand);
            historyForm.setCommandListener(this);
            aboutForm.append(decodeString(""));
            aboutForm.addCommand(backCommand);
            aboutForm.setCommandListener(this);
            helpForm.append(decodeString(""));
            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(this);
            resultsForm.append(decodeString(""));
            resultsForm.addCommand(backCommand);
            resultsForm.setCommandListener(this);
            gameOver = gameScreen.isGameOver();

            // choose the menu row and display splash screen
            if(dispatchMode==0) {
               // A finished game opens on the game-over row (no continue entry); otherwise on the
               // start row, whose first entry is ACTION_CONTINUE.
               if(gameOver)
               {
                  menuIndex = ROW_GAME_OVER;
               }
               else
               {
                  menuIndex =  ROW_START;
               }
            } else {
               menuIndex =  ROW_START;
            }
            buildMenu();
            // The first activation returns after this without calling setCurrent here.
            new SplashScreen(display, menuList);
            if(dispatchMode==0)
            {
               return;
            }
         }
      }
      // Reactivation path: shows the screen pauseApp saved; with dispatchMode 0 and nothing saved,
      // the display is left unchanged.
      try
      {
         if(dispatchMode==0&&previous == null)
         {
            return;
         }

         display.setCurrent(previous);
      }
      catch(Exception exception)
      {
         // If restoring the saved screen throws, the menu list is shown instead.
         display.setCurrent(menuList);
      }
   }

   /**
    * Called when MIDlet is paused.
    *
    * @see javax.microedition.midlet.MIDlet#pauseApp()
    */
   public void pauseApp()
   {
      // Need to keep track of the previous screen shown so we can
      // properly re-display the screen when the
      // application is activated again.
      if(display != null) {
         // Recorded so startApp can put the same screen back after the MIDlet resumes.
         previous = display.getCurrent();
      }
   }

   /**
    * Called when conditions warrant that this MIDlet exits.  Also called
    * from commandAction when an Exit command is selected.
    *
    * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
    */
   public void destroyApp(boolean unconditional)
   {
      // Saves before stopping the canvas thread; reached from the EXIT-type handler and from
      // ACTION_EXIT.
      this.gameScreen.saveGame();
      this.gameScreen.stopThread();
   }

   /**
    * onCommandAction method - called in response to command events from
    * the screens.
    *
    * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
    *      javax.microedition.lcdui.Displayable)
    */
   public void commandAction(Command c, Displayable s)
   {
      int dispatchMode = BowlingCanvas.dispatchMode;
      //check if command is exit. if so shut down, and close
      if(dispatchMode==0&&c.getCommandType() == Command.EXIT)
      {
         // The game is saved and stopped by destroyApp before notifyDestroyed tells the platform
         // the MIDlet has ended.
         destroyApp(true);
         notifyDestroyed();
         if(dispatchMode==0)
         {
            return;
         }
      }
      if(dispatchMode==0&&c == menuCommand)
      {
         // Before any game has been started, the menu offers the start or game-over row;
         // afterwards it offers pause or resume. Example: firstRun false and isPaused true gives
         // ROW_PAUSED, whose first entry is ACTION_RESUME.
         if(firstRun) {
            if(gameScreen.isGameOver())
            {
               menuIndex = ROW_GAME_OVER;
            }
            else
            {
               menuIndex = ROW_START;
            }
         }
         else
         {
            menuIndex = gameScreen.isPaused() ? ROW_PAUSED : ROW_GAME;
         }

         // Rebuilt because menuIndex may have changed, and the choice of Back or Exit depends on
         // firstRun.
         buildMenu();
         display.setCurrent(menuList);
         if(dispatchMode==0)
         {
            return;
         }
      }
      if(dispatchMode==0&&c == backCommand)
      {
         // Back leads to the menu until a game has been started, then to the game canvas; the
         // score card, the forms and the later menu lists all use it.
         if(dispatchMode==0&&firstRun)
         {
            display.setCurrent(menuList);
            if(dispatchMode==0)
            {
               return;
            }
         }
         display.setCurrent(gameScreen);
         if(dispatchMode==0)
         {
            return;
         }
      }
      if(dispatchMode==0&&c == okCommand)
      {
         // Index 0 is deleted until the form is empty, because each delete shifts later items
         // down.
         while(historyForm.size() != 0)
         {
            historyForm.delete(0);
         }
         // The game is reset before the cleared history form gets its single new item and is
         // shown.
         gameScreen.reset();
         historyForm.append(decodeString(""));
         if(dispatchMode==0)
         {
            display.setCurrent(historyForm);
            return;
         }
      }

      if(dispatchMode==0&&c == List.SELECT_COMMAND)
      {
         // The selected position indexes the same actionTable row whose labels buildMenu showed;
         // e.g. on ROW_GAME, position 4 is ACTION_RESULTS.
         switch(actionTable[menuIndex][menuList.getSelectedIndex()])
         {
            case ACTION_NEW_GAME:
               // Clearing firstRun switches later menus to the pause/resume rows and points Back
               // at the game canvas.
               firstRun = false;
               display.setCurrent(gameScreen);
               gameScreen.restart();
               if(dispatchMode==0)
               {
                  return;
               }

            case ACTION_CONTINUE:
               firstRun = false;
               display.setCurrent(gameScreen);
               gameScreen.start();
               if(dispatchMode==0)
               {
                  return;
               }

            case ACTION_PAUSE:
               display.setCurrent(gameScreen);
               // Only the canvas flag changes here; the next Menu command reads isPaused to choose
               // ROW_PAUSED or ROW_GAME.
               gameScreen.setPaused(true);
               if(dispatchMode==0)
               {
                  return;
               }

            case ACTION_RESUME:
               display.setCurrent(gameScreen);
               gameScreen.setPaused(false);
               if(dispatchMode==0)
               {
                  return;
               }

            case ACTION_HELP:
               display.setCurrent(helpForm);
               if(dispatchMode==0)
               {
                  return;
               }

            case ACTION_ABOUT:
               display.setCurrent(aboutForm);
               if(dispatchMode==0)
               {
                  return;
               }

            case ACTION_HISTORY:
               // clear the form, then show the current value
               while(historyForm.size() != 0)
               {
                  historyForm.delete(0);
               }
               // The form is emptied first so repeated visits show only the current best score
               // from the canvas.
               historyForm.append(decodeString("") + gameScreen.getBestScore() + decodeString(""));
               display.setCurrent(historyForm);
               if(dispatchMode==0)
               {
                  return;
               }

            case ACTION_SCORE_CARD:
               display.setCurrent(scoreScreen);
               // The score canvas is made current and then refreshed from the game state.
               scoreScreen.refresh();
               if(dispatchMode==0)
               {
                  return;
               }

            case ACTION_EXIT:
               // Same shutdown as the EXIT-type command: save and stop, then notify the platform.
               destroyApp(true);
               notifyDestroyed();
               if(dispatchMode==0)
               {
                  return;
               }

            case ACTION_RESULTS:
               display.setCurrent(resultsForm);
               if(dispatchMode==0)
               {
                  return;
               }

            // An action code with no case does nothing.
            default:
               if(dispatchMode==0)
               {
                  return;
               }

         }
      }
   }

   /*
    * Create a new List for the current menu row and setup required commands.
    */
   private void buildMenu()
   {
      int dispatchMode = BowlingCanvas.dispatchMode;
      // List.IMPLICIT makes choosing an item send List.SELECT_COMMAND to the listener. menuIndex
      // must be set before this call, since it picks the label row.
      menuList = new List(decodeString(""), List.IMPLICIT, rowLabels[menuIndex], null);
      if(dispatchMode==0) {
         // Once a game has begun, the menu gets Back to return to it; before that, it gets Exit.
         if (!firstRun) {
            menuList.addCommand(backCommand);
         } else {
            menuList.addCommand(exitCommand);
         }

      } else {
         menuList.addCommand(exitCommand);
      }

      // add the command listener so that we can respond to
      // commands initiated by the user.
      menuList.setCommandListener(this);
   }

   //XOR decoder
   private static String decodeString(String encoded){
      // Each character is XORed with a key from getXORValue that repeats every five positions.
      // Since XOR is its own inverse, the same routine both encodes and decodes.
      char[] string = encoded.toCharArray(); //get string and store
      int i = 0;
      while (i < string.length) {
         string[i] = (char) (string[i] ^ getXORValue(i)); //XOR the value with a changing i value
         i++;
      }
      return new String(string);

   }


   //get XOR value: changes
   private static int getXORValue(int position) {
      int value;
      // Key cycle by position modulo 5: 82, 69, 9, 32, 113, then it repeats; e.g. position 7 gives
      // 7 % 5 = 2, so the key is 9.
      switch(position % 5) {
         case 0 : value = 82;
         break;
         case 1 : value = 69;
         break;
         case 2 : value = 9; //tab
         break;
         case 3 : value = 32; // space
         break;
         default : value = 113; //prime
      }
      return value;
   }

}
