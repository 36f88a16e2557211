/*
 * Asks for the player's initials after a game, prefilled from the last entry and limited to 10
 * characters. On OK it adds the score to the menu canvas's table, sorts and saves that table, and
 * then shows the menu canvas again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class InitialsForm extends Form implements CommandListener {
   TextField initialsField;
   int score;
   boolean submitted = false;
   final static int commandOkType = 4;

   public InitialsForm(int score) {
      super(GameMidlet.titleText);
      this.initialsField = new TextField("Vlozte inicialy:", MenuCanvas.lastInitials, 10, TextField.ANY);
      this.score = score;
      this.append(this.initialsField);
      this.addCommand(new Command("OK", Command.OK, 1));
      this.setCommandListener(this);
   }

   public void commandAction(Command command, Displayable displayable) {
      if (command.getCommandType() == Command.OK) {
         // The submitted flag makes any further OK press return at once, so one form never adds
         // its score twice.
         if (this.submitted) {
            return;
         }

         this.submitted = true;
         // Lowercasing keeps the name inside the font's glyph set, which has no uppercase letters,
         // while lastInitials keeps the text exactly as typed.
         GameMidlet.menuCanvas.addHighScore(this.initialsField.getString().toLowerCase(), this.score);
         GameMidlet.menuCanvas.sortHighScores();
         GameMidlet.menuCanvas.saveHighScores();
         MenuCanvas.lastInitials = this.initialsField.getString();
         MenuCanvas.state = MenuCanvas.STATE_WAIT;
         GameMidlet.effects.playLevelSound();
         Display.getDisplay(GameMidlet.instance).setCurrent(GameMidlet.menuCanvas);
      }

   }
}
