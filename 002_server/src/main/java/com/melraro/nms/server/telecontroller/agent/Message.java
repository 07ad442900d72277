/*
 * Base for telecontroller text messages, holding the package flag, IMEI, command and an ordered
 * list of fields. A message's key joins the flag and the command code with "|", e.g. flag 'A' with
 * command C01 gives "A|C01". Command and Event map between enum constants and the codes used on
 * the wire.
 */
package com.melraro.nms.server.telecontroller.agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class Message {

    protected static final String FIELD_SEPARATOR = ",";
    private static final String KEY_SEPARATOR = "|";

    protected char packageFlag;

    protected String imei;

    protected Command command;

    /**
     * Kept in a mutable list so that Request.addField can append to it after construction.
     */
    protected List<String> fields;

    private String key;

    Message(char packageFlag, String imei, Command command, String... fields) {
        this.packageFlag = packageFlag;
        this.imei = imei;
        this.command = command;
        this.fields = new ArrayList<String>(Arrays.asList(fields));
        // getCommand().getCode() needs a non-null command; a null one throws here, and
        // Response.parse relies on that to reject unknown codes.
        this.key = getPackageFlag() + KEY_SEPARATOR + getCommand().getCode();
    }

    char getPackageFlag() {
        return packageFlag;
    }

    String getImei() {
        return imei;
    }

    Command getCommand() {
        return command;
    }

    /**
     * Returns a copy, so callers cannot change this message's fields.
     */
    List<String> getFields() {
        return new ArrayList<String>(fields);
    }

    String getField(int index) {
        return fields.get(index);
    }

    String getKey() {
        return key;
    }

    /**
     * Builds the key that a different command would have under this message's package flag.
     */
    String getKey(Command command) {
        return getPackageFlag() + KEY_SEPARATOR + command.getCode();
    }

    static enum Command {

        TRACK_ON_DEMAND("A10"), AUTO_EVENT_REPORT("AAA"), OUTPUT_CONTROL("C01");

        private static final Map<String, Command> commands = new HashMap<String, Command>();

        static {
            for (Command command : Command.values()) {
                commands.put(command.getCode(), command);
            }
        }

        private String code;

        Command(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * Returns null for a code that matches no constant.
         */
        public static Command fromCode(String code) {
            return commands.get(code);
        }
    }

    static enum Event {

        INPUT_2_ACTIVE("2"), INPUT_2_INACTIVE("10"), INPUT_3_ACTIVE("3"), INPUT_3_INACTIVE("11"), EXTERNAL_POWER_ON(
                "22"), EXTERNAL_POWER_OFF("23"), HEARTBEAT_REPORT("31"), CURRENT_LOCATION_REPORT("34");

        private static final Map<String, Event> events = new HashMap<String, Event>();

        static {
            for (Event event : Event.values()) {
                events.put(event.getCode(), event);
            }
        }

        private String code;

        Event(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * Returns null for a code that matches no constant.
         */
        public static Event fromCode(String code) {
            return events.get(code);
        }
    }
}
