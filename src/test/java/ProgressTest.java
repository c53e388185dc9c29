/*
 * Checks that progress saved by one run of the game is seen by the next. Each run() starts a new
 * JVM on ProgressRun with its own arguments and returns everything it printed. The test gives all
 * three runs the same temporary user.home, so anything written under it survives from one process
 * to the next.
 */
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

public class ProgressTest {
    private static String run(File home, String... args) throws Exception {
        // The first five slots are fixed: java binary, user.home override, -cp, classpath and main
        // class. The caller's arguments are then copied in from index 5.
        String[] command = new String[5 + args.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-Duser.home=" + home;
        command[2] = "-cp";
        // The classpath Surefire sets for tests is preferred, so the child sees the test classes,
        // with the JVM's own classpath as the fallback.
        command[3] = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        command[4] = "ProgressRun";
        System.arraycopy(args, 0, command, 5, args.length);
        // Merging stderr into stdout lets one reader collect both, so a stack trace from the child
        // also ends up in the string the assertions print.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        StringBuffer out = new StringBuffer();
        // The output is read to the end before waitFor, so a child that fills its pipe cannot
        // block while the parent waits on it.
        for (String line; (line = in.readLine()) != null;) {
            out.append(line).append('\n');
        }
        process.waitFor();
        return out.toString();
    }

    @Test
    public void progressSavedInOneRunUnlocksTheLevelsInTheNext() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        String first = run(home, "read");
        assertTrue(first, first.contains("progress -1 slot 0"));
        run(home, "save", "2");
        String second = run(home, "read");
        assertTrue(second, second.contains("progress 2 slot 3"));
    }
}
