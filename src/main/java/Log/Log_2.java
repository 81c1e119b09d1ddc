package Log;

import java.util.logging.Logger;

/**
 * Leveled log: info is always printed, debug from level 4, verbose from level 5.
 */
public class Log_2 {
    private static final Logger LOGGER = Logger.getLogger(Log_2.class.getName());
    private static int level = 3;

    public static void setDebugMode(int level) {
        Log_2.level = level;
    }

    public static void i(String msg) {
        LOGGER.info(msg);
    }

    public static void d(String msg) {
        if (level >= 4) {LOGGER.info(msg);}
    }

    public static void v(String msg) {
        if (level >= 5) {LOGGER.info(msg);}
    }
}
