package devices.lilliput;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import exceptions.ExceptionManager;

/**
 * Runs shell commands through "sh", or "su" when root is needed, and returns the exit code and
 * the standard output.
 */
public class ShellUtils {

    public static class CommandResult {
        /** Exit code of the shell, -1 when it could not run. */
        public int result;
        /** Standard output, lines joined by "\n" without a trailing newline; null when it could not run. */
        public String successMsg;

        public CommandResult(int result, String successMsg) {
            this.result = result;
            this.successMsg = successMsg;
        }
    }

    public static CommandResult execCommand(String cmd, boolean isRoot) {
        return execCommand(new String[]{cmd}, isRoot);
    }

    /**
     * With an empty array only exit is sent, giving 0 and "".
     */
    public static CommandResult execCommand(String[] cmds, boolean isRoot) {
        Process process = null;
        try {
            // One shell process; the commands go to its standard input and run in order in the
            // same session, so state such as cd carries over.
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            for (String cmd : cmds) {
                os.writeBytes(cmd + "\n");
            }
            // exit makes the shell end after the last command, so readLine reaches end of stream
            // instead of waiting.
            os.writeBytes("exit\n");
            os.flush();
            os.close();

            ArrayList<String> lines = new ArrayList<String>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
            // Standard error is read and dropped.
            BufferedReader errors = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            while (errors.readLine() != null) {
            }
            errors.close();
            // waitFor comes after the output is drained; the code is the shell's exit status, i.e.
            // that of the last command.
            return new CommandResult(process.waitFor(), TextUtils.join("\n", lines));
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, "ShellUtils", "execCommand", false);
            // Also the result when su or sh cannot be started.
            return new CommandResult(-1, null);
        } finally {
            // In finally so the process ends even when reading or waiting throws.
            if (process != null)
                process.destroy();
        }
    }
}
