package unnamed;

import org.junit.Test;

/** playAudio fetches a clip from the stand-in (request 10) and hands it to the audio player. */
public class WebMediaTest {
    @Test
    public void playAudio() throws Exception {
        Harness.startAtHome();
        WebScreen.getInstance().openUrl("http://127.0.0.1:" + Harness.server.httpPort + "/pages/media.html", true);
        WebOpenPageTest.page("Media and files");
        Harness.follow("Play a beep");
        AudioPlayer player = (AudioPlayer) MediaSupport.getPlayerFactory();
        // the host may have no audio line: then the player reports the clip it could not play
        Harness.waitFor("the clip played", () -> Harness.field(player, "player") != null
                || Harness.text(Main.MORANGE.instance.log).contains("playAudio audio/x-wav"));
    }
}
