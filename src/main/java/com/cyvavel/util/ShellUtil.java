/*
 * Runs shell commands in a child process, either a plain "sh" or "su root", by writing them to its
 * standard input and then sending exit. runCommands does the work; runCommand and
 * runCommandWithOutput wrap a single command, and isRoot tries su. The result bundles the exit
 * code with the captured stdout and stderr, each flattened to one string.
 */
package com.cyvavel.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShellUtil {
    public static class Result {
        public int exitCode;
        public String output;
        public String error;

        public Result(int code, String out, String err) {
            this.exitCode = code;
            this.output = out;
            this.error = err;
        }
    }

    /**
     * Always captures output, so callers such as LedIndicator.isLedOn can compare result.output.
     */
    public static Result runCommand(String command, boolean asSU) {
        return runCommands(new String[]{command}, asSU, true);
    }

    public static Result runCommandWithOutput(String command, boolean asSU, boolean withOutput) {
        return runCommands(new String[]{command}, asSU, withOutput);
    }

    public static Result runCommands(String[] commands, boolean asSU, boolean withOutput) {
        // A null or empty array starts no process and returns exit code -1 with null output and
        // error.
        if (commands != null && commands.length != 0) {
            Process process = null;
            DataOutputStream dos = null;
            BufferedReader stdout = null;
            BufferedReader stderr = null;
            StringBuilder stdOut = null;
            StringBuilder errOut = null;
            // Stays -1 if exec, writing or waiting throws, so callers can treat -1 as failure.
            int exitCode = -1;
            try {
                // With asSU the commands run as root; if su is missing or refused, exec or the
                // exit code reports it.
                process = Runtime.getRuntime().exec(asSU ? "su root" : "sh");
                dos = new DataOutputStream(process.getOutputStream());

                for (String command : commands) {
                    // Null entries are skipped, so {"echo a", null} sends only "echo a".
                    if (command != null) {
                        dos.write(command.getBytes());
                        dos.writeBytes("\n");
                        dos.flush();
                    }
                }

                // Without exit the shell keeps waiting for input, so the reads below never see end
                // of stream and waitFor never returns.
                dos.writeBytes("exit\n");
                dos.flush();

                // Output is read before waiting, so a shell with more output than the pipe holds
                // can finish. Lines are joined with no separator, so "a\nb" becomes "ab". Without
                // withOutput, output and error stay null.
                if (withOutput) {
                    stdOut = new StringBuilder();
                    errOut = new StringBuilder();

                    stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    String line;

                    while ((line = stdout.readLine()) != null) {
                        stdOut.append(line);
                    }

                    while ((line = stderr.readLine()) != null) {
                        errOut.append(line);
                    }
                }
                exitCode = process.waitFor();

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (dos != null) {
                        dos.close();
                    }

                    if (stdout != null) {
                        stdout.close();
                    }

                    if (stderr != null) {
                        stderr.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (process != null) {
                    // Kills the child even when an exception left it running, so no shell outlives
                    // the call.
                    process.destroy();
                }

            }

            return new Result(exitCode, stdOut == null ? null : stdOut.toString(), errOut == null ? null : errOut.toString());
        } else {
            return new Result(-1, null, null);
        }
    }

    /**
     * Output is not captured; an exit code of 0 means su ran the command, which counts as root
     * access.
     */
    public static boolean isRoot() {
        Result result = runCommandWithOutput("echo root", true, false);
        return result.exitCode == 0;
    }
}
