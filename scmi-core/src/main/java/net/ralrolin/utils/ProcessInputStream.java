package net.ralrolin.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Allows the caller to get all of the output of a process as an input stream.
 * 
 * This class also provides supports for parsing the output of the localkernel. See
 * {@link #isExceptionFromKernel(Exception)}, {@link #getKernelStatus(IOException)} and
 * {@link #getKernelMsg(IOException)}.
 */
public class ProcessInputStream extends InputStream {
    static final Logger logger = Logger.getLogger(ProcessInputStream.class);

    /**
     * Pattern used to extract exit status and description from exception thrown by localkernel.
     */
    private static final Pattern KERNEL_ERROR_PATTERN = Pattern.compile("error=(\\d+), (.*)");

    /**
     * Group number for kernel exit status.
     * @see {@link #KERNEL_ERROR_PATTERN}
     */
    private static final int KERNEL_STATUS_GROUP = 1;

    /**
     * Group number for the error or warning message.
     * @see {@link #KERNEL_ERROR_PATTERN}
     */
    private static final int KERNEL_MSG_GROUP = 2;

    /**
     * Status used by kernel when out of memory.
     */
    public static final int KERNEL_STATUS_OUTOFMEMORY = 12;

    /** header for exceptions thrown if the sub-process does not return 0. */
    private static final String EXCEPTION_MSG_HEADER = "Process ended with exit code ";

    /**
     * Pattern used to extract exit status and description from exception thrown by a tool.
     */
    private static final Pattern EXCEPTION_MSG_PATTERN = Pattern.compile(EXCEPTION_MSG_HEADER + "(\\d*)(.*)", Pattern.DOTALL);

    /**
     * Group number for tool exit status.
     * @see {@link #EXCEPTION_MSG_PATTERN}
     */
    private static final int TOOL_STATUS_GROUP = 1;

    /**
     * Group number for the error or warning message.
     * @see {@link #EXCEPTION_MSG_PATTERN}
     */
    private static final int TOOL_MSG_GROUP = 2;

    /**
     * Volatile because the wait and stderr threads read it. null means either not started yet or
     * already closed. _closed tells those two apart.
     */
    private volatile Process _process;
    private ProcessBuilder _processBuilder;

    private InputStream _inputStream;
    private InputStream _stdin;
    private ByteArrayOutputStream _errorStream;
    private Thread _stderrThread;

    private String _charset;

    private boolean _closeAtEnd = false;

    private boolean _pipeStderr = false;

    /**
     * Set only when close() waits for the process to end. It stays null if the process never
     * started or was destroyed after the 200 ms wait.
     */
    private Integer _exitCode;

    private volatile boolean _closed = false;

    private static final AtomicLong _streamCount = new AtomicLong();

    /**
     * Ids only increase and are unique, so the set's comparator never treats two streams as equal,
     * and the shutdown hook closes the oldest stream first.
     */
    private final long _streamId = _streamCount.incrementAndGet();

    private static volatile boolean _shutdown = false;

    /**
     * Constructors check _shutdown and register under the read lock, and the hook sets the flag
     * under the write lock. A new stream is therefore either registered before the hook drains the
     * set, or rejected.
     */
    private static ReadWriteLock _shutdownLock = new ReentrantReadWriteLock(true);

    private static SortedSet<ProcessInputStream> _openStreams = Collections
            .synchronizedSortedSet(new TreeSet<ProcessInputStream>(new Comparator<ProcessInputStream>() {

                public int compare(ProcessInputStream o1, ProcessInputStream o2) {
                    return Long.compare(o1._streamId, o2._streamId);
                }
            }));

    static {
        Runtime.getRuntime().addShutdownHook(new ShutdownHook());
    }

    public static ProcessInputStream createStream(String[] commandArray, File workingDir, InputStream stdin) {
        return createStream(commandArray, workingDir, "UTF-8", stdin);
    }

    public static ProcessInputStream createStream(String[] commandArray, File workingDir) {
        return createStream(commandArray, workingDir, "UTF-8", null);
    }

    /**
     * The string is split by splitCommand and passed to ProcessBuilder with no shell, so pipes,
     * redirects and wildcards reach the tool as plain arguments.
     */
    public static ProcessInputStream createStream(String command, File workingDir, String charset) {
        return createStream(splitCommand(command), workingDir, charset, null);
    }

    /**
     * A null workingDir runs the tool in the JVM's current directory. The process is not started
     * here.
     */
    public static ProcessInputStream createStream(String[] commandArray, File workingDir, String charset, InputStream stdin) {
        ProcessBuilder builder = new ProcessBuilder(commandArray);
        builder.directory(workingDir);
        return new ProcessInputStream(builder, charset, stdin);
    }

    public static ProcessInputStream createStream(String[] commandArray) {
        return createStream(commandArray, null, "UTF-8", null);
    }

    public static ProcessInputStream createStream(String command, File workingDir) {
        return createStream(command, workingDir, "UTF-8");
    }

    public static ProcessInputStream createStream(String command) {
        return createStream(command, null);
    }

    /**
     * Create a new instance.
     * 
     * @param processBuilder
     *            the ProcessBuilder to use
     * @param charset
     *            the charset used to parse output
     * @param stdin
     *            the input written to the standard input of the process, or null
     */
    public ProcessInputStream(ProcessBuilder processBuilder, String charset, InputStream stdin) {
        if (logger.isDebugEnabled()) {
            List<String> cmds = processBuilder.command();
            StringBuffer sb = new StringBuffer("Creating ProcessBuilder with commands: ");
            for (int i = 0; i < cmds.size(); i++) {
                sb.append(cmds.get(i));
                if (i != (cmds.size() - 1)) {
                    sb.append(", ");
                }
            }
            logger.debug(sb.toString());
        }

        // The process itself is started lazily on first use.
        this._charset = charset;
        this._processBuilder = processBuilder;
        this._process = null;
        this._stdin = stdin;

        // Throws IllegalStateException once shutdown has begun, so no process can be started after
        // the hook has drained the open streams.
        _shutdownLock.readLock().lock();
        try {
            if (_shutdown) {
                throw new IllegalStateException("JVM is shutting down. No more processes may be started.");
            }
            _openStreams.add(this);
        } finally {
            _shutdownLock.readLock().unlock();
        }
    }

    /**
     * Takes effect only before the process starts. The environment of a process that is already
     * running is not changed.
     */
    public void setEnvironmentVariable(String name, String value) {
        Map<String, String> env = this._processBuilder.environment();
        env.put(name, value);
    }

    /**
     * Ensures that everything is read from the input stream and then closes everything.
     * 
     * Call this method if you're interested in the status messages but don't care what is output by the command. For
     * instance, when checking out content to a local directory.
     * 
     * @throws IOException
     */
    public void finish() throws IOException {
        // Runs the process to its end while discarding its output. If no input was supplied, stdin
        // is closed so a tool that reads it sees EOF. Otherwise the writer thread closes it. A
        // non-zero exit code comes out of close() as an IOException.
        init();
        if (_stdin == null) {
            IoUtil.safeClose(getStdIn());
        }
        eat(_inputStream);
        close();
    }

    @Override
    public int read() throws IOException {
        init();
        int value = _inputStream.read();
        // The flag is cleared before close() so later reads at EOF do not close again. A failed
        // exit status is thrown from this read. Any read after that fails with "Stream closed".
        if (_closeAtEnd && value == -1) {
            _closeAtEnd = false;
            close();
        }
        return value;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        init();
        int bytesRead = _inputStream.read(b, off, len);
        if (_closeAtEnd && bytesRead == -1) {
            _closeAtEnd = false;
            close();
        }
        return bytesRead;
    }

    @Override
    public int read(byte[] b) throws IOException {
        init();
        int bytesRead = _inputStream.read(b);
        if (_closeAtEnd && bytesRead == -1) {
            _closeAtEnd = false;
            close();
        }
        return bytesRead;
    }

    @Override
    public void close() throws IOException {
        // Remove from list of open streams
        _openStreams.remove(this);
        // Marked closed before anything else, so init() can never restart the process once close()
        // has begun.
        _closed = true;

        if (_process == null) {
            return;
        }
        try {
            // Drains stdout on its own thread, because a tool blocked on a full output pipe would
            // never exit and waitFor() would never return.
            Thread stdOutThread = new Thread() {
                @Override
                public void run() {
                    try {
                        if (_stdin == null) {
                            IoUtil.safeClose(getStdIn());
                        }
                        eat(_inputStream);
                    } catch (IOException e) {
                    }
                    IoUtil.safeClose(_inputStream);
                }
            };
            stdOutThread.setDaemon(true);
            stdOutThread.setName("read-on-stdout");
            stdOutThread.start();

            final List<Integer> exitCodes = new Vector<Integer>();
            Thread waitThread = new Thread() {
                @Override
                public void run() {
                    try {
                        Process process = _process;
                        if (process != null) {
                            exitCodes.add(process.waitFor());
                        }
                    } catch (InterruptedException e) {
                        logger.warn("waitThread was interrupted.");
                    }
                }
            };
            waitThread.setDaemon(true);
            waitThread.setName("process-waitThread");
            waitThread.start();
            // Waits 200 ms. If the process is still running and its output has not reached EOF, it
            // is destroyed and close() returns with no exit code and no exception. If either has
            // finished, the code below waits without a limit.
            waitThread.join(200);
            if (waitThread.isAlive() && stdOutThread.isAlive()) {
                // Process has not ended in time and its output was not read to the end; kill it.
                _process.destroy();
                return;
            }
            waitThread.join();
            if (_stderrThread != null) {
                // The stderr thread must finish before its buffer is read for the message below.
                _stderrThread.join();
            }

            stdOutThread.join();

            _exitCode = exitCodes.get(0);
            if (exitCodes.get(0).intValue() != 0) {
                // The message looks like "Process ended with exit code 2\n<up to 1024 bytes of
                // stderr>", with trailing whitespace trimmed, which is the form
                // EXCEPTION_MSG_PATTERN parses. With stderr merged into stdout, only the first
                // line is present.
                String message = EXCEPTION_MSG_HEADER + exitCodes.get(0);
                if (_errorStream != null) {
                    message = message + "\n" + new String(_errorStream.toByteArray(), _charset);
                }
                throw new IOException(message.trim());
            }
        } catch (InterruptedException e) {
            // The interrupt status is restored and no exception is thrown, so _exitCode may stay
            // unset.
            logger.info("Thread was interrupted.", e);
            Thread.currentThread().interrupt();
        } finally {
            // Clearing the process here makes a second close() return right after unregistering.
            _process = null;
        }
    }

    /**
     * Starts the process only once. After close() has cleared _process, _closed makes this throw
     * instead.
     */
    private void init() throws IOException {
        if (_process == null) {
            if (_closed) {
                throw new IOException("Stream closed");
            }
            // Merge stderr into stdout if requested.
            if (_pipeStderr) {
                // redirectErrorStream must be set before start(). Once stderr is merged, no stderr
                // thread runs and failure messages carry no stderr text.
                _processBuilder.redirectErrorStream(true);
            }
            // If start() throws, _process stays null and the next call tries to start the process
            // again.
            _process = _processBuilder.start();
            _inputStream = _process.getInputStream();
            if (_stdin != null) {
                final OutputStream stdin = _process.getOutputStream();
                // Input is written on its own thread so that a tool producing output before it has
                // read all its input cannot deadlock with the reader. Write errors are ignored.
                // The pipe is then closed so the tool sees EOF. The caller's input stream is left
                // open.
                Thread stdinThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            IoUtil.copy(_stdin, stdin);
                        } catch (IOException e) {
                        }
                        IoUtil.safeClose(stdin);
                    }
                };
                stdinThread.setDaemon(true);
                stdinThread.setName("write-on-stdin");
                stdinThread.start();
            }

            if (logger.isTraceEnabled()) {
                logger.trace("Initializing process with environment settings:");
                Map<String, String> env = _processBuilder.environment();
                for (String key : env.keySet()) {
                    logger.trace("\t" + key + ": " + env.get(key));
                }
            }

            if (!_pipeStderr) {
                _errorStream = new ByteArrayOutputStream();
                _stderrThread = new Thread() {

                    @Override
                    public void run() {
                        InputStream inputStream = _process.getErrorStream();
                        byte[] data = new byte[1024];
                        try {
                            // Keep at most the first 1024 bytes of stderr, discard the rest
                            int length;
                            // Each read is limited to what is left of 1024 bytes. For example,
                            // reads of 600 and then 424 bytes keep 1024 bytes and end the loop.
                            for (int remaining = 1024; remaining > 0; remaining -= length) {
                                length = inputStream.read(data, 0, remaining);
                                if (length == -1) {
                                    break;
                                }
                                _errorStream.write(data, 0, length);
                            }

                            // The rest of stderr is read and discarded so the tool never blocks on
                            // a full stderr pipe.
                            eat(inputStream);
                            inputStream.close();
                            // Logged at error level, but only when debug logging is enabled.
                            if (logger.isDebugEnabled()) {
                                String errorMessage = new String(_errorStream.toByteArray(), _charset);
                                if (errorMessage.length() > 0) {
                                    logger.error("stderr was output while executing the last command. stderr was: " + errorMessage);
                                }
                            }
                        } catch (IOException e) {
                        }
                    }
                };
                _stderrThread.setDaemon(true);
                _stderrThread.setName("read-on-stderr");
                _stderrThread.start();
            }
        }
    }

    /**
     * Blocks until the stream reports EOF.
     */
    private void eat(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024];
        while (inputStream.read(buffer) != -1)
            ;
    }

    /**
     * Returns true if this exception is from the kernel.
     * 
     * Such exceptions carry an error message in this format: <code>error=%d, %s</code>.
     * 
     * @param e
     *            the exception to examine.
     * @return true if this exception is from the kernel
     */
    public static boolean isExceptionFromKernel(Exception e) {
        if (e instanceof IOException) {
            return e.getMessage() != null && KERNEL_ERROR_PATTERN.matcher(e.getMessage()).matches();
        }
        return false;
    }

    /**
     * Parses the exit status of the localkernel from the given exception.
     * 
     * 
     * @param e
     *            exception obtained by running localkernel
     * @return the exit status of the localkernel
     * @throws IllegalArgumentException
     *             when the input exception is not actually started by the kernel
     * @see {@link #isExceptionFromKernel}
     */
    public static int getKernelStatus(IOException e) {
        // The message is not null-checked here, so call this only after isExceptionFromKernel
        // returned true. A status too large for an int makes parseInt throw NumberFormatException.
        Matcher match = KERNEL_ERROR_PATTERN.matcher(e.getMessage());
        if (!match.matches()) {
            throw new IllegalArgumentException("IOException not returned by kernel", e);
        }

        return Integer.parseInt(match.group(KERNEL_STATUS_GROUP));
    }

    /**
     * Parses the error or warning message returned from the localkernel.
     * 
     * @param e
     *            the exception to examine.
     * @return the message from the kernel
     * @throws IllegalArgumentException
     *             when the input exception is not actually started by the kernel
     * @see {@link #isExceptionFromKernel}
     */
    public static String getKernelMsg(IOException e) {
        Matcher match = KERNEL_ERROR_PATTERN.matcher(e.getMessage());
        if (!match.matches()) {
            throw new IllegalArgumentException("IOException not returned by kernel", e);
        }

        return match.group(KERNEL_MSG_GROUP);
    }

    /**
     * Returns true if this exception is from a non-zero exit value of a tool.
     * 
     * Programs executed with this class may throw an exception with an error message in this format: <code>Process ended with exit code %d\n%s</code>. Errors with this format typically are actually errors or
     * warnings from the executed program.
     * 
     * @param e
     *            the exception to examine.
     * @return true if this exception is a non-zero return from another tool
     */
    public static boolean isExceptionFromTool(Exception e) {
        if (e instanceof IOException) {
            return e.getMessage() != null && EXCEPTION_MSG_PATTERN.matcher(e.getMessage()).matches();
        }
        return false;
    }

    /**
     * Parses the exit status of the tool from the given exception.
     * 
     * @param e
     *            exception obtained by running the tool
     * @return the exit status of the tool
     * @throws IllegalArgumentException
     *             when the input exception is not actually from a tool
     * @see {@link #isExceptionFromTool}
     */
    public static int getToolStatus(IOException e) {
        // An empty status group makes parseInt throw NumberFormatException.
        Matcher match = EXCEPTION_MSG_PATTERN.matcher(e.getMessage());
        if (!match.matches()) {
            throw new IllegalArgumentException("IOException not returned by tool", e);
        }

        return Integer.parseInt(match.group(TOOL_STATUS_GROUP));
    }

    /**
     * Parses the error or warning message returned from the tool.
     * 
     * @param e
     *            the exception to examine.
     * @return the message from the tool
     * @throws IllegalArgumentException
     *             when the input exception is not actually from a tool
     * @see {@link #isExceptionFromTool}
     */
    public static String getToolMsg(IOException e) {
        Matcher match = EXCEPTION_MSG_PATTERN.matcher(e.getMessage());
        if (!match.matches()) {
            throw new IllegalArgumentException("IOException not returned by tool", e);
        }

        // "Process ended with exit code 3\nbad arg" gives "\nbad arg". The leading newline is
        // kept.
        return match.group(TOOL_MSG_GROUP);
    }

    /**
     * Split a command string into its arguments.
     * 
     * Arguments may be quoted with double quotes.
     * 
     * @param command
     * @return an array of command arguments
     * @throws IllegalArgumentException
     *             if the command contains an unmatched double quote.
     */
    public static String[] splitCommand(String command) {
        // Only the space character separates arguments. Runs of spaces give empty pieces, which
        // are dropped. Quoted text is kept whole, and a quote splits even without spaces: a"b c"d
        // gives [a, b c, d]. An empty pair of quotes gives an empty argument.
        ArrayList<String> result = new ArrayList<String>();

        int oldOffset = 0, offset = 0, endOffset = 0;
        while ((offset = command.indexOf("\"", oldOffset)) != -1) {
            String[] pieces = command.substring(oldOffset, offset).split(" ");
            for (String piece : pieces) {
                if (piece.length() > 0) {
                    result.add(piece);
                }
            }
            endOffset = command.indexOf("\"", offset + 1);
            // A double quote that is never closed.
            if (endOffset == -1) {
                throw new IllegalArgumentException("Invalid command line (unmatched double quotes): " + command);
            } else {
                result.add(command.substring(offset + 1, endOffset));
            }

            oldOffset = endOffset + 1;
        }

        String[] pieces = command.substring(oldOffset).split(" ");
        for (String piece : pieces) {
            if (piece.length() > 0) {
                result.add(piece);
            }
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Used in testing.
     * 
     * @param args
     * @throws IOException
     */
    public static void main(String[] args) throws IOException {
        InputStreamReader isr = new InputStreamReader(System.in);
        BufferedReader br = new BufferedReader(isr);
        while (true) {
            System.out.print("Command: ");
            String command = br.readLine();
            if (command == null || command.length() == 0) {
                return;
            }
            System.out.println("----");

            InputStream inputStream = null;
            try {
                inputStream = createStream(command);
                IoUtil.copy(inputStream, System.out);
                inputStream.close();
            } catch (Throwable t) {
                System.err.println("Exception: " + t.getMessage());
                t.printStackTrace(System.err);
            } finally {
                IoUtil.safeClose(inputStream);
            }
        }
    }

    /**
     * null before the first read and after close().
     */
    public Process getProcess() {
        return _process;
    }

    public void setCloseAtEnd(boolean closeAtEnd) {
        this._closeAtEnd = closeAtEnd;
    }

    /**
     * Has no effect once the process has started.
     */
    public void pipeStderrToStdout() {
        _pipeStderr = true;
    }

    public static Logger getLogger() {
        return logger;
    }

    /**
     * Starts the process. If input was supplied at creation, the writer thread writes to this same
     * pipe.
     */
    public OutputStream getStdIn() throws IOException {
        init();
        return _process.getOutputStream();
    }

    /**
     * The inherited environment is cleared first, so a null or empty array runs the tool with no
     * variables. With limit 2, "A=b=c" sets A to "b=c". An entry with no '=' is skipped with a
     * warning.
     */
    public void setEnvironment(String[] env) {
        _processBuilder.environment().clear();
        if (env != null) {
            for (String variable : env) {
                String[] values = variable.split("=", 2);
                if (values.length == 2) {
                    setEnvironmentVariable(values[0], values[1]);
                } else {
                    logger.warn("Could not set environment:" + variable);
                }
            }
        }
    }

    public Integer getExitCode() {
        return _exitCode;
    }

    /**
     * Returns the live synchronized set, not a copy.
     */
    static Set<ProcessInputStream> getOpenStreams() {
        return _openStreams;
    }

    /**
     * This should only be used in a testing environment.
     */
    static void shutdown() throws InterruptedException {
        ShutdownHook shutdownHook = new ShutdownHook();
        shutdownHook.start();
        shutdownHook.join();
        _shutdown = false;
    }

    /**
     * Make sure all spawned processes have terminated before the JVM shuts down.
     */
    private static class ShutdownHook extends Thread {
        @Override
        public void run() {
            // The write lock waits for any constructor that holds the read lock, so none is
            // between its check and its registration.
            _shutdownLock.writeLock().lock();
            try {
                _shutdown = true;
            } finally {
                _shutdownLock.writeLock().unlock();
            }

            // close() also removes the stream, so removing it here first only makes sure each pass
            // shrinks the set and the loop ends. Failures from close() are only logged.
            while (!_openStreams.isEmpty()) {
                ProcessInputStream toClose = _openStreams.first();
                _openStreams.remove(toClose);
                IoUtil.safeClose(toClose);
            }
        }
    }

}
