/*
 * Holds the credentials, terminal size and stream pair of one CLI session, and turns raw device
 * output into reads that end at a prompt. Subclasses implement connect and login and hand over
 * their streams through setStreams. Until then in and out are null, so read returns at once with a
 * null pattern and write does nothing. Reads gather characters, strip two escape sequences and
 * stop once the last line matches one of the caller's patterns. updatePrompt and changePrompt
 * replace the prompt pattern with one learned from the device's own echo, and later reads compare
 * against that pattern.
 */
package com.melraro.nms.server.drivers.cli;

import com.melraro.nms.common.Pair;
import com.melraro.nms.common.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.SocketException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseConnector implements Connector {

    private static final Logger log = LoggerFactory
            .getLogger(BaseConnector.class);
    public static final String TERM = "vt100";
    public static final int ROWS = 512;
    public static final int COLUMNS = 120;
    protected String user;
    protected String password;
    protected String ip;
    protected int port;
    static final String ROOT_PROMPT = "#";
    private static final String USER_PROMPT = ">";
    /**
     * The character class holds a space and a comma as well as '#' and '>', so a last line ending
     * in any of the four can end a read.
     */
    public static final Pattern PROMPT_PATTERN = Pattern.compile(".*[# , >]");
    /**
     * These are the ANSI erase-to-end-of-line and cursor-forward sequences; format deletes them
     * from the buffer before any pattern is tried.
     */
    public static final Pattern ESC_K_PATTERN = Pattern
            .compile("\\e\\[K|\\e\\[C");
    /**
     * \A and \z anchor the whole input, matched without regard to case: "Username:" and "login:"
     * may take one whitespace character after them, while "Usuario:" may not.
     */
    protected static final Pattern USER_NAME_PATTERN = Pattern
            .compile("(?i)\\A(Username:\\s?|Usuario:|login:\\s?)\\z");
    public static final Pattern PASSWORD_PATTERN = Pattern
            .compile("(?i)\\A(Password:|Contrasena:)\\s?\\z");
    private static final Pattern LINE_SPLIT = Pattern.compile("\n\r?");
    protected Pattern prompt = PROMPT_PATTERN;
    protected Pattern userName = USER_NAME_PATTERN;
    protected InputStream in = null;
    protected PrintStream out = null;
    protected int columns;
    protected int rows;
    public String hostname;

    public BaseConnector(String user, String password, int columns, int rows) {
        this.user = user != null ? user : "";
        this.password = password != null ? password : "";
        this.columns = columns;
        this.rows = rows;
    }

    public BaseConnector(String user, String password) {
        this(user, password, COLUMNS, ROWS);
    }

    public void setPrompt(Pattern prompt) {
        log.debug("BaseConnector set prompt to '{}'", prompt.pattern());
        this.prompt = prompt;
    }

    public Pattern getPrompt() {
        return prompt;
    }

    public void setPort(int port) {
        this.port = port;
    }
    
      @Override
      public Pair<StringBuilder,Pattern> read(Pattern... patterns) throws IOException {
        // Without at least one pattern, the loop could only end at end of stream or on an
        // exception.
        if ((patterns == null) || (patterns.length == 0)) {
          throw new IllegalArgumentException();
        }
        StringBuilder buffer = new StringBuilder(256);
        int ch = 0;
        while (in != null) {
            // Drains all available bytes but the last one without matching; the blocking read
            // below takes the last one, so matching runs once per burst. Each byte becomes one
            // char, with no charset decoding.
            while (in.available() > 1) {
                buffer.append((char)in.read());
            }
            try{
                ch = in.read();
            }catch(IOException e){
                log.debug("IOException. Readed {}",buffer.toString());
                throw e;
            }
            // End of stream becomes a SocketException, so callers see a closed session as an
            // IOException; the partial buffer is only logged.
            if (ch == -1) {
                log.debug("End of Stream reached. Readed {}",buffer.toString());
                throw new SocketException("End of Stream reached");
            }
            buffer.append((char)ch);
            // Stripping escapes first lets a prompt followed by ESC[K still match.
            format(buffer);
            // Patterns are tried in the order given and the first match wins; the returned pattern
            // is the caller's own object, which runCommand compares by identity.
            for (Pattern pattern : patterns) {
                if (StringUtil.lastLineMatches(buffer,pattern)) {
                    return Pair.of(buffer,pattern);
                }
            }
        }
        return Pair.of(buffer,(Pattern)null);
      }

      /**
       * Each deletion shifts later indices, so the matcher is reset and the search restarts from
       * the start; for example "R1#\e[K" becomes "R1#".
       */
      private void format (StringBuilder sb){
          Matcher matcher = ESC_K_PATTERN.matcher(sb);
          while( matcher.find() ){
                sb.delete(matcher.start(), matcher.end());
                matcher.reset();
            }
      }
      
    @Override
    public void write(String value, boolean writeln) {
        // The flush after each write sends the command at once.
        if (out != null) {
          log.debug("BaseConnector writting '{}'",value);
          if (writeln) {
            out.println(value);
          } else {
            out.print(value);
          }
            out.flush();
        }
    }
    
    @Override
    public void write(String value) {
        write(value,true);
    }

    @Override
    public void disconnect() {
        // A failure closing the input is printed and does not stop the output from being closed;
        // the fields are not cleared.
        if(in != null){
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (out != null){
            out.close();
        }
    }
    
    @Override
    public abstract void connect() throws IOException;
    public abstract void login() throws LoginException,IOException;
    public void setHostName(String hostname){
        this.hostname = hostname;
    }
    
    public String getHostName(){
        return this.hostname;
    }
    
    /**
     * Sends an empty line and takes the last line of the echo as the exact prompt, matched from
     * start to end. The line is quoted, so prompt characters that are regex syntax match
     * literally.
     */
    public void updatePrompt() throws IOException {
        write("");
        // Splits on "\n" with an optional following "\r", so the last element is the prompt line:
        // "\r\nR1#" gives ["\r", "R1#"] and the prompt becomes \AR1#\z.
        String[] sal = LINE_SPLIT.split(read(PROMPT_PATTERN).getObjectA());
        setPrompt(Pattern.compile("\\A"+Pattern.quote(sal[sal.length - 1])+"\\z"));
    }
    
     /**
     * Note: This is an override on the prompt - be careful...
     * @param sb buffer that collects what was read
     * @throws IOException 
     */
    protected void changePrompt(StringBuilder sb) throws IOException{
       
        // Sends a blank line and keeps reading until the last line, trimmed, equals the line
        // before it or the one before that. For "R1#\nR1#" both hostname and the prompt become
        // "R1#". The loop has no other exit.
        write(""); 
        while (true){
            Pair<StringBuilder,Pattern> response = read(prompt);
            sb.append(response.getObjectA().toString());
            /* Some devices echo the command and others don't, so the prompt
            /*  is compared against the previous line and the one before it */
            String[] strArray = LINE_SPLIT.split(sb);
            int length = strArray.length;
            if(length > 1){
                if( (strArray[length - 2].trim().equals(strArray[length - 1].trim())) || 
                        (length > 2 && strArray[length - 3].trim().equals(strArray[length - 1].trim()))){
                    // hostname receives the whole prompt line, which isPrivilegedUser checks for a
                    // trailing '#'.
                    hostname = strArray[length - 1];
                    setPrompt(Pattern.compile("\\Q"+strArray[length - 1]+"\\E"));
                    break;
                }
            }
        }
        
    }
    
    /**
     * Must run before any read or write has an effect; the output is wrapped in a PrintStream.
     */
    protected void setStreams(InputStream in, OutputStream out) {
        this.in = in;
        this.out = new PrintStream(out);
    }
    
    public void setUserName(Pattern userName){
        this.userName=userName;
    }
    
    public InputStream getInput(){
        return this.in;
    }
    
    public PrintStream getOutput(){
        return this.out;
    }
}
