package com.melraro.nms.server.drivers.cli;

import com.melraro.nms.common.Pair;
import com.melraro.nms.common.StringUtil;
import com.melraro.nms.model.Device;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base CLI driver: picks a connector from the device protocol and runs commands, answering "More"
 * paging prompts.
 */
public abstract class CLIBaseDriver implements CLIDriver {

    protected static final Logger log = LoggerFactory
            .getLogger(CLIBaseDriver.class);
    /**
     * Formats today's date as a regex, so the quoted parts become regex text; see getLogDate.
     */
    protected SimpleDateFormat format = new SimpleDateFormat("MMM'\\s*0?'d'\\s.*'");
    private static final Pattern MORE = Pattern.compile("\\A\\W*More\\W*\\z");
    public static final Pattern moveCursorPattern = Pattern.compile("\\e\\[\\d+D");
    protected Pattern more = MORE;
    protected BaseConnector conn;
    protected Device device;

    @Override
    public void bind(Device device) {
        this.device = device;
        // Any other protocol leaves conn null, and later calls then throw NullPointerException.
        switch (device.getConnectionProtocolType()) {
        case TELNET:
            conn = new TelnetConnector(device.getIp(),
                    device.getTelnetUser(), device.getTelnetPassword());
            break;
        case SSH:
            conn = new SSHConnector(device.getIp(),
                    device.getTelnetUser(), device.getTelnetPassword());
            break;
        default:
            break;
        }
    }

    @Override
    public void connect() throws IOException, LoginException {
        conn.connect();
        conn.login();
    }

    @Override
    public void disconnect() {
        conn.disconnect();
    }

    /**
     * Applies backspaces by deleting each one with the character before it; a backspace at index 0
     * would make delete throw. Then applies ESC[nD cursor moves by deleting n characters before
     * the code together with the code.
     */
    private void format(StringBuilder sb) {
        int index = -1;
        while ((index = sb.indexOf("\b")) != -1) {
            sb.delete(index - 1, index + 1);
        }

        Matcher matcher = moveCursorPattern.matcher(sb);
        while (matcher.find()) {
            String str = matcher.group();
            int start = matcher.start();
            start -= Integer.parseInt(str.substring(2, str.length() - 1));
            sb.delete(start, matcher.end());
            matcher.reset();
        }

    }

    @Override
    public String runCommand(String command) throws IOException {
        return runCommand(command, conn.getPrompt());
    }

    @Override
    public String runCommand(String command, Pattern... patterns)
            throws IOException {
        log.info("BaseConnector runCommand '{}'", command);
        conn.write(command);
        StringBuilder commandResponse = new StringBuilder();
        try{
        Pair<StringBuilder, Pattern> response;
        // The paging pattern is appended last, so the caller's patterns are checked first on each read.
        Pattern[] patternsWithMore = Arrays.copyOf(patterns,
                patterns.length + 1);
        patternsWithMore[patterns.length] = more;

        do {
            response = conn.read(patternsWithMore);
            commandResponse.append(response.getObjectA());
            if (response.getObjectB() == more) {
                // A space without newline asks the device for the next page; reading goes on until
                // a pattern other than the paging pattern ends it.
                conn.write(" ", false);
            }

        } while (response.getObjectB() == more);

        // Drops the echoed command, assuming the echo comes first, and then everything from the
        // last newline on, which is the prompt line. With no newline in the output, the whole
        // remainder is taken as the prompt line and dropped.
        commandResponse.delete(0, command.length());
        commandResponse.delete(Math.max(0, commandResponse.lastIndexOf("\n")),
                commandResponse.length());

        format(commandResponse);
        String responseCommand = commandResponse.toString();
        return responseCommand;
        }catch (IOException e){
            log.debug("IOException runCommand {} readed {}",command,commandResponse.toString());
            throw e;
        }
    }

    /**
     * Return date in current local format
     * @return day-month ( format MMM'\\s*0?'d'\\s.*' )
     */
    protected String getLogDate() {
        // On a date of 5 March the result is "^.?Mar\s*0?5\s.*"; the first letter is uppercased to
        // match syslog month names.
        String date = format.format(new Date());
        date = "^.?" + date.substring(0, 1).toUpperCase() + date.substring(1);
        return date;
    }

    /**
     * Keeps only lines starting with today's date, each ending with '\n'. Returns "" for null
     * input.
     */
    protected String get1DayLog(String runCommand) {
        if (runCommand == null){
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Pattern pattern = Pattern.compile(getLogDate());
        StringTokenizer st = new StringTokenizer(runCommand, "\n\r");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (pattern.matcher(token).matches()) {
                sb.append(token + '\n');
            }

        }
        return sb.toString();
    }

    public void setMore(Pattern more) {
        this.more = more;
    }
    /**
     * 
     * @return true if user has Privileged mode
     */
    public boolean isPrivilegedUser() {
        // Depends on conn.hostname being set, for example by changePrompt during login; if it is
        // null this throws.
        log.debug("isPrivilegedUSer: {}",conn.hostname.endsWith("#"));
        return conn.hostname.endsWith("#");
       
    }
    /**
     * If user hasn't Privilege Mode, try to run "enable" command
     * @throws IOException
     * Refresh prompt after enable command
     */
    public void tryPrivilegedMode(String privilegedModePassword) throws IOException {
        // Runs only when the user is not privileged and a non-blank password is given. If the
        // device returns to the prompt without asking for a password, nothing more is done.
        if (!isPrivilegedUser() && (StringUtil.isNotBlank(privilegedModePassword))) {
            log.debug("enable privilege mode");
            conn.write("enable");
            Pair<StringBuilder, Pattern> readReturn = conn.read(BaseConnector.PASSWORD_PATTERN, conn.getPrompt());
            if (readReturn.getObjectB() == BaseConnector.PASSWORD_PATTERN) {
                conn.write(privilegedModePassword);
                conn.read(BaseConnector.PROMPT_PATTERN);
                conn.updatePrompt();
            }
        }
       
    }

}
