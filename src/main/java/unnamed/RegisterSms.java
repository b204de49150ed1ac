/*
 * Reads the registration SMS text and short code from application properties into static fields.
 * prepare must run first: sendRegisterSms sends nothing unless both stored values are non-empty.
 */
package unnamed;

import Main.MORANGE;

public final class RegisterSms {
   private static String smsContent;
   private static String shortCode;

   public static boolean prepare() {
      smsContent = MORANGE.instance.getAppProperty("RegisterSmsContent");
      shortCode = MORANGE.instance.getAppProperty("RegisterSmsShortCode");
      // WelcomeScreen.registration is set only when both properties are non-empty; otherwise it
      // stays untouched and false is returned.
      if(!TextUtil.isEmpty(smsContent) && !TextUtil.isEmpty(shortCode)) {
         WelcomeScreen.registration = new RegisterSms();
         return true;
      } else {
         return false;
      }
   }

   public static void sendRegisterSms() {
      if(!TextUtil.isEmpty(smsContent) && !TextUtil.isEmpty(shortCode)) {
         (new Thread(new ProcessingTask(smsContent, shortCode, Strings.get("RegisterPromptSuccess"), Strings.get("RegisterPromptFailure")))).start();
      }

   }
}
