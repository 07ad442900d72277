package com.melraro.nms.stubs.cli;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * Stand-in of a network device's command line, for runs and tests on loopback: telnet (a plain
 * socket with a login and a password prompt) and SSH (Apache MINA SSHD: password login, a shell,
 * and exec commands). It logs in with the device's credentials, shows a prompt, echoes each
 * command and answers it from an answers file of ours (one per kind of device, in cli/).
 * <p>
 * Answers file: before the first command, '#' lines are comments, and settings: {@code @user},
 * {@code @password}, {@code @login} (the user prompt; empty for a password-only login),
 * {@code @passwordPrompt}, {@code @prompt}, {@code @unknown} (the answer to other commands); a
 * value in double quotes keeps its spaces. Then {@code > command} lines, each followed by its
 * answer lines; in an answer, {@code @ask secret} asks for a password (as "enable" does) and
 * {@code @prompt text} changes the prompt.
 * <p>
 * Run: {@code CliDeviceStandIn answers-file ip telnet-port [ssh-port]}.
 */
public class CliDeviceStandIn implements Closeable {

    private final Map<String, String> settings = new HashMap<String, String>();
    private final Map<String, List<String>> answers = new HashMap<String, List<String>>();
    private final List<Closeable> open = new CopyOnWriteArrayList<Closeable>();
    private final SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider();

    /** Reads the answers file, a class path resource (such as cli/cisco.txt) or a file. */
    public CliDeviceStandIn(String answersFile) throws IOException {
        InputStream in = getClass().getClassLoader().getResourceAsStream(answersFile);
        if (in == null) {
            in = new java.io.FileInputStream(answersFile);
        }
        List<String> answer = null;
        try (java.io.BufferedReader reader = new java.io.BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null;) {
                if (line.startsWith("> ")) {
                    answers.put(line.substring(2).trim(), answer = new ArrayList<String>());
                } else if (answer != null) {
                    answer.add(line);
                } else if (line.startsWith("@")) {
                    int space = line.indexOf(' ');
                    settings.put(line.substring(1, space < 0 ? line.length() : space),
                        space < 0 ? "" : unquote(line.substring(space + 1)));
                }
            }
        }
    }

    private static String unquote(String value) {
        return value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")
            ? value.substring(1, value.length() - 1) : value;
    }

    private String setting(String name, String otherwise) {
        String value = settings.get(name);
        return value != null ? value : otherwise;
    }

    /** Listens for telnet on the loopback address and port. */
    public CliDeviceStandIn telnet(String ip, int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(ip));
        open.add(server);
        daemon(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        open.add(socket);
                        daemon(new Runnable() {
                            public void run() {
                                try {
                                    new Session(socket.getInputStream(), socket.getOutputStream(), true).shell();
                                } catch (IOException e) {
                                    // the client went away
                                } finally {
                                    close(socket);
                                }
                            }
                        });
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        });
        return this;
    }

    /** Listens for SSH on the loopback address and port. */
    public CliDeviceStandIn ssh(String ip, int port) throws IOException {
        final SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost(ip);
        sshd.setPort(port);
        sshd.setKeyPairProvider(hostKeys);
        sshd.setPasswordAuthenticator((user, password, session) ->
            setting("user", "").equals(user) && setting("password", "").equals(password));
        sshd.setShellFactory(channel -> new SshCommand(null));
        sshd.setCommandFactory((channel, command) -> new SshCommand(command));
        sshd.start();
        open.add(sshd);
        return this;
    }

    /** The known_hosts line of the SSH host key for the address and port. */
    public String knownHostsLine(String ip, int port) throws Exception {
        PublicKey key = hostKeys.loadKeys(null).iterator().next().getPublic();
        return (port == 22 ? ip : "[" + ip + "]:" + port) + " " + PublicKeyEntry.toString(key);
    }

    /** The telnet connections and SSH sessions that clients still hold open. */
    public int connections() {
        int count = 0;
        for (Closeable closeable : open) {
            if (closeable instanceof Socket && !((Socket) closeable).isClosed()) {
                count++;
            } else if (closeable instanceof SshServer) {
                count += ((SshServer) closeable).getActiveSessions().size();
            }
        }
        return count;
    }

    @Override
    public void close() {
        for (Closeable closeable : open) {
            close(closeable);
        }
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "CliDeviceStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    /** One login: the prompts, then commands and their answers until the client leaves. */
    private class Session {

        private final InputStream in;
        private final OutputStream out;
        private final boolean telnet;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private String prompt = setting("prompt", "#");

        Session(InputStream in, OutputStream out, boolean telnet) {
            this.in = in;
            this.out = out;
            this.telnet = telnet;
        }

        void shell() throws IOException {
            if (telnet && !login()) {
                return;
            }
            send(prompt);
            for (String command; (command = readLine()) != null;) {
                send(command + "\r\n");
                if (command.trim().length() > 0 && answer(command.trim(), true)) {
                    return;
                }
                send(prompt);
            }
        }

        private boolean login() throws IOException {
            String login = setting("login", "Username:");
            for (int attempt = 0; attempt < 3; attempt++) {
                String user = setting("user", "");
                if (login.length() > 0) {
                    send(login);
                    user = readLine();
                    send(user + "\r\n");
                }
                send(setting("passwordPrompt", "Password:"));
                String password = readLine();
                send("\r\n");
                if (setting("user", "").equals(user) && setting("password", "").equals(password)) {
                    return true;
                }
            }
            return false;
        }

        /** Answers a command; true when it ends the session. */
        boolean answer(String command, boolean shell) throws IOException {
            if (command.equals("exit") || command.equals("quit")) {
                return true;
            }
            List<String> lines = answers.get(command);
            if (lines == null) {
                send(setting("unknown", "% Invalid input detected at '^' marker.") + "\r\n");
                return false;
            }
            for (String line : lines) {
                if (line.startsWith("@ask ")) {
                    send(setting("passwordPrompt", "Password:"));
                    String secret = shell ? readLine() : null;
                    send("\r\n");
                    if (!line.substring(5).equals(secret)) {
                        send("% Access denied\r\n");
                        return false;
                    }
                } else if (line.startsWith("@prompt ")) {
                    prompt = unquote(line.substring(8));
                } else {
                    send(line + "\r\n");
                }
            }
            return false;
        }

        /** Output goes out at once when the device waits for input, as a device's would. */
        private void send(String text) throws IOException {
            byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
            pending.write(bytes, 0, bytes.length);
        }

        void flush() throws IOException {
            out.write(pending.toByteArray());
            out.flush();
            pending.reset();
        }

        /** A line up to CR or LF, without telnet commands; null at the end. */
        private String readLine() throws IOException {
            flush();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b == 255 && telnet) {
                    int command = in.read();
                    if (command >= 251 && command <= 254) {
                        in.read();
                    } else if (command == 250) {
                        while ((b = in.read()) != -1 && !(b == 255 && in.read() == 240)) {
                            // option data
                        }
                    }
                } else if (b == '\r' || b == '\n') {
                    if (b == '\r' || line.size() > 0 || !lastWasCr) {
                        lastWasCr = b == '\r';
                        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
                    }
                    lastWasCr = false;
                } else if (b != 0) {
                    lastWasCr = false;
                    line.write(b);
                }
            }
            return null;
        }

        private boolean lastWasCr;
    }

    /** An SSH shell (command null) or exec command on a Session. */
    private class SshCommand implements Command {

        private final String command;
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;

        SshCommand(String command) {
            this.command = command;
        }

        public void setInputStream(InputStream in) {
            this.in = in;
        }

        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        public void setErrorStream(OutputStream err) {
        }

        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        public void start(ChannelSession channel, Environment env) {
            daemon(new Runnable() {
                public void run() {
                    try {
                        Session session = new Session(in, out, false);
                        if (command == null) {
                            session.shell();
                        } else {
                            // a device answers a moment later
                            Thread.sleep(200);
                            session.answer(command.trim(), false);
                            session.flush();
                        }
                    } catch (Exception e) {
                        // the client went away
                    } finally {
                        exit.onExit(0);
                    }
                }
            });
        }

        public void destroy(ChannelSession channel) {
        }
    }

    public static void main(String[] args) throws Exception {
        CliDeviceStandIn device = new CliDeviceStandIn(args[0]).telnet(args[1], Integer.parseInt(args[2]));
        if (args.length > 3) {
            device.ssh(args[1], Integer.parseInt(args[3]));
            System.out.println("known_hosts line: " + device.knownHostsLine(args[1], Integer.parseInt(args[3])));
        }
        System.out.println("CLI device stand-in on " + args[1] + ", answers " + args[0]);
        Thread.sleep(Long.MAX_VALUE);
    }
}
