package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start driver: runs the app on the Robolectric phone and carries out the commands of the file
 * named by -Dcommands, one a line, printing what each shows. `quit` (or the file's end) stops it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        String commands = System.getProperty("commands");
        if (commands == null) {
            return;
        }
        Phone phone = new Phone();
        for (String line : Files.readAllLines(Paths.get(commands), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.trim().equals("quit")) {
                break;
            }
            System.out.println("> " + line);
            System.out.print(phone.execute(line));
        }
        phone.close();
        System.out.flush();
    }
}
