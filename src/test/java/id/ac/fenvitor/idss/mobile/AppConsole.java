package id.ac.fenvitor.idss.mobile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start (not a test): posts the plugin calls in the file -Dcalls, one a line; prints each reply. */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {

    @Test
    public void run() throws Exception {
        AppHost app = new AppHost(System.getProperty("cert", "debug-certificate").getBytes(StandardCharsets.UTF_8));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.isBlank()) {
                System.out.println(app.post(line));
            }
        }
    }
}
