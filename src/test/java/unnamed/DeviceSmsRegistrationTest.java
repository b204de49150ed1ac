package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import standin.device.SmsLog;

/** Registration and password retrieval by SMS when the descriptor sets their short codes. */
public class DeviceSmsRegistrationTest {
    @Test
    public void registerAndRetrievePasswordBySms() throws Exception {
        Harness.start("RegisterSmsContent: REG morange", "RegisterSmsShortCode: 5555",
                "ResetPwdUrl: ", "ResetPwdSmsContent: PWD morange", "ResetPwdSmsShortCode: 6666");
        Harness.waitFor("the welcome screen", () -> Harness.screen() instanceof WelcomeScreen);
        Harness.follow("Register Now");
        Harness.waitFor("the registration prompt", () -> "Your registration request has been sent. Your username and password will arrive by SMS."
                .equals(Harness.message()));
        List<SmsLog.Sms> sent = SmsLog.sent();
        assertEquals("5555 REG morange", sent.get(0).to + " " + sent.get(0).text);
        Harness.command("OK");

        Harness.loginForm();
        Harness.command("Retrieve Password");
        Harness.waitFor("the password prompt", () -> "Your request has been sent. Your password will arrive by SMS.".equals(Harness.message()));
        sent = SmsLog.sent();
        assertEquals("6666 PWD morange", sent.get(1).to + " " + sent.get(1).text);
    }
}
