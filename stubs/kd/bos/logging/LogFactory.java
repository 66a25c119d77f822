/* Stand-in for the host platform's logger factory: hands out a logger that prints one line per
 * call to System.err, as "[INFO] ClassName: message" or "[ERROR] ClassName: message". */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new SimpleLog(type.getSimpleName());
    }

    private static class SimpleLog implements Log {

        private final String name;

        SimpleLog(String name) {
            this.name = name;
        }

        /**
         * The line keeps only the throwable's message and prints no stack trace, whereas the
         * platform's logger records the trace.
         */
        private void print(String level, String message, Throwable t) {
            String line = "[" + level + "] " + name + ": " + message;
            if (t != null) {
                line += ": " + t.getMessage();
            }
            System.err.println(line);
        }

        @Override
        public void info(String message) {
            print("INFO", message, null);
        }

        @Override
        public void info(String format, Object... args) {
            Throwable t = null;
            int n = args == null ? 0 : args.length;
            if (n > 0 && args[n - 1] instanceof Throwable) {
                t = (Throwable) args[n - 1];
                n--;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            for (int i = 0; i < n; i++) {
                int at = format.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                sb.append(format, from, at).append(args[i]);
                from = at + 2;
            }
            sb.append(format.substring(from));
            print("INFO", sb.toString(), t);
        }

        @Override
        public void error(String message) {
            print("ERROR", message, null);
        }

        @Override
        public void error(String message, Throwable t) {
            print("ERROR", message, t);
        }

        @Override
        public void error(Throwable t) {
            print("ERROR", t.getClass().getSimpleName(), t);
        }
    }
}
