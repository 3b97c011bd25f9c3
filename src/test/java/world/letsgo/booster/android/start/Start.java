package world.letsgo.booster.android.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the program in Robolectric, its host here: see ProgramRun. Run it with the README's start
 * command; an argument names the Activity to launch instead of the manifest's launcher, a second one
 * how many seconds to run the main looper, a third the install referrer that Play's stand-in answers.
 */
public class Start {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty("start.activity", args[0]);
        if (args.length > 1) System.setProperty("start.seconds", args[1]);
        if (args.length > 2 && !args[2].isEmpty()) System.setProperty("start.referrer", args[2]);
        Result result = JUnitCore.runClasses(ProgramRun.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
