/*
 * Collects a phone number and a message text in a form, and sends them as one SMS through the
 * wireless messaging API. The form is its own command listener. The static sendSms can also be
 * called on its own without the form.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsForm
  extends Form
  implements CommandListener
{
  /**
   * The field accepts at most 64 characters and uses the phone-number input constraint.
   */
  private TextField recipientField = new TextField("Получатель", null, 64, TextField.PHONENUMBER);
  /**
   * The field is prefilled with default text, holds up to 70 characters and uses constraint 0,
   * which puts no input restriction on it.
   */
  private TextField contentField = new TextField("Содержание", "Эй, я играю потрясающе! Плеер на Мобильник инфо http://player.example", 70, 0);

  public SmsForm()
  {
    super(StringResources.strings[50]);
    append(recipientField);
    append(contentField);
    addCommand(new Command("Отправить", Command.OK, 0));
    addCommand(new Command(StringResources.strings[3], Command.CANCEL, 1));
    setCommandListener(this);
  }

  public final void commandAction(Command cmd, Displayable displayable) {
    // Any command goes back, and then a failed send shows its error.
    Navigator.getInstance().goBack();
    if (cmd.getCommandType() == Command.OK)
      sendSms(recipientField.getString(), contentField.getString()); 
  }


  /**
   * A failure is shown in an error alert. When open fails, close throws on null and that is
   * swallowed.
   */
  public static void sendSms(String recipient, String content) {
    MessageConnection conn = null; try {
      conn = (MessageConnection)Connector.open("sms://" + recipient);
      // "text" asks the connection for a text message, as opposed to a binary one.
      TextMessage tmsg = (TextMessage)conn.newMessage("text");

      tmsg.setPayloadText(content);
      conn.send(tmsg);
    }
    catch (Exception e) {
      Logger.showError(e);
    }
    finally
    {
      try
      {
        conn.close();
      }
      catch (Exception exception) {}
    } 
  }
}
