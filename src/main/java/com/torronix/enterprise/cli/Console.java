package com.torronix.enterprise.cli;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

/**
 * The CLI's terminal: the process's standard streams, looked up on each call.
 */
public final class Console {

    public PrintStream out() {
        return System.out;
    }

    public PrintStream err() {
        return System.err;
    }

    public void println(String line) {
        out().println(line);
    }

    public void printLine(String line) {
        println(line);
    }

    /**
     * Prints an empty line.
     */
    public void printLines() {
        out().println();
    }

    /**
     * Prints the prompt and reads one line from standard input, without the line end; null at the end of input.
     * Reads byte by byte so that nothing past the line is consumed for the next prompt.
     */
    public String readLine(String prompt) {
        out().print(prompt);
        out().flush();
        try {
            InputStream in = System.in;
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1 && b != '\n') {
                line.write(b);
            }
            if (b == -1 && line.size() == 0) {
                return null;
            }
            String text = line.toString(Charset.defaultCharset());
            return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
