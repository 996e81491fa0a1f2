/*
 * Exit closes the MIDlet, so it runs in a JVM of its own (surefire forks one per test class).
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenSavesAndCloses() throws Exception {
        Game.start();
        Game.set("maxLevel", Integer.valueOf(4));
        Game.toMenu();
        Game.choose(8);
        assertEquals(Game.EXIT, Game.state());
        Game.key(Game.RIGHT_SOFT);
        assertEquals(Game.MENU, Game.state());
        Game.choose(8);
        Game.key('5');
        assertFalse(GameUtils.running);
        for (int i = 0; i < 100 && Game.field(GameUtils.class, "loaderThread").get(null) != null; i++) {
            Thread.sleep(50);
        }
        assertNull(Game.field(GameUtils.class, "loaderThread").get(null));
        Game.set("maxLevel", Integer.valueOf(1));
        Game.call("restoreProgress", new Object[0]);
        assertEquals(4, Game.getInt("maxLevel"));
    }

}
